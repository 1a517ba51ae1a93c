/*
 * Parses a state reply (battery byte, then a vibration/sensor flag byte) from raw bytes and builds
 * the get-state request through the base framing; fields stay zero unless the base parse finds
 * type TYPE_RET_STATE.
 */
package com.ixbevo.controller.core.hardware;

/**
 * 获取Gamepad状态/返回状态信息
 * 
 */
public class GamepadState extends GamepadBase {

	// battery 1byte + 1byte(motor: 0x1, sensor: 0x2)
	private int battery;
	private int isVirbrateOn;
	private int isSensorOn;
	
	public GamepadState( ) {
		
	}

	/**
	 * 构造函数
	 * 
	 * @param raw 收到的原始数据
	 */
	public GamepadState(byte[] raw) {
		super(raw);
		if( type!=GamepadBase.TYPE_RET_STATE ) {
			return;
		}
		// size is the raw length, so each field is read only when its byte index exists.
		if( size > 5 ) {
			battery = getSafeInt(raw[5]);			
		}
		if( size > 6 ) {
			int tmp = raw[6];
			isVirbrateOn = tmp & 0x00000001;
			// Keeps the masked bit value, so an enabled sensor reads 2, not 1.
			isSensorOn = tmp & 0x00000002;
		}
	}
	
	/**
	 * 返回发送数据
	 * @return 获取状态的命令
	 */
	@Override
	public byte[] getCommand( ) {
		byte[] temp = { (byte)GamepadBase.TYPE_GET_STATE } ;
		// Framed as five bytes: "GB", 0x10, size 5, type 3.
		return super.getCommand(temp);
	}

	/**
	 * @return the battery
	 */
	public int getBattery() {
		return battery;
	}

	/**
	 * @param battery the battery to set
	 */
	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getIsVirbrateOn() {
		return isVirbrateOn;
	}

	public void setIsVirbrateOn(int isVirbrateOn) {
		this.isVirbrateOn = isVirbrateOn;
	}

	public int getIsSensorOn() {
		return isSensorOn;
	}

	public void setIsSensorOn(int isSensorOn) {
		this.isSensorOn = isSensorOn;
	}
}
