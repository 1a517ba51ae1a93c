package com.ixbevo.controller.core.hardware;

/**
 * 获取手柄硬件信息协议
 * 
 */
public class GamepadHardwareInfo extends GamepadBase {
	// 16byte name + 2byte vendor + 2byte product + 1byte(bit0 马达 / bit1 传感器)
	private String    productName;
	private byte[]     vendorID;
	private byte[]     productID;
	private int hasMotor;
	private int hasSensor;

	/**
	 * 空构造函数
	 */
	public GamepadHardwareInfo() {}

	/**
	 * 构造函数
	 * 
	 * @param raw 收到的原始数据
	 */
	public GamepadHardwareInfo(byte[] raw) {
		super(raw);
		// Only a hardware info reply is parsed; any other type leaves every field null or 0.
		if( type != GamepadBase.TYPE_RET_HARDWARE_INFO ) {
			return;
		}
		byte[] nameBuff = new byte[16];
		byte[] vendorBuff = new byte[2];
		byte[] productBuff = new byte[2];
		
		// Layout after the 5-byte head is name raw[5..20], vendor raw[21..22], product
		// raw[23..24], flags raw[25]. Each check requires the array to reach that field's last
		// byte.
		if( size > 20 ) {
			System.arraycopy(raw, 5, nameBuff, 0, nameBuff.length);
			
			// 去掉名称末尾的0
			int index = 0;
			// Cuts trailing zero padding only; zeros inside the name are kept.
			for( int i = nameBuff.length - 1; i >= 0; i-- ) {
				if( nameBuff[i] != 0 ) {
					index = i + 1;
					break;
				}
			}
			productName = new String(nameBuff, 0, index);
		}
		if( size > 22 ) {
			System.arraycopy(raw, 21, vendorBuff, 0, vendorBuff.length);
			vendorID = vendorBuff;
		}
		if( size > 24 ) {
			System.arraycopy(raw, 23, productBuff, 0, productBuff.length);
			productID = productBuff;
		}
		if( size > 25) {
			int temp = raw[25];
			hasMotor = 0x00000001 & temp;
			// Yields 0 or 2, never 1, so test it against 0.
			hasSensor = 0x00000002 & temp;
		}
	}
	
	/**
	 * 返回发送数据
	 * @return 获取硬件信息的命令
	 */
	@Override
	public byte[] getCommand( ) {
		// Frame is G, B, 0x10, size 5, type 6.
		byte[] temp = { (byte)GamepadBase.TYPE_GET_HARDWARE_INFO } ;
		return super.getCommand(temp);
	}

	/**
	 * @return the productName
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @param productName
	 *            the productName to set
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * @return the vendorID
	 */
	public byte[] getVendorID() {
		return vendorID;
	}

	/**
	 * @param vendorID
	 *            the vendorID to set
	 */
	public void setVendorID(byte[] vendorID) {
		this.vendorID = vendorID;
	}

	/**
	 * @return the productID
	 */
	public byte[] getProductID() {
		return productID;
	}

	/**
	 * @param productID the productID to set
	 */
	public void setProductID(byte[] productID) {
		this.productID = productID;
	}

	/**
	 * @return the hasMotor
	 */
	public int getHasMotor() {
		return hasMotor;
	}

	/**
	 * @param hasMotor the hasMotor to set
	 */
	public void setHasMotor(int hasMotor) {
		this.hasMotor = hasMotor;
	}

	/**
	 * @return the hasSensor
	 */
	public int getHasSensor() {
		return hasSensor;
	}

	/**
	 * @param hasSensor the hasSensor to set
	 */
	public void setHasSensor(int hasSensor) {
		this.hasSensor = hasSensor;
	}
}
