/*
 * An immutable value of seven strings, set once in the constructor and read through getters. No
 * field is checked, so any of them may be null.
 */
package com.ixbevo.controller.core;

/**
 * What a game is told of one pad: sent as Message.obj with message 10000 and listed by
 * PaBluetoothSppMonitor.getControllerInfos.
 */
public class ControllerInfo {

    private final String id;
    private final String name;
    private final String version;
    private final String mac;
    private final String venderId;
    private final String productId;
    private final String extra;

    /**
     * All seven parameters are Strings, so passing them in the wrong order still compiles; callers
     * must keep id, name, version, mac, venderId, productId, extra.
     */
    public ControllerInfo(String id, String name, String version, String mac, String venderId,
            String productId, String extra) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.mac = mac;
        this.venderId = venderId;
        this.productId = productId;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMac() {
        return mac;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getExtra() {
        return extra;
    }
}
