/*
 * Drives a PaBluetoothSppMonitor against the Pad fake from start to finish. An ACL-connected
 * broadcast makes the monitor open the shared shadow socket and send its opening requests. The
 * fake then feeds replies, an input frame and a vibrate request, and the test checks what the
 * monitor parses, reports and writes back. Each step waits for the previous one, because every
 * frame travels over the same socket.
 */
package com.ixbevo.controller.core;

import static android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Job 10: PaBluetoothSppMonitor with a Bluetooth pad played through the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class PaBluetoothSppMonitorTest {

    @Test
    public void monitorsAPadFromSetListenerToRemoveListener() throws IOException {
        Pad pad = new Pad(RuntimeEnvironment.getApplication());
        PaBluetoothSppMonitor monitor = new PaBluetoothSppMonitor(RuntimeEnvironment.getApplication());
        monitor.setListener(pad, pad.handler);
        pad.aclBroadcast(ACTION_ACL_CONNECTED);
        // waitSent matches by contains, so these four requests must appear joined in exactly this
        // order: the SPP switch with data 01, then the requests of types 06, 03 and 13 hex.
        pad.waitSent("474210060801" + "4742100506" + "4742100503" + "4742100513");
        pad.waitLog("state 1");

        pad.feed(Pad.HARDWARE_INFO);
        // A state reply of type 5 carrying 90 and 2, which the assertions below read as battery 90
        // and sensor on.
        pad.feed(Pad.frame(5, 90, 2));
        // The single id byte 0xab becomes the hex string "ab" that the next line polls for.
        pad.feed(Pad.frame(20, 0xab));
        PadInfo padInfo = monitor.mControllers.get(Pad.MAC).mPadInfo;
        // The id is polled rather than read at once: until() idles the main looper between checks,
        // so updates that are still pending can land.
        Pad.until("the hardware id", () -> padInfo.getHardwareID().equals("ab"));
        List<ControllerInfo> infos = monitor.getControllerInfos();
        assertEquals(1, infos.size());
        ControllerInfo info = infos.get(0);
        assertEquals(Arrays.asList("0", "Papa", "1.0", Pad.MAC), Arrays.asList(
                info.getId(), info.getName(), info.getVersion(), info.getMac()));
        assertEquals(90, padInfo.getBattery());
        assertTrue(padInfo.isSensorOn() && padInfo.isHasSensor());

        // Setting input index 2 to 1 presses one key while everything else stays at rest; the log
        // must then show a key-down entry.
        pad.feed(Pad.input(2, 1));
        pad.waitLog("down 20");

        monitor.setVibrate(1, 2);
        // setVibrate(1, 2) goes out as a frame of size 07 and type 02 whose data bytes are 01 and
        // 02.
        pad.waitSent("47421007020102");

        // The listener is gone before the link closes, so the stop shows on the link itself.
        monitor.removeListener();
        assertEquals(0, monitor.mControllers.get(Pad.MAC).mBluetoothSPP.getServiceState());
    }
}
