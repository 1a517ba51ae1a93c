/*
 * Reads one input reply into 22 ints and exposes each through a getter. A reply of another type
 * leaves every value at 0.
 */
package com.ixbevo.controller.core.hardware;

/**
 * 手柄按钮事件（TYPE_RET_INPUT）
 * 5byte 协议头之后每个输入 1byte（0~255）：
 *			back, up, down, left, right, A, B, X, Y, L1, R1, L2, R2,
 *			thumbL, thumbR, start, help, keyboard, LX, LY, RX, RY
 * 数字按键为 0 或 1，模拟按键与摇杆为 0~255（摇杆居中为 128）
 */
public class GamepadInput extends GamepadBase {
	/**
	 * Index i here is both the slot in values and the byte at raw[5 + i]; for example, LX at 18 is
	 * raw[23].
	 */
	private static final int BACK = 0, UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, A = 5, B = 6,
			X = 7, Y = 8, L1 = 9, R1 = 10, L2 = 11, R2 = 12, THUMB_L = 13, THUMB_R = 14,
			START = 15, HELP = 16, KEYBOARD = 17, LX = 18, LY = 19, RX = 20, RY = 21;

	// 各输入的值，顺序同上
	private int[] values = new int[22];

	public GamepadInput() {
	}

	/**
	 * 构造函数
	 * 其它类型的数据，所有值为 0；数据末尾之后的值也为 0
	 * 
	 * @param raw 收到的原始数据
	 */
	public GamepadInput(byte[] raw) {
		super(raw);
		if( type != GamepadBase.TYPE_RET_INPUT ) {
			return;
		}
		// Stops at 22 values or at the end of the frame, whichever comes first. For example, size
		// 10 fills back, up, down, left and right (i = 0 to 4) and leaves the rest at 0.
		for( int i = 0; i < values.length && 5 + i < size; i++ ) {
			values[i] = getSafeInt(raw[5 + i]);
		}
	}

	public int getBack() {
		return values[BACK];
	}

	public int getUp() {
		return values[UP];
	}

	public int getDown() {
		return values[DOWN];
	}

	public int getLeft() {
		return values[LEFT];
	}

	public int getRight() {
		return values[RIGHT];
	}

	public int getA() {
		return values[A];
	}

	public int getB() {
		return values[B];
	}

	public int getX() {
		return values[X];
	}

	public int getY() {
		return values[Y];
	}

	public int getL1() {
		return values[L1];
	}

	public int getR1() {
		return values[R1];
	}

	public int getL2() {
		return values[L2];
	}

	public int getR2() {
		return values[R2];
	}

	public int getThumbL() {
		return values[THUMB_L];
	}

	public int getThumbR() {
		return values[THUMB_R];
	}

	public int getStart() {
		return values[START];
	}

	public int getHelp() {
		return values[HELP];
	}

	public int getKeyboard() {
		return values[KEYBOARD];
	}

	public int getAnalogLX() {
		return values[LX];
	}

	public int getAnalogLY() {
		return values[LY];
	}

	public int getAnalogRX() {
		return values[RX];
	}

	public int getAnalogRY() {
		return values[RY];
	}
}
