/*
 * Wraps each compat listener in a platform InputManager.InputDeviceListener that forwards all
 * three callbacks unchanged, and registers the wrapper with the system. The map keeps each wrapper
 * under its listener, because the system only knows the wrapper and unregistering needs that exact
 * object. Queries pass straight through to the system InputManager.
 */
package com.ixbevo.controller.component.inputmanagercompat;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * InputManagerCompat on the system's InputManager (API 16 and up).
 */
class InputManagerV16 implements InputManagerCompat {

    private final InputManager mInputManager;
    // Each listener's wrapper, so that unregister finds the one it registered.
    private final Map<InputDeviceListener, InputManager.InputDeviceListener> mListeners =
            new HashMap<InputDeviceListener, InputManager.InputDeviceListener>();

    InputManagerV16(Context context) {
        // On API 16 and up, INPUT_SERVICE yields the platform InputManager.
        mInputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
    }

    @Override
    public InputDevice getInputDevice(int id) {
        // The platform returns null for an id with no device, for example one already removed.
        return mInputManager.getInputDevice(id);
    }

    @Override
    public int[] getInputDeviceIds() {
        return mInputManager.getInputDeviceIds();
    }

    @Override
    public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler) {
        InputManager.InputDeviceListener wrapper = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                listener.onInputDeviceAdded(deviceId);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
                listener.onInputDeviceChanged(deviceId);
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                listener.onInputDeviceRemoved(deviceId);
            }
        };
        // Keyed by the listener's equals and hashCode, so registering an equal listener again
        // replaces the stored wrapper.
        mListeners.put(listener, wrapper);
        // With a null handler the platform calls the wrapper on the calling thread's looper.
        mInputManager.registerInputDeviceListener(wrapper, handler);
    }

    @Override
    public void unregisterInputDeviceListener(InputDeviceListener listener) {
        // A listener that was never registered, or was already removed, gives null and nothing is
        // unregistered.
        InputManager.InputDeviceListener wrapper = mListeners.remove(listener);
        if (wrapper != null) {
            mInputManager.unregisterInputDeviceListener(wrapper);
        }
    }
}
