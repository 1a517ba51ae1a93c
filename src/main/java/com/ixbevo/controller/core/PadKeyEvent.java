/*
 * A key event that adds a key code, an action and a pressure to the time, device id and name kept
 * by BaseEvent. PadInfo builds these with ACTION_DOWN or ACTION_UP, and the three added fields are
 * final.
 */
package com.ixbevo.controller.core;

import android.os.Parcel;
import android.os.Parcelable;

public class PadKeyEvent extends BaseEvent implements Parcelable {

    final int keyCode;
    final int action;
    final float pressure;

    public PadKeyEvent(long eventTime, int deviceId, String name, int keyCode,
            int action, float pressure) {
        super(eventTime, deviceId, name);
        this.keyCode = keyCode;
        this.action = action;
        this.pressure = pressure;
    }

    /**
     * Reads the superclass data first, then these three fields in the order writeToParcel writes
     * them, so the two methods must change together.
     */
    public PadKeyEvent(Parcel source) {
        super(source);
        keyCode = source.readInt();
        action = source.readInt();
        pressure = source.readFloat();
    }

    public static final Creator<PadKeyEvent> CREATOR = new Creator<PadKeyEvent>() {
        @Override
        public PadKeyEvent createFromParcel(Parcel source) {
            return new PadKeyEvent(source);
        }

        @Override
        public PadKeyEvent[] newArray(int size) {
            return new PadKeyEvent[size];
        }
    };

    public int getKeyCode() {
        return keyCode;
    }

    public int getAction() {
        return action;
    }

    public float getPressure() {
        return pressure;
    }

    /**
     * Pressure is 1.0 or 0 for digital keys and raw value / 255 for analog keys, as PadInfo builds
     * it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(keyCode);
        dest.writeInt(action);
        dest.writeFloat(pressure);
    }
}
