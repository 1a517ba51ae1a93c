/*
 * Writes each Parcelable event type and PadInfo into a Parcel and reads them back through its
 * CREATOR. The test then compares every getter with the value it started from. Any field that
 * writeToParcel and createFromParcel handle in different order or leave out shows up as a
 * mismatch.
 */
package com.ixbevo.controller.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 11: the Parcelable events and PadInfo come back whole from a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound to 0 before the creator reads
        // from the first byte.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is fully built before recycling, so returning it after recycle is fine.
        parcel.recycle();
        return copy;
    }

    @Test
    public void eventsAndPadInfoSurviveAParcel() {
        PadKeyEvent key = roundTrip(new PadKeyEvent(11L, 2, "Papa", 96, 0, 0.5f), PadKeyEvent.CREATOR);
        assertEquals(Arrays.asList(11L, 2, "Papa", 96, 0, 0.5f), Arrays.asList(key.getEventTime(),
                key.getDeviceId(), key.getName(), key.getKeyCode(), key.getAction(), key.getPressure()));

        PadMotionEvent motion = roundTrip(new PadMotionEvent(12L, 3, "Papa", 201, -1f, 0.25f), PadMotionEvent.CREATOR);
        assertEquals(Arrays.asList(12L, 3, "Papa", 201, -1f, 0.25f), Arrays.asList(motion.getEventTime(),
                motion.getDeviceId(), motion.getName(), motion.getKeyCode(), motion.getX(), motion.getY()));

        PadStateEvent state = roundTrip(new PadStateEvent(13L, -1, "Papa", 8, 2, Pad.MAC), PadStateEvent.CREATOR);
        assertEquals(Arrays.asList(13L, -1, "Papa", 8, 2, Pad.MAC), Arrays.asList(state.getEventTime(),
                state.getDeviceId(), state.getName(), state.getState(), state.getAction(), state.getAddress()));

        PadInfo info = new PadInfo("Papa", "1.0", "pad", Pad.MAC, "x");
        // These setters fill fields the constructor does not, so the parcel must carry them too.
        // Sensor-on is never set, so the copy must still report it off.
        info.setHardwareID("abcd");
        info.setControllerId(4);
        info.setBattery(90);
        info.setHasSensor(true);
        // One pressed key, 19 at 1.0, checks that the keys-down map crosses the parcel.
        info.getKeysDownMap().put(19, 1.0f);
        PadInfo copy = roundTrip(info, PadInfo.CREATOR);
        assertEquals(Arrays.asList("Papa", "1.0", "pad", Pad.MAC, "x", "abcd", 4, 90), Arrays.asList(copy.getName(),
                copy.getVersion(), copy.getType(), copy.getMac(), copy.getExtra(), copy.getHardwareID(),
                copy.getControllerId(), copy.getBattery()));
        assertTrue(copy.isHasSensor() && !copy.isSensorOn());
        // Map equality compares entries, so the copy needs the same key and the same float.
        assertEquals(info.getKeysDownMap(), copy.getKeysDownMap());
    }
}
