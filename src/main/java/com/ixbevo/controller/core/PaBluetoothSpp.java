/*
 * Manages one BluetoothSPP link to a single device address and decides whether the device answers
 * as a Papa gamepad. connect starts the SPP service, clears isPapaGamepad, connects and starts a
 * thread that waits up to 3000 ms; when the state listener reports STATE_CONNECTED, three info
 * requests are sent, and a hardware-info reply sets isPapaGamepad, which the thread polls. The
 * result goes to the Handler as message 10000 with a ControllerInfo, and the link then either
 * stays open with SPP input switched on or is closed. Incoming input, state and id replies update
 * PadInfo or are passed to the ControllerListener.
 */
package com.ixbevo.controller.core;

import android.content.Context;
import android.os.Handler;

import com.ixbevo.controller.component.bluetooth.spp.BluetoothSPP;
import com.ixbevo.controller.core.hardware.GamepadBase;
import com.ixbevo.controller.core.hardware.GamepadHardwareId;
import com.ixbevo.controller.core.hardware.GamepadHardwareInfo;
import com.ixbevo.controller.core.hardware.GamepadInput;
import com.ixbevo.controller.core.hardware.GamepadSppSwitch;
import com.ixbevo.controller.core.hardware.GamepadState;
import com.ixbevo.controller.core.hardware.GamepadVibrate;
import com.ixbevo.controller.core.util.ByteUtility;

public class PaBluetoothSpp {
	private BluetoothSPP mBluetoothSPP;
	private Context mContext;
	private ControllerListener mControllerListener;
	private PadInfo mPadInfo;
	private String address;
	private String name;
	/**
	 * When true, the link is closed even after a successful check, so connecting only reads the
	 * device info.
	 */
	private boolean spp4CheckInfo;

	public PaBluetoothSpp(Context context, String address, String name) {
		this.mContext = context;
		this.address = address;
		this.name = name;

		// With a null context no BluetoothSPP or PadInfo is made, and every method that checks
		// mBluetoothSPP returns early.
		if (context != null) {
			mBluetoothSPP = new BluetoothSPP(context);
			mPadInfo = new PadInfo();
			mPadInfo.setName(name);
			mPadInfo.setMac(address);
		}
		setBluetoothSppListener();
	}

	private void setBluetoothSppListener() {
		if (mBluetoothSPP == null) {
			return;
		}

		// Every received frame is parsed in this callback; parse errors are logged and the frame
		// is dropped.
		mBluetoothSPP.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
			@Override
			public void onDataReceived(byte[] data, String message) {
				try {
					handleSppReceive(PaBluetoothSpp.this.address, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mBluetoothSPP.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
			@Override
			public void onServiceStateChanged(int state) {
				PadStateEvent event = null;
				// Only connecting and connected produce an event. Connected also sends the info
				// requests whose replies decide isPapaGamepad.
				if (state == BluetoothSPP.STATE_CONNECTING) {
					// Each state event carries the stored name and address and a device id of -1.
					event = new PadStateEvent(System.currentTimeMillis(), -1, PaBluetoothSpp.this.name, 2,
							2, PaBluetoothSpp.this.address);
				}
				else if (state == BluetoothSPP.STATE_CONNECTED) {
					event = new PadStateEvent(System.currentTimeMillis(), -1, PaBluetoothSpp.this.name, 1,
							1, PaBluetoothSpp.this.address);
					getPadInfo();
				}

				if (mControllerListener != null) {
					if (event != null) {
						mControllerListener.onStateEvent(event);
					}
				}
			}
		});

		mBluetoothSPP.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			@Override
			public void onDeviceDisconnected() {
				// Sent on every disconnect, whatever caused it.
				PadStateEvent event = new PadStateEvent(System.currentTimeMillis(), -1, PaBluetoothSpp.this.name, 0,
						0, PaBluetoothSpp.this.address);

				if (mControllerListener != null) {
					mControllerListener.onStateEvent(event);
				}
			}

			@Override
			public void onDeviceConnectionFailed() {
				// A failure report is ignored while the service is connected or listening.
				if ((mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTED)
						|| (mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_LISTEN)) {
					return;
				}

				PadStateEvent event = new PadStateEvent(System.currentTimeMillis(), -1, PaBluetoothSpp.this.name, 8,
						2, PaBluetoothSpp.this.address);

				if (mControllerListener != null) {
					mControllerListener.onStateEvent(event);
				}
			}

			@Override
			public void onDeviceConnected(String name, String address) {

			}
		});
	}

	public String getAddress() {
		return address;
	}

	public BluetoothSPP getmBluetoothSPP() {
		return mBluetoothSPP;
	}

	public PadInfo getmPadInfo() {
		return mPadInfo;
	}

	public ControllerListener getControllerListener() {
		return mControllerListener;
	}

	public void setControllerListener(ControllerListener controllerListener) {
		this.mControllerListener = controllerListener;
	}

	/**
	 * Throws when Bluetooth is off; otherwise sets up and starts the service only if it is not
	 * already available, so repeated calls do not restart it.
	 */
	public void startSppService() throws Exception {
		if (mBluetoothSPP == null) {
			return;
		}

		if (!mBluetoothSPP.isBluetoothEnabled()) {
			throw new Exception("Bluetooth is not enable!");
		}

		if (!mBluetoothSPP.isServiceAvailable()) {
			mBluetoothSPP.setupService();
			mBluetoothSPP.startService(false);
		}
	}

	public void stopSppService() {
		if (mBluetoothSPP == null) {
			return;
		}

		try {
			mBluetoothSPP.stopService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty address makes this a no-op.
	 */
	public void connect() {
		if (address == null || address.equals("")) {
			return;
		}

		connect(address);
	}

	private void connect(String mac) {
		if (mac == null || mac.trim() == "") {
			return;
		}

		if (mBluetoothSPP == null) {
			return;
		}
		
		// The stored address is replaced by mac before the availability check, so it changes even
		// when no connection is attempted.
		address = mac;
		if (!mBluetoothSPP.isBluetoothAvailable()) {
			return;
		}

		// While connecting or connected, connect returns here, so a repeated call does not start a
		// second validation thread.
		if ((mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTING)
				|| (mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTED)) {
			return;
		}

		// A failure here is only logged; the connect below is still attempted.
		try {
			startSppService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each link is checked afresh: hardware info from an earlier link does not count.
		isPapaGamepad = false;
		// 连接设备
		mBluetoothSPP.connect(mac);

		// Pa添加 校验SPP连接成功度为Pa手柄
		startSppValid();
	}

	/**
	 * Only disconnects while connecting or connected; the SPP service itself keeps running until
	 * stopSppService.
	 */
	public void disconnect() {
		if (address == null || address.equals("")) {
			return;
		}

		disconnect(address);
	}

	private void disconnect(String address) {
		if (mBluetoothSPP == null) {
			return;
		}

		if (address == null || address.trim() == "") {
			return;
		}

		if ((mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTED)
			|| (mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTING)) {
			mBluetoothSPP.disconnect();
		}
	}

	/**
	 * Dropped unless the SPP service is available; the command bytes come from GamepadVibrate.
	 */
	public void setVibrate(int intensityL, int intensityR) {
		if (mBluetoothSPP == null) {
			return;
		}
		if (!mBluetoothSPP.isServiceAvailable()) {
			return;
		}

		mBluetoothSPP.send(new GamepadVibrate().getCommand(intensityL, intensityR), false);
	}

	/**
	 * Sends without checking service state; called with 1 once the device passes the check.
	 */
	public void openSppInput(int status) {
		if (mBluetoothSPP == null) {
			return;
		}

		mBluetoothSPP.send(new GamepadSppSwitch().getCommand(status), false);
	}

	/**
	 * The three requests are sent back to back without waiting for replies; their answers arrive
	 * later through handleSppReceive.
	 */
	private void getPadInfo() {
		if (mBluetoothSPP == null) {
			return;
		}

		// 获取HardwareInfo
		mBluetoothSPP.send(new GamepadHardwareInfo().getCommand(), false);
		// 获取State
		mBluetoothSPP.send(new GamepadState().getCommand(), false);

		// 获取GamepadHardwareId
		mBluetoothSPP.send(new GamepadHardwareId().getCommand(), false);
	}

	/**
	 * Dispatches on the type read by GamepadBase; any other type is ignored. Each branch parses
	 * the same bytes again as its own frame type.
	 */
	private void handleSppReceive(String address, byte[] data) {
		GamepadBase base = new GamepadBase(data);
		switch (base.getType()) {
		case GamepadBase.TYPE_RET_INPUT:
			dispatchPadKeyEvent(address, new GamepadInput(data));
			break;
		case GamepadBase.TYPE_RET_HARDWARE_INFO:
			receiveHardwareInfo(address, new GamepadHardwareInfo(data));
			break;
		case GamepadBase.TYPE_RET_STATE:
			receiveState(address, new GamepadState(data));
			break;
		case GamepadBase.TYPE_RET_HARDWARE_ID:
			receiveHardwareId(address, new GamepadHardwareId(data));
			break;
		default:
			break;
		}
	}

	/**
	 * Key input is dropped while no listener is set; PadInfo turns the frame into listener calls.
	 */
	private void dispatchPadKeyEvent(String address, GamepadInput base) {
		try {
			if (mControllerListener == null)
				return;
			mPadInfo.dispatchPadKeyEvent(mControllerListener, base);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void receiveState(String address, GamepadState base) {
		try {
			int battery = base.getBattery();
			// Sensor counts as on for any nonzero value, vibrate only for exactly 1.
			boolean isSensorOn = base.getIsSensorOn() != 0;
			boolean isVirbrateOn = base.getIsVirbrateOn() == 1;
			
			mPadInfo.setBattery(battery);
			mPadInfo.setSensorOn(isSensorOn);
			mPadInfo.setVirbrateOn(isVirbrateOn);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void receiveHardwareInfo(String address, GamepadHardwareInfo base) {
		try {
			// GamepadHardwareInfo{version=1 productName=[Papa Joystick]
			// vendorID=[30 30 31 31 00 ] productID=[04 00 00 00 ]}
			int versionCode = base.getVersion();
			// Low 4 bits are the minor number and the next 8 bits the major number. For example,
			// 35 (0x23) gives minor=3, major=2 and "2.3", and 0x1A gives "1.10".
			int minor = versionCode & 0x0F;
			versionCode >>= 0x04;
			int major = versionCode & 0xFF;
			String version = major + "." + minor;
			String productName = base.getProductName();
			byte[] vendorID = base.getVendorID();
			byte[] productID = base.getProductID();
			// Motor needs exactly 1, sensor any nonzero value.
			boolean isHasMotor = base.getHasMotor() == 1;
			boolean isHasSensor = base.getHasSensor() != 0;

			// The product name overwrites the name given at construction, and with it the NAME in
			// later ControllerInfo.
			mPadInfo.setName(productName);
			mPadInfo.setProductName(productName);
			mPadInfo.setVenderID(ByteUtility.bytesToHexString(vendorID));
			mPadInfo.setProductID(ByteUtility.bytesToHexString(productID));
			mPadInfo.setVersion(version);
			mPadInfo.setMac(address);
			mPadInfo.setHasMotor(isHasMotor);
			mPadInfo.setHasSensor(isHasSensor);

			// Set last, so a getter that throws above leaves the device unrecognised.
			isPapaGamepad = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void receiveHardwareId(String address, GamepadHardwareId base) {
		try {
			byte[] hardwareId = base.getHardwareId();

			mPadInfo.setHardwareID(ByteUtility.bytesToHexString(hardwareId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written by the data callback and read by the validation thread; volatile makes the write
	 * visible to that loop. validated becomes true once either outcome is reached.
	 */
	private volatile boolean isPapaGamepad = false;
	private boolean validated = false;

	// Waits up to the timeout for hardware info; without it the device is not a Papa gamepad
	private void startSppValid() {
		final long duration = 3000;
		final long currentTime = System.currentTimeMillis();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop spins without sleeping until one of the two exits below.
					while (true) {
						long spendTime = System.currentTimeMillis() - currentTime;
						if (spendTime >= duration) {
							// Timeout: arg1 0 reports failure, and the link is closed.
							validated = true;

							if (mHandler != null) {
								mHandler.obtainMessage(10000, 0, 0, getControllerInfo()).sendToTarget();
							}

							disconnect();
							break;
						}

						if (isPapaGamepad) {
							// Success: SPP input is switched on before the result message with
							// arg1 1 is sent.
							openSppInput(1);
							validated = true;

							if (mHandler != null) {
								mHandler.obtainMessage(10000, 1, 0, getControllerInfo()).sendToTarget();
							}

							if (spp4CheckInfo)
								disconnect();

							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	private Handler mHandler;

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public boolean isPapaGamepad() {
		return isPapaGamepad;
	}

	public boolean isValidated() {
		return validated;
	}

	/**
	 * Fields default to empty strings and the constructor's name and address when no PadInfo
	 * exists.
	 */
	private ControllerInfo getControllerInfo() {
		String ID = "";
		String NAME = name;
		String VERSION = "";
		String MAC = this.address;
		String VENDER_ID = "";
		String PRODUCT_ID = "";
		String EXTRA = "";

		if (mPadInfo != null) {
			ID = mPadInfo.getID();
			NAME = mPadInfo.getName();
			VERSION = mPadInfo.getVersion();
			MAC = mPadInfo.getMac();
			VENDER_ID = mPadInfo.getVenderID();
			PRODUCT_ID = mPadInfo.getProductID();
			EXTRA = mPadInfo.getExtra();
		}

		return new ControllerInfo(ID, NAME, VERSION, MAC, VENDER_ID, PRODUCT_ID, EXTRA);
	}

	/**
	 * Read when a check succeeds, so a change made after that point has no effect on the current
	 * link.
	 */
	public void setSpp4CheckInfo(boolean spp4CheckInfo) {
		this.spp4CheckInfo = spp4CheckInfo;
	}
}
