/*
 * Builds the command that turns the pad's SPP input on or off.
 */
package com.ixbevo.controller.core.hardware;

/**
 * 开关SPP功能命令
 * 
 */
public class GamepadSppSwitch extends GamepadBase {

	public GamepadSppSwitch() {
	}

	/**
	 * 返回发送数据
	 * @param status 1 打开SPP输入
	 * @return 开关SPP命令：G, B, 0x10, size 6, type 8, status
	 */
	public byte[] getCommand(int status) {
		// The cast keeps only the low 8 bits of status, so 257 is sent as 1.
		byte[] temp = { (byte)GamepadBase.TYPE_CMD_SPP_SWITCH, (byte)status } ;
		return super.getCommand(temp);
	}
}
