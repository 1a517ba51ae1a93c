/*
 * Checks the byte frames the hardware classes build and parse, using Pad.frame and Pad.input as
 * the reference layout. Commands are compared as hex strings. Replies are handed to each parser's
 * byte-array constructor. The last test shows that short frames, or frames of a different type,
 * leave the parsed fields at 0 or null.
 */
package com.ixbevo.controller.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixbevo.controller.core.hardware.GamepadBase;
import com.ixbevo.controller.core.hardware.GamepadHardwareId;
import com.ixbevo.controller.core.hardware.GamepadHardwareInfo;
import com.ixbevo.controller.core.hardware.GamepadInput;
import com.ixbevo.controller.core.hardware.GamepadSppSwitch;
import com.ixbevo.controller.core.hardware.GamepadState;
import com.ixbevo.controller.core.hardware.GamepadVibrate;
import com.ixbevo.controller.core.util.ByteUtility;

import org.junit.Test;

/** Job 12: the frames the library builds and the replies it parses. */
public class ProtocolTest {

    @Test
    public void commandsAreHeaderVersionSizeTypeData() {
        // A request with no data is five bytes: 47 42 10, a size of 05, then the type.
        assertEquals("4742100506", ByteUtility.bytesToHexString(new GamepadHardwareInfo().getCommand()));
        assertEquals("4742100503", ByteUtility.bytesToHexString(new GamepadState().getCommand()));
        assertEquals("4742100513", ByteUtility.bytesToHexString(new GamepadHardwareId().getCommand()));
        // Passing 1 adds one data byte, which raises the size to 06.
        assertEquals("474210060801", ByteUtility.bytesToHexString(new GamepadSppSwitch().getCommand(1)));
        // 255 and 16 appear as ff and 10, after the size 07 and type 02.
        assertEquals("4742100702ff10", ByteUtility.bytesToHexString(new GamepadVibrate().getCommand(255, 16)));
    }

    @Test
    public void repliesAreParsedByType() {
        GamepadHardwareInfo hardwareInfo = new GamepadHardwareInfo(Pad.HARDWARE_INFO);
        assertEquals("Papa", hardwareInfo.getProductName());
        assertEquals("3030", ByteUtility.bytesToHexString(hardwareInfo.getVendorID()));
        assertEquals("0400", ByteUtility.bytesToHexString(hardwareInfo.getProductID()));
        // The final byte 3 of HARDWARE_INFO yields 1 for the motor and 2 for the sensor, so each
        // flag is read as its own bit.
        assertEquals(1, hardwareInfo.getHasMotor());
        assertEquals(2, hardwareInfo.getHasSensor());

        GamepadState state = new GamepadState(Pad.frame(5, 200, 2));
        // 200 comes back as 200 and not as a negative byte, so the battery is read unsigned.
        assertEquals(200, state.getBattery());
        assertEquals(0, state.getIsVirbrateOn());
        assertEquals(2, state.getIsSensorOn());

        // Every data byte of the frame is kept, here 01 and ab.
        assertArrayEquals(new byte[] {1, (byte) 0xab}, new GamepadHardwareId(Pad.frame(20, 1, 0xab)).getHardwareId());

        // The pairs set index 0 (back), 5 (A), 18 (left X) and 21 (right Y). Index 19 keeps the
        // default 128, which getAnalogLY returns.
        GamepadInput input = new GamepadInput(Pad.input(0, 1, 5, 255, 18, 0, 21, 200));
        assertEquals(1, input.getBack());
        assertEquals(255, input.getA());
        assertEquals(0, input.getAnalogLX());
        assertEquals(200, input.getAnalogRY());
        assertEquals(128, input.getAnalogLY());
    }

    @Test
    public void shortOrForeignFramesLeaveDefaults() {
        // A head alone carries no type.
        assertEquals(0, new GamepadBase(new byte[] {'G', 'B', 0x10, 5, 1}).getType());
        // An input frame cut after A: what it lacks stays 0.
        GamepadInput cut = new GamepadInput(java.util.Arrays.copyOf(Pad.input(5, 1), 11));
        assertEquals(1, cut.getA());
        assertEquals(0, cut.getB());
        assertEquals(0, cut.getAnalogRY());
        // Another type is not parsed as this one.
        assertEquals(0, new GamepadInput(Pad.frame(5, 1, 1, 1, 1)).getBack());
        // Type 5 frames given to these parsers leave their array and string results null.
        assertNull(new GamepadHardwareId(Pad.frame(5, 1)).getHardwareId());
        assertNull(new GamepadHardwareInfo(Pad.frame(5, 'P', 'a')).getProductName());
        assertEquals("", ByteUtility.bytesToHexString(null));
    }
}
