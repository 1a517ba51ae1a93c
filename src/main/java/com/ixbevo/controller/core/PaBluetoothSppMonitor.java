/*
 * Keeps one SPP link per Bluetooth gamepad address and turns the pads' replies into listener
 * events and stored pad details. setListener stores the listener and starts monitoring, which
 * resets the controller map and starts a BluetoothManager whose device callbacks call connect and
 * disconnect. connect builds a Controller with a new BluetoothSPP and PadInfo. Its SPP callbacks
 * report state events and, once connected, send the commands that request input mode and the pad
 * details. Replies are sorted by type in handleSppReceive and either forwarded as key events or
 * written into that address's PadInfo, which getControllerInfos reads back.
 */
package com.ixbevo.controller.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixbevo.controller.component.bluetooth.BluetoothManager;
import com.ixbevo.controller.component.bluetooth.spp.BluetoothSPP;
import com.ixbevo.controller.core.hardware.GamepadBase;
import com.ixbevo.controller.core.hardware.GamepadHardwareId;
import com.ixbevo.controller.core.hardware.GamepadHardwareInfo;
import com.ixbevo.controller.core.hardware.GamepadInput;
import com.ixbevo.controller.core.hardware.GamepadSppSwitch;
import com.ixbevo.controller.core.hardware.GamepadState;
import com.ixbevo.controller.core.hardware.GamepadVibrate;
import com.ixbevo.controller.core.util.ByteUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaBluetoothSppMonitor {
	
	//region Controller

	private final String TAG = getClass().getSimpleName();

	/**
	 * Created lazily by getInstance with the first context passed in; later calls return it and
	 * ignore their context.
	 */
	private static PaBluetoothSppMonitor instance;

	/**
	 * Keyed by device address string. startMonitor replaces it with an empty map each time, so
	 * lookups after a restart only see links made since then.
	 */
	Map<String, Controller> mControllers;
	private Context mContext;	
	
	/**
	 * A new manager is built on every startMonitor; stopMonitor stops whichever one is current.
	 */
	BluetoothManager mBluetoothManager;
	BluetoothManager.BluetoothDeviceListener mBluetoothConnectionListener;
	
	// listener of controller
	private ControllerListener mControllerListener;
	private Handler mHandler;
	/**
	 * When true, startMonitor tries to start SPP services and each connected Bluetooth device gets
	 * an SPP link through connect.
	 */
	private boolean autoStartSpp = true;

	/**
	 * Last controller id handed out by connect. It starts at -1 and removeListener sets it back to
	 * -1, so the next controller gets 0.
	 */
	private int mControllerCount = -1;
	
	public static PaBluetoothSppMonitor getInstance(Context ctx) {
		if (PaBluetoothSppMonitor.instance == null)
			PaBluetoothSppMonitor.instance = new PaBluetoothSppMonitor(ctx);
		return PaBluetoothSppMonitor.instance;
	}

	/**
	 * Only keeps the context; no Bluetooth work happens until startMonitor.
	 */
	public PaBluetoothSppMonitor(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Monitoring starts here, so the listener is in place before any connection is reported;
	 * calling this again rebuilds the map and the manager.
	 */
	public void setListener(ControllerListener listener, Handler handler) {
		this.mControllerListener = listener;
		this.mHandler = handler;
		startMonitor();
	}

	/**
	 * The listener is cleared before the services stop, and the SPP callbacks check it for null,
	 * so state changes caused by stopping are not delivered.
	 */
	public void removeListener() {
		this.mControllerListener = null;
		this.mHandler = null;
		mControllerCount = -1;
		stopMonitor();
	}
	
	/**
	 * 启动监听器
	 */
	public void startMonitor() {
		// initBluetoothSpp leaves the map empty, so startSppService below only has work if
		// startManager already reported devices through connect. Any exception, such as Bluetooth
		// not being enabled, is printed and not rethrown.
		try {
			initBluetoothSpp();
			
			initBluetoothManager();			
			
			if (autoStartSpp) {
				startSppService();
			} 
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/***
	 * 停止监听器
	 */
	public void stopMonitor() {
		// Stops each SPP service and then the manager; the map keeps its entries until the next
		// startMonitor.
		stopSppService();
				
		if (mBluetoothManager != null)
			mBluetoothManager.stopManager();
	}

	/**
	 * Pairs the SPP link of one address with the details learned from that pad.
	 */
	class Controller {
		public BluetoothSPP mBluetoothSPP;
		public PadInfo mPadInfo;
	}

	/**
	 * Bluetooth Manager Related Method
	 */
	
	private void initBluetoothManager() {
		// Without a context no manager is built, so device connect and disconnect callbacks never
		// arrive.
		if (mContext == null)
		    return;		
		mBluetoothManager = new BluetoothManager(mContext);

		try {
			if (mBluetoothManager == null || !mBluetoothManager.isBluetoothAvailable()) {
				// When Bluetooth is unavailable only a log line is written and no device listener
				// is registered.
				Log.d(TAG, "mobile device not support Bluetooth.");
			} else {

				mBluetoothConnectionListener = new BluetoothManager.BluetoothDeviceListener() {
					
					@Override
					public void onBluetoothDeviceConnected(BluetoothDevice bluetoothDevice) {
						if (bluetoothDevice == null)
							return;		
								
						if (autoStartSpp) {
							connect(bluetoothDevice.getAddress(),bluetoothDevice.getName());							
						}
					}
	
					@Override
					public void onBluetoothDeviceDisconnected(BluetoothDevice bluetoothDevice) {
						if (bluetoothDevice == null)
							return;		
			
						// Only the link is closed; the map entry and its PadInfo stay.
						disconnect(bluetoothDevice.getAddress());					
					}	
				};
				
				mBluetoothManager.setBluetoothConnectionListener(mBluetoothConnectionListener);
				mBluetoothManager.startManager();
			}			
		} catch (Exception e) {	
			e.printStackTrace();
	    }
	}
	
	/**
	 * Bluetooth Spp Related Method
	 */
	
	private void initBluetoothSpp() {
		// Replaces the map without stopping the services of the Controllers it held.
		mControllers = new HashMap<String, Controller>();
	}


	// disconnect all connected SPP controllers
	private void disconnectSPP() {
		if (mControllers == null || mControllers.size() == 0)
			return;		

		for (Controller info : mControllers.values()) {
			BluetoothSPP mBluetoothSPP = info.mBluetoothSPP;
			// Only links in STATE_CONNECTED are closed; their services keep running.
			if (mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTED) {
				mBluetoothSPP.disconnect();	
			}
		}
	}
	
	private void connect(String address, String name) {
		if (address == null || address.trim() == "")
			return;
		
		if (mControllers == null)
			mControllers = new HashMap<String, Controller>();
		
		// A second connect for the same address replaces its entry, so the old link is stopped.
		if (mControllers.containsKey(address))
			mControllers.get(address).mBluetoothSPP.stopService();

		Controller mController = new Controller();
		// The service is set up and started before the entry is stored, so stopService on a
		// replaced entry always has a started service to stop.
		BluetoothSPP mBluetoothSPP = new BluetoothSPP(mContext);	
		mBluetoothSPP.setupService();		
		mBluetoothSPP.startService(false);
		
		mController.mBluetoothSPP = mBluetoothSPP;
		mController.mPadInfo = new PadInfo();
		// The pre-increment hands out the next count. Starting from -1, the first controller gets
		// id 0, the next 1, then 2.
		int controllerId = ++mControllerCount;
		mController.mPadInfo.setControllerId(controllerId);
		// The entry is stored before the availability check, so the address stays registered even
		// when the return below skips the listeners and the connect call.
		mControllers.put(address, mController);
					
		if (!mBluetoothSPP.isBluetoothAvailable()) {
			return;
		}
		
		// set device data received listener with SPP
		mBluetoothSPP.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
			public void onDataReceived(byte[] data, String message) {
				try {
					handleSppReceive(address, data);						
				} catch (Exception e) {		
					e.printStackTrace();
				}
			}
		});
	
		// set service state change listener
		mBluetoothSPP.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
			public void onServiceStateChanged(int state) {					
				// Connected sends codes 1 and 1, connecting sends 2 and 2; any other state
				// produces no event.
				PadStateEvent event = null;
				// Only once connected is the pad switched to SPP input and asked for its details.
				if(state == BluetoothSPP.STATE_CONNECTED) {
					//Connected
					event = new PadStateEvent(System.currentTimeMillis(), -1, name, 1, 1, address);
					// The commands go out before the listener receives the connected event.
					switchToSppInput(mBluetoothSPP);
				}
				else if(state == BluetoothSPP.STATE_CONNECTING) {
					//Connecting...
					event = new PadStateEvent(System.currentTimeMillis(), -1, name, 2, 2, address);
				}
				if (mControllerListener != null && event != null) {
					mControllerListener.onStateEvent(event);
				}
			}
		});
	
		// set device connection listener with SPP
		mBluetoothSPP.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			public void onDeviceConnected(String name, String address) {
			}
			public void onDeviceDisconnected() {
				// Every event from this method passes -1 as the id argument rather than the
				// controller id, with codes 0 and 0 for a disconnect.
				PadStateEvent event = new PadStateEvent(System.currentTimeMillis(), -1, name, 0, 0, address);	
				
				if (mControllerListener != null) {
					mControllerListener.onStateEvent(event);
				}
				
			}
			public void onDeviceConnectionFailed() {
				// No failure event is sent while the service is connected or listening.
				if (mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTED
						|| mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_LISTEN)
					return;
				
				// Failure is reported with codes 8 and 2.
				PadStateEvent event = new PadStateEvent(System.currentTimeMillis(), -1, name, 8, 2, address);	
				
				if (mControllerListener != null) {
					mControllerListener.onStateEvent(event);
				}	
			}
		});
		  
		// The connection is started only after all three listeners are attached, so no early state
		// change or packet is missed.
		mBluetoothSPP.connect(address);
	}
	
	private void switchToSppInput(BluetoothSPP mBluetoothSPP) {
				
		// 1. switch pad to SPP input
		GamepadSppSwitch gamepadSppSwitch = new GamepadSppSwitch();
		// The four commands are sent back to back without waiting for replies; the answers arrive
		// later through handleSppReceive and fill in PadInfo.
		mBluetoothSPP.send(gamepadSppSwitch.getCommand(1), false);
			
		// 2. get Hardware information
		GamepadHardwareInfo gamepadHardwareInfo = new GamepadHardwareInfo();
		mBluetoothSPP.send(gamepadHardwareInfo.getCommand(), false);		
	
		// 3. get Power/Vibrate or Sensor State information  
		GamepadState gamepadState = new GamepadState();
		mBluetoothSPP.send(gamepadState.getCommand(), false);		
		
		// 4. get Hardware ID information
		GamepadHardwareId gamepadHardwareId = new GamepadHardwareId();
		mBluetoothSPP.send(gamepadHardwareId.getCommand(), false);		
		
	}
	
	// set vibrate left motor intensity
	// set vibrate right motor intensity
	public void setVibrate(int intensityL, int intensityR) {
		
		// Sends to every stored link whatever its state; mControllers must already exist, which
		// startMonitor or connect ensures.
		for (Controller info : mControllers.values()) {
			BluetoothSPP mBluetoothSPP = info.mBluetoothSPP;

			GamepadVibrate gamepadVibrate = new GamepadVibrate();
			mBluetoothSPP.send(gamepadVibrate.getCommand(intensityL,intensityR), false);	
		}
	}
	
	private void disconnect(String address) {
		if (address == null || address.trim() == "")
			return;
		
		if (mControllers == null || mControllers.size() == 0)
			return;
		
		if (!mControllers.containsKey(address))
			return;
		
		BluetoothSPP mBluetoothSPP = mControllers.get(address).mBluetoothSPP;
		// A link that is not connected is left as it is.
		if (mBluetoothSPP.getServiceState() == BluetoothSPP.STATE_CONNECTED) {
			mBluetoothSPP.disconnect();	
		}
	}
		
	private void startSppService() throws Exception {
		if (mControllers == null || mControllers.size() == 0)
			return;

		
		for (Controller info : mControllers.values()) {
			BluetoothSPP mBluetoothSPP = info.mBluetoothSPP;
			// The first controller with Bluetooth disabled throws, leaving later ones unstarted;
			// startMonitor catches it.
			if (!mBluetoothSPP.isBluetoothEnabled()) {
				throw new Exception("Bluetooth is not enable!");
			}
			
			// Only services that are not available are set up again, so running links are not
			// restarted.
			if (!mBluetoothSPP.isServiceAvailable()) {
				mBluetoothSPP.setupService();		
				mBluetoothSPP.startService(false);
			}
		}				
	}

	// stop the SPP service of each controller
	private void stopSppService() {
		if (mControllers == null || mControllers.size() == 0)
			return;		

		for (Controller info : mControllers.values()) {
			BluetoothSPP mBluetoothSPP = info.mBluetoothSPP;
			mBluetoothSPP.stopService();
		}
	}
	
	// handle received data from SPP.
	private void handleSppReceive(String address, byte[] data) {

		// GamepadBase reads the packet type from the raw bytes; types not listed below are dropped
		// without notice.
		GamepadBase gamepadBase = new GamepadBase(data);
		
		switch (gamepadBase.getType()) {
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
		}
	}		
		
	private void dispatchPadKeyEvent(String address, GamepadInput gamepadInput) {
		try {
			// Key events are dropped while no listener is set; PadInfo turns the input into
			// listener calls.
			if (mControllerListener == null) return;
			
			// An address missing from the map, for example after startMonitor reset it, gives a
			// null entry whose exception is caught and printed.
			Controller info = mControllers.get(address);
			PadInfo padInfo = info.mPadInfo;			
			padInfo.dispatchPadKeyEvent(mControllerListener, gamepadInput);
			
		}catch(Exception e){		
			e.printStackTrace();
		}
	}	
	
	private void receiveState(String address, GamepadState gamepadState){
		try {
			//1. get pad information by address.
			Controller info = mControllers.get(address);
			PadInfo padInfo = info.mPadInfo;	
			
	
			//2. set battery/virbrate state.
			int Battery = gamepadState.getBattery();
			// Any nonzero sensor value counts as on, but vibration is on only for exactly 1.
			boolean isSensorOn = (gamepadState.getIsSensorOn() != 0);			
			boolean isVirbrateOn = (gamepadState.getIsVirbrateOn() == 1);
			
			padInfo.setBattery(Battery);
			padInfo.setSensorOn(isSensorOn);
			padInfo.setVirbrateOn(isVirbrateOn);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void receiveHardwareInfo(String address, GamepadHardwareInfo gamepadHardwareInfo){
		try {
			//1. get pad information by address.
			Controller info = mControllers.get(address);
			PadInfo padInfo = info.mPadInfo;	
			
			//2. set hardware information.
			int version_hex = gamepadHardwareInfo.getVersion();
		
			// The low 4 bits give the minor and the next 8 bits the major; for example 0x123 gives
			// minor 3 and major 0x12, so "18.3". Bits above bit 11 are ignored.
			int minor = version_hex & 0x0000000F;
			int major = ((version_hex & 0x00000FF0) >> 4) ;
			String version = "" + major + "." + minor;		
						
			String productName = gamepadHardwareInfo.getProductName();		
			byte[] venderID = gamepadHardwareInfo.getVendorID();
			byte[] productID = gamepadHardwareInfo.getProductID();
			// As in receiveState, the motor flag must be exactly 1 while any nonzero sensor value
			// counts.
			boolean hasMotor = (gamepadHardwareInfo.getHasMotor() == 1);			
			boolean hasSensor = (gamepadHardwareInfo.getHasSensor() != 0);
			
			// The product name fills both name and productName, and the MAC is the map key rather
			// than a value from the packet.
			padInfo.setName(productName);
			padInfo.setProductName(productName);
			// Vendor and product IDs are stored as hex strings of their raw bytes.
			padInfo.setVenderID(ByteUtility.bytesToHexString(venderID));
			padInfo.setProductID(ByteUtility.bytesToHexString(productID));
			padInfo.setVersion(version);
			padInfo.setMac(address);
	
			padInfo.setHasMotor(hasMotor);
			padInfo.setHasSensor(hasSensor);			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void receiveHardwareId(String address, GamepadHardwareId gamepadHardwareId){
		try {
			//1. get pad information by address.
			Controller info = mControllers.get(address);
			PadInfo padInfo = info.mPadInfo;	
	
			//2. set hardware id.
			byte[] hardwareID = gamepadHardwareId.getHardwareId();
			
			// The hardware ID is stored as a hex string of its raw bytes.
			padInfo.setHardwareID(ByteUtility.bytesToHexString(hardwareID));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	//endregion

	public List<ControllerInfo> getControllerInfos() {
		// A fresh list is always returned, empty rather than null when there are no controllers.
		List<ControllerInfo> ret = new ArrayList<ControllerInfo>();	
		if (mControllers == null || mControllers.size() == 0)
			return ret;	

		for (Controller info : mControllers.values()) {
			if (info.mPadInfo == null)
				continue;
			
			PadInfo mPadInfo = info.mPadInfo;
			// The id comes from the PadInfo counter, so the first controller is listed as "0".
			String id = String.valueOf(mPadInfo.getControllerId());
			String name = mPadInfo.getName();
			String version = mPadInfo.getVersion();
			String mac = mPadInfo.getMac();
			String extra = mPadInfo.getExtra();
			
			// The fifth and sixth ControllerInfo fields are always empty strings here.
			ControllerInfo mControllerInfo = new ControllerInfo(id, name, version, mac, "", "", extra);
			ret.add(mControllerInfo);
		} 		
		return ret;	
	}

}
