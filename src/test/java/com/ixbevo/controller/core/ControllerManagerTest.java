/*
 * A Robolectric test of ControllerManager fed by two sources. Input devices are added to the
 * shadow InputManager, and the platform's device-listener messages are triggered by reflection.
 * Pad broadcasts ACL connects for a given Bluetooth class and records each add and remove call in
 * its log. The listener is added before startManager so that no event is missed, and each step
 * idles the main looper before asserting.
 */
package com.ixbevo.controller.core;

import static android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
import static android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

/** Job 9: wired (OTG) gamepads through ControllerManager, and which devices count. */
@RunWith(RobolectricTestRunner.class)
public class ControllerManagerTest {
    private Context context;
    private Pad recorder;
    private ControllerManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This Pad is both the listener whose log is checked and the source of the headset
        // broadcasts in the second test.
        recorder = new Pad(context, 0x0404);
        manager = new ControllerManager(context);
        manager.addListener(recorder);
        manager.startManager();
    }

    /**
     * InputDevice has no setters for id, sources or the external flag, so private fields are set
     * by reflection before the device is added to the shadow.
     */
    private InputDevice plugIn(int id, String name, int sources, boolean external) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        ReflectionHelpers.setField(device, "mId", id);
        ReflectionHelpers.setField(device, "mSources", sources);
        ReflectionHelpers.setField(device, "mIsExternal", external);
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(device);
        // 1 is the message used for an added device; removal uses 2.
        tellListeners(1, id);
        return device;
    }

    private void tellListeners(int what, int id) {
        // Calls the package-private method that queues one message per registered device listener,
        // so ControllerManager hears the change the way it would from the system.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, id));
        // Runs the queued messages now, so listener calls finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anExternalGamepadIsReportedAddedAndRemoved() {
        InputDevice gamepad = plugIn(7, "Gamepad", InputDevice.SOURCE_GAMEPAD, true);
        // Exactly one add is logged, with the device's name and the identifier OTG1.
        assertEquals(Collections.singletonList("added Gamepad OTG1"), recorder.log);
        assertEquals(1, manager.getControllerDeviceCount());
        // The manager keeps the same InputDevice object that was plugged in.
        assertSame(gamepad, manager.getControllerDevices().get(0).getDevice());

        // The device must leave the shadow before the removal message, or the manager could still
        // look it up.
        shadowOf(context.getSystemService(InputManager.class)).removeInputDevice(7);
        tellListeners(2, 7);
        assertEquals(Arrays.asList("added Gamepad OTG1", "removed Gamepad OTG1"), recorder.log);
        assertEquals(0, manager.getControllerDeviceCount());
    }

    @Test
    public void onlyExternalGamepadsAndBluetoothGamePeripheralsAreControllers() {
        // A gamepad source that is not external is rejected.
        plugIn(8, "Built-in pad", InputDevice.SOURCE_GAMEPAD, false);
        // An external device without a gamepad source is rejected.
        plugIn(9, "Keyboard", InputDevice.SOURCE_KEYBOARD, true);
        // a Bluetooth headset (major class AUDIO_VIDEO)
        recorder.aclBroadcast(ACTION_ACL_CONNECTED);
        recorder.aclBroadcast(ACTION_ACL_DISCONNECTED);
        // a Bluetooth keyboard: a PERIPHERAL too, but of the keyboard minor class
        new Pad(context, 0x0540).aclBroadcast(ACTION_ACL_CONNECTED);
        // None of the four devices, nor the headset's connect and disconnect, produced an add or
        // remove.
        assertEquals(Collections.emptyList(), recorder.log);
        assertEquals(0, manager.getControllerDeviceCount());
    }
}
