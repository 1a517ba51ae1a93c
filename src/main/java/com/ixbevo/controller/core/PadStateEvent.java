/*
 * Adds state, action and address to BaseEvent and becomes Parcelable. writeToParcel calls super
 * first, and the Parcel constructor calls super(source) first, so base fields precede these on
 * both sides. CREATOR builds events back through that constructor.
 */
package com.ixbevo.controller.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connection state of a pad. State / action: connected 1/1, connecting 2/2, disconnected 0/0,
 * connection failed 8/2.
 */
public class PadStateEvent extends BaseEvent implements Parcelable {

    final int state;
    final int action;
    final String address;

    public PadStateEvent(long eventTime, int deviceId, String name, int state,
            int action, String address) {
        super(eventTime, deviceId, name);
        this.state = state;
        this.action = action;
        this.address = address;
    }

    /**
     * Reads after BaseEvent's fields, in the order writeToParcel writes them: state, action,
     * address.
     */
    public PadStateEvent(Parcel source) {
        super(source);
        state = source.readInt();
        action = source.readInt();
        address = source.readString();
    }

    /**
     * Parcelable requires this static CREATOR; unmarshalling finds it by name to rebuild a
     * PadStateEvent.
     */
    public static final Creator<PadStateEvent> CREATOR = new Creator<PadStateEvent>() {
        @Override
        public PadStateEvent createFromParcel(Parcel source) {
            return new PadStateEvent(source);
        }

        @Override
        public PadStateEvent[] newArray(int size) {
            // The array's slots are all null until filled.
            return new PadStateEvent[size];
        }
    };

    public int getState() {
        return state;
    }

    public int getAction() {
        return action;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super first, to keep the read order of the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(state);
        dest.writeInt(action);
        dest.writeString(address);
    }
}
