/*
 * Registers one receiver for the ACL connect and disconnect broadcasts in startManager and removes
 * it in stopManager. Each broadcast updates mConnectedDevices and then calls the listener, which
 * may be set or replaced at any time and may be null. startManager must run before any device is
 * tracked, because only devices seen after registration enter the list. isRegistered lets
 * stopManager run before startManager, or a second time, without unregistering a receiver that is
 * not registered.
 */
package com.ixbevo.controller.component.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows Bluetooth devices as they connect and disconnect (ACL broadcasts) and keeps the list of
 * the connected ones. The list is changed before the listener hears of a device, so the listener
 * may read getConnectedDevices() from its callback.
 */
public class BluetoothManager {

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * contains and remove rely on BluetoothDevice.equals, which compares addresses, so a second
     * connect broadcast for the same device adds no second entry.
     */
    private final List<BluetoothDevice> mConnectedDevices = new ArrayList<BluetoothDevice>();
    private BluetoothDeviceListener mBluetoothDeviceListener;
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * stopManager returns early on this flag.
     */
    private boolean isRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast with no device extra is dropped before the list or the listener is
            // touched.
            if (device == null) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // A repeated connect leaves the list unchanged, but the listener is still told
                // each time.
                if (!mConnectedDevices.contains(device)) {
                    mConnectedDevices.add(device);
                }
                if (mBluetoothDeviceListener != null) {
                    mBluetoothDeviceListener.onBluetoothDeviceConnected(device);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                // Removing a device that is not in the list does nothing, and the listener is
                // still called.
                mConnectedDevices.remove(device);
                if (mBluetoothDeviceListener != null) {
                    mBluetoothDeviceListener.onBluetoothDeviceDisconnected(device);
                }
            }
        }
    };

    public BluetoothManager(Context context) {
        mContext = context;
        // The adapter is null on hardware without Bluetooth; isBluetoothAvailable reports that
        // case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public interface BluetoothDeviceListener {
        void onBluetoothDeviceConnected(BluetoothDevice bluetoothDevice);

        void onBluetoothDeviceDisconnected(BluetoothDevice bluetoothDevice);
    }

    public void setBluetoothConnectionListener(BluetoothDeviceListener listener) {
        mBluetoothDeviceListener = listener;
    }

    public boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null;
    }

    public void startManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered with no Handler, so onReceive runs on the main thread.
        mContext.registerReceiver(mReceiver, filter);
        isRegistered = true;
    }

    public void stopManager() {
        if (!isRegistered) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        isRegistered = false;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        // Returns a copy, so a caller that changes or keeps the list does not affect the tracked
        // devices.
        return new ArrayList<BluetoothDevice>(mConnectedDevices);
    }
}
