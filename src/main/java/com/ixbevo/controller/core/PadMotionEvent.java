/*
 * A stick event that adds a key code and x, y coordinates to the BaseEvent fields; PadInfo creates
 * these with code 200 or 201 and coordinates of (raw - 128) / 128.
 */
package com.ixbevo.controller.core;

import android.os.Parcel;
import android.os.Parcelable;

public class PadMotionEvent extends BaseEvent implements Parcelable {

	/**
	 * Final, so an event never changes after it is constructed.
	 */
	final float x,y;
	final int keyCode;
	
	public PadMotionEvent(long eventTime, int deviceId, String name,int keyCode
			, float x, float y) {
		super(eventTime, deviceId, name);
		this.keyCode =keyCode;
		this.x = x;
		this.y = y;
	}
	/**
	 * After the superclass data, the field order must match writeToParcel: keyCode, x, then y.
	 */
	public PadMotionEvent(Parcel source) {
		super(source);
		keyCode = source.readInt();
		x = source.readFloat();
		y = source.readFloat();
	}
	public static final Parcelable.Creator<PadMotionEvent> CREATOR = new Creator<PadMotionEvent>() {
		public PadMotionEvent createFromParcel(Parcel source) {
			return new PadMotionEvent(source);
		}
		public PadMotionEvent[] newArray(int size) {
			return new PadMotionEvent[size];
		}
	};
	public int getKeyCode() {
		return keyCode;
	}
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(keyCode);
		dest.writeFloat(x);
		dest.writeFloat(y);
	}
}
