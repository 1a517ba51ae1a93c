/*
 * Builds the hardware-id request and, from a reply of the matching type, keeps every byte after
 * the five-byte header.
 */
package com.ixbevo.controller.core.hardware;

/**
 * 获取/返回手柄硬件id
 * 
 */
public class GamepadHardwareId extends GamepadBase {
	// 5byte 协议头之后的全部数据
	private byte[] hardwareId;

	public GamepadHardwareId() {
	}

	/**
	 * 构造函数
	 * 其它类型的数据，或协议头之后没有数据时，hardwareId 为 null
	 * 
	 * @param raw 收到的原始数据
	 */
	public GamepadHardwareId(byte[] raw) {
		super(raw);
		if( type != GamepadBase.TYPE_RET_HARDWARE_ID ) {
			return;
		}
		// Copies size - 5 bytes starting at raw[5]; for example, size 9 yields the 4 bytes raw[5]
		// to raw[8].
		hardwareId = new byte[size - 5];
		System.arraycopy(raw, 5, hardwareId, 0, hardwareId.length);
	}

	/**
	 * 返回发送数据
	 * @return 获取硬件id的命令：G, B, 0x10, size 5, type 19
	 */
	@Override
	public byte[] getCommand( ) {
		// Only the type byte is given; super.getCommand wraps it in the header.
		byte[] temp = { (byte)GamepadBase.TYPE_GET_HARDWARE_ID } ;
		return super.getCommand(temp);
	}

	public byte[] getHardwareId() {
		return hardwareId;
	}
}
