/*
 * Holds a gamepad's descriptive strings and feature flags, copies them through an Android Parcel,
 * and turns raw GamepadInput snapshots into ControllerListener callbacks. dispatchPadKeyEvent
 * first builds a key-code-to-raw-value map with getKeysMap, which also seeds keysDownMap on first
 * use. It then compares each value with the one last stored in keysDownMap and calls the listener
 * only for keys whose value changed. Digital buttons produce onKeyDown or onKeyUp, analog buttons
 * produce onKeyPressure, and the two sticks produce onLeftStick and onRightStick with coordinates
 * from getMotionEventL and getMotionEventR. keysDownMap is the state carried between calls, so
 * each PadInfo keeps its own input history.
 */
package com.ixbevo.controller.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.ixbevo.controller.core.hardware.GamepadInput;

import java.util.HashMap;

/**
 * Parcelable so a controller's description and its key state can be passed between Android
 * components; every field written in writeToParcel is read back in the same order by the Parcel
 * constructor.
 */
public class PadInfo implements Parcelable {


    /**
     * Sentinel and mode values; the mode field below starts at MODE_NONE and mControllerId at
     * CONTROLLERID_NONE, both -1.
     */
    public static final byte MODE_NONE = -1;
    public static final byte MODE_DINPUT = 0;
    public static final byte MODE_XINPUT = 1;
    public static final int CONTROLLERID_NONE = -1;
    protected String name = "";
    protected String version = "";
    protected String type = "";
    protected String mac = "";
    protected String extra = "";
    protected String hardware = "";
    protected String ID = "";
    protected String factory = "";
    protected String produceDate = "";
    protected String UUID = "";
    protected String venderID = "";// vender ID
    protected String venderName = "";
    protected String productID = "";// product ID
    protected String productName = "";
    protected byte mode = -1;
    protected byte mouse = -1;
    protected int mControllerId = -1;
    protected int battery = 0;
    protected boolean isVirbrateOn = false;
    protected boolean isSensorOn = false;
    protected boolean isHasMotor = false;
    protected boolean isHasSensor = false;
    protected String hardwareID = "";
    /**
     * Last reported value per key code, which dispatchPadKeyEvent uses to emit callbacks only on
     * change: 1.0 or 0.0 for digital buttons, raw value / 255 for pressure buttons, and the packed
     * X << 8 | Y stick reading stored as a float under codes 200 and 201. It stays empty until
     * getKeysMap seeds it, and it is parcelled with the rest of the object.
     */
    protected HashMap<Integer, Float> keysDownMap = new HashMap<>();

    public PadInfo() {
    }

    /**
     * Sets only the five descriptive strings; every other field keeps its default.
     */
    public PadInfo(String name, String version, String type, String mac,
            String extra) {
        this.name = name;
        this.version = version;
        this.type = type;
        this.mac = mac;
        this.extra = extra;

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and booleans arrive as bytes
     * where any nonzero value means true. Adding or reordering a field means changing both methods
     * together; otherwise every later field is read from the wrong position.
     */
    public PadInfo(Parcel source) {
        name = source.readString();
        version = source.readString();
        type = source.readString();
        mac = source.readString();
        extra = source.readString();
        hardware = source.readString();
        ID = source.readString();
        factory = source.readString();
        produceDate = source.readString();
        UUID = source.readString();
        venderID = source.readString();
        venderName = source.readString();
        productID = source.readString();
        productName = source.readString();
        mode = source.readByte();
        mouse = source.readByte();
        mControllerId = source.readInt();
        battery = source.readInt();
        isVirbrateOn = source.readByte() == 0 ? false : true;
        isSensorOn = source.readByte() == 0 ? false : true;
        isHasMotor = source.readByte() == 0 ? false : true;
        isHasSensor = source.readByte() == 0 ? false : true;
        hardwareID = source.readString();
        keysDownMap = source.readHashMap(null);
    }

    /**
     * Parcelable factory; each instance is rebuilt through the Parcel constructor.
     */
    public static final Creator<PadInfo> CREATOR = new Creator<PadInfo>() {
        @Override
        public PadInfo createFromParcel(Parcel source) {
            return new PadInfo(source);
        }

        @Override
        public PadInfo[] newArray(int size) {
            return new PadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them; booleans go out as 1 or
     * 0, and keysDownMap goes out as a generic map.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(type);
        dest.writeString(mac);
        dest.writeString(extra);
        dest.writeString(hardware);
        dest.writeString(ID);
        dest.writeString(factory);
        dest.writeString(produceDate);
        dest.writeString(UUID);
        dest.writeString(venderID);
        dest.writeString(venderName);
        dest.writeString(productID);
        dest.writeString(productName);
        dest.writeByte(mode);
        dest.writeByte(mouse);
        dest.writeInt(mControllerId);
        dest.writeInt(battery);
        dest.writeByte((byte) (isVirbrateOn == true ? 1 : 0));
        dest.writeByte((byte) (isSensorOn == true ? 1 : 0));
        dest.writeByte((byte) (isHasMotor == true ? 1 : 0));
        dest.writeByte((byte) (isHasSensor == true ? 1 : 0));
        dest.writeString(hardwareID);
        dest.writeMap(keysDownMap);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getFactory() {
        return factory;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public String getProduceDate() {
        return produceDate;
    }

    public void setProduceDate(String produceDate) {
        this.produceDate = produceDate;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String uUID) {
        UUID = uUID;
    }

    public String getVenderID() {
        return venderID;
    }

    public void setVenderID(String venderID) {
        this.venderID = venderID;
    }

    public String getVenderName() {
        return venderName;
    }

    public void setVenderName(String venderName) {
        this.venderName = venderName;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getMouse() {
        return mouse;
    }

    public void setMouse(byte mouse) {
        this.mouse = mouse;
    }

    public int getControllerId() {
        return mControllerId;
    }

    public void setControllerId(int controllerId) {
        this.mControllerId = controllerId;
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes affect change detection in
     * dispatchPadKeyEvent.
     */
    public HashMap<Integer, Float> getKeysDownMap() {
        return keysDownMap;
    }

    /**
     * Replacing the map replaces the change history; an empty map is reseeded with 0.0f for every
     * key on the next dispatch.
     */
    public void setKeysDownMap(HashMap<Integer, Float> keysDownMap) {
        this.keysDownMap = keysDownMap;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isVirbrateOn() {
        return isVirbrateOn;
    }

    public void setVirbrateOn(boolean isVirbrateOn) {
        this.isVirbrateOn = isVirbrateOn;
    }

    public boolean isSensorOn() {
        return isSensorOn;
    }

    public void setSensorOn(boolean isSensorOn) {
        this.isSensorOn = isSensorOn;
    }

    public boolean isHasMotor() {
        return isHasMotor;
    }

    public void setHasMotor(boolean isHasMotor) {
        this.isHasMotor = isHasMotor;
    }

    public boolean isHasSensor() {
        return isHasSensor;
    }

    public void setHasSensor(boolean isHasSensor) {
        this.isHasSensor = isHasSensor;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    /**
     * Call this once per new input snapshot with a non-null listener. A callback fires only for a
     * key present in both the fresh map and keysDownMap whose value differs from the stored one.
     * The stored value is updated before the callback runs, so a listener that reads keysDownMap
     * already sees the new state.
     */
    public void dispatchPadKeyEvent(final ControllerListener listener,
            final GamepadInput input) {
        // Also seeds keysDownMap with 0.0f for all 20 codes when it is empty, so the containsKey
        // checks below pass from the first call.
        HashMap<Integer, Integer> map = getKeysMap(input);
        // Digital keys: only a raw value of exactly 1 counts as pressed, and any other value is
        // reported as up with pressure 0. Codes 198 and 199 carry the getHelp and getKeyboard
        // values, as paired in getKeysMap.
        int keyCodes[] = {
                KeyEvent.KEYCODE_BUTTON_SELECT,//0
                KeyEvent.KEYCODE_DPAD_UP,//1
                KeyEvent.KEYCODE_DPAD_DOWN,//2
                KeyEvent.KEYCODE_DPAD_LEFT,//3
                KeyEvent.KEYCODE_DPAD_RIGHT,//4
                KeyEvent.KEYCODE_BUTTON_THUMBL,//5
                KeyEvent.KEYCODE_BUTTON_THUMBR,//6
                KeyEvent.KEYCODE_BUTTON_START,//7
                198,//8
                199,//9
        };
        for (int i = 0; i < keyCodes.length; i++) {
            if (map.containsKey(keyCodes[i])
                    && keysDownMap.containsKey(keyCodes[i])) {
                float keyDown = map.get(keyCodes[i]);
                // The stored Float is unboxed for the comparison. Example: with 0.0 stored, a new
                // value of 1 gives a down event, and a repeat of 1 on the next call gives nothing.
                boolean isChanged = !(keysDownMap.get(keyCodes[i]) == keyDown);
                if (isChanged == true) {
                    boolean isKeyDown = (keyDown == 1.0);
                    PadKeyEvent event = new PadKeyEvent(
                            System.currentTimeMillis(), mControllerId, name, keyCodes[i],
                            (isKeyDown == true ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP),
                            (isKeyDown == true ? keyDown : 0.0f));
                    // Stores 1.0 or 0.0 rather than the raw value, so the next call compares
                    // against the normalized state.
                    keysDownMap.put(keyCodes[i],
                            (isKeyDown == true ? keyDown : 0.0f));
                    if (isKeyDown == true) {
                        listener.onKeyDown(keyCodes[i], event);
                    } else {
                        listener.onKeyUp(keyCodes[i], event);
                    }
                }
            }
        }
        // Analog buttons: the raw value is divided by 255, so 255 gives 1.0, 128 gives about
        // 0.502, and 0 gives 0, which is reported as ACTION_UP.
        int pressureKeyCodes[] = {
                KeyEvent.KEYCODE_BUTTON_A,//0
                KeyEvent.KEYCODE_BUTTON_B,//1
                KeyEvent.KEYCODE_BUTTON_X,//2
                KeyEvent.KEYCODE_BUTTON_Y,//3
                KeyEvent.KEYCODE_BUTTON_L1,//4
                KeyEvent.KEYCODE_BUTTON_R1,//5
                KeyEvent.KEYCODE_BUTTON_L2,//6
                KeyEvent.KEYCODE_BUTTON_R2};//7

        for (int i = 0; i < pressureKeyCodes.length; i++) {
            int key_code = pressureKeyCodes[i];
            if (map.containsKey(key_code) && keysDownMap.containsKey(key_code)) {
                float keyPressure = (map.get(key_code) / 255.0f);
                boolean isChanged = !(keysDownMap.get(key_code) == keyPressure);
                if (isChanged == true) {
                    boolean isKeyDown = (keyPressure > 0);
                    PadKeyEvent event = new PadKeyEvent(
                            System.currentTimeMillis(), mControllerId,
                            name, key_code,
                            (isKeyDown == true ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP),
                            keyPressure);
                    keysDownMap.put(key_code,
                            (isKeyDown == true ? keyPressure : 0.0f));
                    // Presses and releases of these codes both go to onKeyPressure; this method
                    // never calls onKeyDown or onKeyUp for them.
                    listener.onKeyPressure(key_code, keyPressure, event);
                }
            }
        }
        // Sticks are compared by their packed reading, with X in the high byte and Y in the low
        // byte; LX 200 and LY 100 give 51300. Because keysDownMap is seeded with 0.0f, a centered
        // stick at 128, 128 (packed 32896) still fires once on the first call.
        PadMotionEvent eventL = getMotionEventL(input);
        boolean isLeftChanged = false;
        // eventL is null only if getMotionEventL caught an exception, and in that case the left
        // stick is skipped for this call.
        if (eventL != null) {
            isLeftChanged = !(keysDownMap.get(eventL.getKeyCode()) == ((input
                    .getAnalogLX() << 8)
                    | input.getAnalogLY()));
            if (isLeftChanged == true) {
                keysDownMap.put(eventL.getKeyCode(), (float) ((input
                        .getAnalogLX() << 8)
                        | input.getAnalogLY()));
                listener.onLeftStick(eventL.getX(), eventL.getY(), eventL);
            }
        }
        // Same change test and update as the left stick, using code 201 and the right-stick
        // readings.
        PadMotionEvent eventR = getMotionEventR(input);
        if (eventR != null) {
            boolean isRightChanged = !(keysDownMap.get(eventR.getKeyCode()) == ((input
                    .getAnalogRX() << 8)
                    | input.getAnalogRY()));
            if (isRightChanged == true) {
                keysDownMap.put(eventR.getKeyCode(), (float) ((input
                        .getAnalogRX() << 8)
                        | input.getAnalogRY()));
                listener.onRightStick(eventR.getX(), eventR.getY(), eventR);
            }
        }
    }

    /**
     * Maps the left stick to centered coordinates with (v - 128) / 128, so 0 gives -1.0, 128 gives
     * 0 and 255 gives 0.9921875. Code 200 matches the left-stick entry in getKeysMap. Any
     * exception is printed and null is returned.
     */
    private PadMotionEvent getMotionEventL(GamepadInput input) {
        PadMotionEvent event = null;
        try {
            int x8 = input.getAnalogLX();
            int y8 = input.getAnalogLY();

            float eventX = (x8 - 128) / 128.0f;
            float eventY = (y8 - 128) / 128.0f;
            event = new PadMotionEvent(System.currentTimeMillis(), mControllerId,
                    name, 200, eventX, eventY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Right-stick counterpart using code 201, with the same scaling and the same null return on an
     * exception.
     */
    private PadMotionEvent getMotionEventR(GamepadInput input) {
        PadMotionEvent event = null;
        try {
            int x8 = input.getAnalogRX();
            int y8 = input.getAnalogRY();

            float eventX = (x8 - 128) / 128.0f;
            float eventY = (y8 - 128) / 128.0f;
            event = new PadMotionEvent(System.currentTimeMillis(), mControllerId,
                    name, 201, eventX, eventY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Builds a fresh map from key code to raw input value for this snapshot. keys and values are
     * paired by index, so both arrays must keep the same length and order. The last two entries
     * pack each stick's X and Y into one int.
     */
    private HashMap<Integer, Integer> getKeysMap(GamepadInput input) {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        int[] keys = {
                KeyEvent.KEYCODE_BUTTON_SELECT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_R1,
                KeyEvent.KEYCODE_BUTTON_L2,
                KeyEvent.KEYCODE_BUTTON_R2,
                KeyEvent.KEYCODE_BUTTON_THUMBL,
                KeyEvent.KEYCODE_BUTTON_THUMBR,
                KeyEvent.KEYCODE_BUTTON_START,
                198,
                199,
                // left and right stick
                200,
                201
        };
        int[] values = {
                input.getBack(),
                input.getUp(),
                input.getDown(),
                input.getLeft(),
                input.getRight(),
                input.getA(),
                input.getB(),
                input.getX(),
                input.getY(),
                input.getL1(),
                input.getR1(),
                input.getL2(),
                input.getR2(),
                input.getThumbL(),
                input.getThumbR(),
                input.getStart(),
                input.getHelp(),
                input.getKeyboard(),
                (input.getAnalogLX() << 8) | input.getAnalogLY(),
                (input.getAnalogRX() << 8) | input.getAnalogRY(),
        };
        // Seeding happens only when the map is completely empty, so a map that already holds some
        // codes is not topped up with the missing ones.
        if (keysDownMap.size() == 0) {
            for (int i : keys) {
                keysDownMap.put(i, 0.0f);
            }
        }
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }
}
