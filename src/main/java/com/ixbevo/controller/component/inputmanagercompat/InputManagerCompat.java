/*
 * Gives access to the system's input devices and their add, change and remove events. The Factory
 * always returns an InputManagerV16 with no version check. Listener calls arrive on the given
 * Handler's thread, and unregistering must pass the same listener object that was registered.
 */
package com.ixbevo.controller.component.inputmanagercompat;

import android.content.Context;
import android.os.Handler;
import android.view.InputDevice;

/**
 * The input devices of the system and their coming and going.
 */
public interface InputManagerCompat {

    InputDevice getInputDevice(int id);

    int[] getInputDeviceIds();

    void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

    void unregisterInputDeviceListener(InputDeviceListener listener);

    interface InputDeviceListener {
        void onInputDeviceAdded(int deviceId);

        void onInputDeviceChanged(int deviceId);

        void onInputDeviceRemoved(int deviceId);
    }

    class Factory {
        public static InputManagerCompat getInputManager(Context context) {
            return new InputManagerV16(context);
        }
    }
}
