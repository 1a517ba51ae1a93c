/*
 * A Robolectric test that plays a Bluetooth pad through Pad, which answers on the shadow socket,
 * records listener calls, messages and bytes sent, and waits for them. Most tests first run
 * connectAndAnswer: start the monitor, connect over ACL, wait for the three requests, answer with
 * hardware info, and take the resulting message. After that, frames fed to the socket are read on
 * the link's thread, so checks poll or wait instead of asserting at once. The last test drives the
 * input-device path directly with synthetic key and motion events.
 */
package com.ixbevo.controller.core;

import static android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
import static android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/** Jobs 1 to 8: ControllerMonitor with a Bluetooth pad played through the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class ControllerMonitorTest {
    /**
     * The three five-byte requests, as hex, that the monitor must send in this order after the ACL
     * connect. The last has type 0x13, that is 19, the hardware-id request GamepadHardwareId
     * builds.
     */
    private static final String REQUESTS = "4742100506" + "4742100503" + "4742100513";

    private Pad pad;
    private ControllerMonitor monitor;

    @Before
    public void setUp() {
        pad = new Pad(RuntimeEnvironment.getApplication());
        monitor = new ControllerMonitor(RuntimeEnvironment.getApplication());
        // The pad's handler receives the monitor's messages, such as the 10000 info message.
        monitor.setListener(pad, pad.handler);
        monitor.setControllerDeviceListener(pad);
    }

    /** The pad connects over ACL, is asked for its info and answers with its hardware info. */
    private Message connectAndAnswer() throws IOException {
        monitor.startMonitor();
        pad.aclBroadcast(ACTION_ACL_CONNECTED);
        // Blocks until the bytes written to the shadow socket match, so the answer is fed only
        // after the requests.
        pad.waitSent(REQUESTS);
        pad.feed(Pad.HARDWARE_INFO);
        return pad.waitMessage();
    }

    @Test
    public void bluetoothPadIsConnectedAndIdentified() throws IOException {
        Message message = connectAndAnswer();
        pad.feed(Pad.frame(5, 90, 3));
        pad.feed(Pad.frame(20, 0xab, 0xcd));

        // arg1 1 marks a pad that answered with its info, and obj carries the ControllerInfo.
        assertEquals(10000, message.what);
        assertEquals(1, message.arg1);
        ControllerInfo info = (ControllerInfo) message.obj;
        assertEquals(Arrays.asList("Papa", "1.0", Pad.MAC, "3030", "0400"), Arrays.asList(
                info.getName(), info.getVersion(), info.getMac(), info.getVenderId(), info.getProductId()));
        // The first three log lines show the add, then state 2 (connecting), then state 1
        // (connected).
        assertEquals(Arrays.asList("added Pad " + Pad.MAC, "state 2", "state 1"), pad.log.subList(0, 3));
        // After the requests the monitor sends one more frame of size 6, type 8, status 1, which
        // switches SPP input on.
        pad.waitSent(REQUESTS + "474210060801");

        // The private map is keyed by MAC, and the PadInfo it holds is updated by the frames fed
        // above.
        Map<String, PaBluetoothSpp> spps = ReflectionHelpers.getField(monitor, "mPaBluetoothSpps");
        PadInfo padInfo = spps.get(Pad.MAC).getmPadInfo();
        // Polled because the fed frames are handled on the link's reading thread.
        Pad.until("the hardware id", () -> padInfo.getHardwareID().equals("abcd"));
        // The frame of type 5 carrying 90 and 3 is expected to give battery 90 and both flags set,
        // with the pad's motor and sensor present.
        assertEquals(90, padInfo.getBattery());
        assertTrue(padInfo.isVirbrateOn() && padInfo.isSensorOn());
        assertTrue(padInfo.isHasMotor() && padInfo.isHasSensor());
    }

    @Test
    public void padInputReachesTheListenerAsChanges() throws IOException {
        connectAndAnswer();
        pad.log.clear();
        // up pressed, A fully pressed, left stick to the left
        pad.feed(Pad.input(1, 1, 5, 255, 18, 0));
        pad.waitLog("right 0.0 0.0");
        // 19 is KeyEvent.KEYCODE_DPAD_UP and 96 is KEYCODE_BUTTON_A. A at 255 arrives as pressure
        // 1.0, and LX at 0 arrives as a left-stick x of -1.0.
        assertEquals(Arrays.asList("down 19", "pressure 96 1.0", "left -1.0 0.0", "right 0.0 0.0"), pad.log);

        pad.log.clear();
        // An identical frame adds no log line, because only changes are reported.
        pad.feed(Pad.input(1, 1, 5, 255, 18, 0));
        // up is 2: only 1 counts as down
        pad.feed(Pad.input(1, 2, 18, 0));
        pad.waitLog("pressure 96 0.0");
        // A is absent from the last frame, so it reads 0 and its pressure drops to 0.0. LX is
        // still 0, so no stick line appears.
        assertEquals(Arrays.asList("up 19", "pressure 96 0.0"), pad.log);
    }

    @Test
    public void setVibrateSendsAVibrateFrame() throws IOException {
        connectAndAnswer();
        monitor.setVibrate(200, 100);
        // The header for size 7 and type 2 is followed by 200 as c8 and 100 as 64.
        pad.waitSent("4742100702c864");
    }

    @Test
    public void aPeripheralThatNeverAnswersIsReportedAndDropped() {
        monitor.startMonitor();
        pad.aclBroadcast(ACTION_ACL_CONNECTED);
        Message message = pad.waitMessage();
        // A pad that never answers is still reported with its MAC, but with arg1 0, and its link
        // then goes to state 0.
        assertEquals(0, message.arg1);
        assertEquals(Pad.MAC, ((ControllerInfo) message.obj).getMac());
        pad.waitLog("state 0");
    }

    @Test
    public void aLinkThatCannotOpenIsReportedFailed() throws IOException {
        // A socket closed before connecting makes the connect fail, which is reported as state 8.
        pad.socket().close();
        monitor.startMonitor();
        pad.aclBroadcast(ACTION_ACL_CONNECTED);
        pad.waitLog("state 8");
    }

    @Test
    public void checkInfoOnlyClosesTheLinkOnceTheInfoHasArrived() throws IOException {
        monitor.setSpp4CheckInfo(true);
        // With the check-info setting on, the info still arrives with arg1 1, and the link is then
        // closed to state 0.
        assertEquals(1, connectAndAnswer().arg1);
        pad.waitLog("state 0");
    }

    @Test
    public void aRemovedDeviceIsReportedAndItsLinkStopped() throws IOException {
        connectAndAnswer();
        pad.aclBroadcast(ACTION_ACL_DISCONNECTED);
        pad.waitLog("removed Pad " + Pad.MAC);
        pad.waitLog("state 0");
    }

    @Test
    public void stopMonitorStopsEveryLink() throws IOException {
        connectAndAnswer();
        monitor.stopMonitor();
        pad.waitLog("state 0");
    }

    @Test
    public void aReconnectedPadIsCheckedAgain() throws IOException {
        connectAndAnswer();
        monitor.stopMonitor();
        pad.waitLog("state 0");
        // the new link gets a socket of its own; the pad does not answer on it
        ShadowBluetoothDevice.reset();
        // Cleared so that waitMessage returns the report of the new link rather than the earlier
        // one.
        pad.messages.clear();
        monitor.startMonitor();
        // arg1 0 shows the pad is checked again on the new link rather than remembered as
        // identified.
        assertEquals(0, pad.waitMessage().arg1);
    }

    @Test
    public void inputDeviceKeysAndSticksReachTheListener() {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed("Stick");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The seventh argument makes 5 the device id; both the down and the up event are
            // consumed and reach the listener.
            KeyEvent event = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0);
            shadowOf(event).setDevice(device);
            assertTrue(monitor.dispatchKeyEvent(event));
            assertEquals(5, pad.key.getDeviceId());
        }
        assertTrue(monitor.dispatchGenericMotionEvent(motion(device, 0)));
        // A non-zero hat x makes the dispatch return false.
        assertFalse(monitor.dispatchGenericMotionEvent(motion(device, 1)));
        // AXIS_X 0.5 becomes the left stick's x, and AXIS_RZ -1 becomes the right stick's y.
        assertEquals(Arrays.asList("down 96", "up 96", "left 0.5 0.0", "right 0.0 -1.0"), pad.log.subList(0, 4));
    }

    private static MotionEvent motion(InputDevice device, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(device);
        return event;
    }
}
