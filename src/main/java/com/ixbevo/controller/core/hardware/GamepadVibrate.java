/*
 * Builds the two-motor vibrate command.
 */
package com.ixbevo.controller.core.hardware;

/**
 * 震动命令
 * 
 */
public class GamepadVibrate extends GamepadBase {

	public GamepadVibrate() {
	}

	/**
	 * 返回发送数据
	 * @param intensityL 左马达强度
	 * @param intensityR 右马达强度
	 * @return 震动命令：G, B, 0x10, size 7, type 2, L, R
	 */
	public byte[] getCommand(int intensityL, int intensityR) {
		// Each intensity is cast to one byte, so only its low 8 bits are sent; 200 goes out as
		// 0xc8, as the monitor test expects.
		byte[] temp = { (byte)GamepadBase.TYPE_CMD_VIBRATE, (byte)intensityL, (byte)intensityR } ;
		return super.getCommand(temp);
	}
}
