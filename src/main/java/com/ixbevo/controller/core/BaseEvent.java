/*
 * Holds the fields every event shares and writes them to a Parcel. Its Parcel constructor reads
 * them back in the same order, and subclasses chain both, adding their own fields after these. The
 * class itself does not implement Parcelable; it supplies describeContents and writeToParcel for
 * subclasses that do.
 */
package com.ixbevo.controller.core;

import android.os.Parcel;

/**
 * Base of the events sent to ControllerListener: when it happened, the device id and the pad's
 * name. Subclasses write their own fields after these.
 */
public class BaseEvent {

    /**
     * Package-private and final, so same-package subclasses read them directly and an event never
     * changes after it is built.
     */
    final long eventTime;
    final int deviceId;
    final String name;

    public BaseEvent(long eventTime, int deviceId, String name) {
        this.eventTime = eventTime;
        this.deviceId = deviceId;
        this.name = name;
    }

    /**
     * Reads in writeToParcel's order: eventTime, deviceId, name.
     */
    public BaseEvent(Parcel source) {
        eventTime = source.readLong();
        deviceId = source.readInt();
        name = source.readString();
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(eventTime);
        dest.writeInt(deviceId);
        dest.writeString(name);
    }
}
