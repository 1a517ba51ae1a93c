package com.ixbevo.controller.core.hardware;

/**
 *蓝牙手柄数据传输基础协议
 *支持版本V16
 *数据格式为 2B HEADER + 1B VERSION + 1B SIZE + 1B TYPE
 *			HEADER：GB				（identity）
 *			VERSION: 0x10 => decimal（16）
 *			SIZE：数据内容+协议头的数据长度
 *			TYPE：数据的类型（见 TYPE_* 常量）
 */
public class GamepadBase {
	protected static final String HEADER = "GB";
	protected static final int VERSION = 0x10;

	protected String header;
	protected int version;
	protected int size;
	protected int type;
	
	public static final int TYPE_RET_INPUT = 1;	    //手柄按钮事件
	public static final int TYPE_CMD_VIBRATE = 2;	//震动
	public static final int TYPE_CMD_SPP_SWITCH = 8;	//开关SPP功能
	public static final int TYPE_GET_STATE = 3;			//获取状态
	public static final int TYPE_RET_STATE =5;			//电量，震动状态，传感器状态
	//获取/返回硬件信息
	public static final int TYPE_GET_HARDWARE_INFO = 6;
	/**
	 * 246 lies outside a signed byte's range; it can match only because the type byte is read
	 * through getSafeInt as 0 to 255.
	 */
	public static final int TYPE_RET_HARDWARE_INFO = 246;
	//获取/返回硬件id
	public static final int TYPE_GET_HARDWARE_ID = 19;
	public static final int TYPE_RET_HARDWARE_ID = 20;

	/**
	 * 空构造函数
	 */
	GamepadBase() {
	}

	/**
	 * 构造函数
	 * 由取到的输入数据生成
	 * 
	 * @param raw 收到的原始数据
	 */
	public GamepadBase(byte[] raw) {
		if( raw == null ) {
			return;
		}
		
		// size here is the received array length, not the SIZE byte at raw[3], which is never
		// read.
		this.size = raw.length;
		// Needs at least 6 bytes. Shorter input leaves header null and type 0, which matches no
		// TYPE_* value.
		if( this.size > 5 ) {
			byte[] hData = new byte[2];
			this.version = getSafeInt(raw[2]);
			this.type = getSafeInt(raw[4]);
			
			System.arraycopy(raw, 0, hData, 0, hData.length);
	
			this.header = new String(hData);
		}
	}

	/**
	 * @return the header
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param header
	 *            the header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 返回数据
	 * 该函数不应该被调用（应该被继承类进行覆写）
	 * @return null
	 */
	public byte[] getCommand( ) {
		return null;
	}
	
	/**
	 * 返回发送数据
	 * 按照 HEADER + VERSION+ SIZE + BUF格式返回数据
	 * @param buf 数据内容
	 * @return 完整的发送数据，buf为空时返回null
	 */
	protected byte[] getCommand(byte[] buf) {
		if( buf == null || buf.length == 0 ) {
			return null;
		}
		
		int size = 0;
		
		byte[] hBuf = HEADER.getBytes();
		// SIZE counts the whole frame: 2 header bytes, VERSION, SIZE and buf, where buf carries
		// TYPE first. A 1-byte buf gives 5.
		size = hBuf.length + 2 + buf.length;
		
		int version = VERSION;
		byte[] buf2 = new byte[]{ (byte)version, (byte)size } ;
		byte[] result = new byte[size];
		
		System.arraycopy(hBuf, 0, result, 0, hBuf.length);
		System.arraycopy(buf2, 0, result, hBuf.length, buf2.length);
		System.arraycopy(buf, 0, result, hBuf.length + buf2.length, buf.length);
		
		return result;
	}
	
	protected int getSafeInt(byte b) {
		// Masks to 0 to 255 so bytes above 0x7F do not turn negative, e.g. 0xF6 gives 246.
		return 0x000000FF & b;
	}
}
