/*
 * Turns Android key and motion events into pad events for one listener, and keeps one Bluetooth
 * SPP link per controller address. startMonitor creates the ControllerManager on first use and
 * registers a device listener; while monitoring, each added Bluetooth device gets a PaBluetoothSpp
 * that is connected and checked, and each removal is queued to a Handler that disconnects its
 * stored link. The listener, the result Handler and the spp4CheckInfo flag are copied into a
 * PaBluetoothSpp only when it is created, so they should be set before devices appear. stopMonitor
 * stops the manager and disconnects every stored link but keeps the map for reuse.
 */
package com.ixbevo.controller.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerMonitor {
	private final String TAG = this.getClass().getSimpleName();

	/************************************************
	 * common
	 */
	private Context mContext;
	private static ControllerMonitor instance = null;

	public ControllerMonitor(Context context) {
		this.mContext = context;
	}

	/**
	 * Creates the shared monitor on the first call; the context passed then is kept, and the
	 * context argument of later calls is ignored.
	 */
	public static ControllerMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new ControllerMonitor(context);
		}
		return instance;
	}

	private ControllerListener mControllerListener;
	private Handler mHandler;

	/**
	 * The listener gets key, stick and state events; the handler is passed to each PaBluetoothSpp
	 * created afterwards and receives its validation result messages.
	 */
	public void setListener(ControllerListener listener, Handler handler) {
		this.mControllerListener = listener;
		this.mHandler = handler;
	}

	/**
	 * Clears both here only; PaBluetoothSpp objects that already exist keep the listener and
	 * handler they were given.
	 */
	public void removeListener() {
		this.mControllerListener = null;
		this.mHandler = null;
		this.mControllerCount = -1;
	}

	/**
	 * isMonitoring gates automatic SPP connection when a device is added; autoStartSpp is never
	 * changed in this class, so only isMonitoring decides.
	 */
	private boolean isMonitoring = false;
	private boolean autoStartSpp = true;
	/**
	 * spp4CheckInfo is copied into new links; when true, a link disconnects right after it is
	 * validated as a Papa gamepad.
	 */
	private boolean spp4CheckInfo = false;
	private int mControllerCount = -1;

	/**
	 * Affects only links created after the call.
	 */
	public void setSpp4CheckInfo(boolean spp4CheckInfo) {
		this.spp4CheckInfo = spp4CheckInfo;
	}

	/**
	 * The first call must run on a thread with a Looper, because it creates a Handler with the
	 * no-argument constructor, which binds to the calling thread.
	 */
	public void startMonitor() {
		isMonitoring = true;
		startControllerManager();
	}

	public void stopMonitor() {
		isMonitoring = false;
		stopControllerManager();
	}

	/**
	 * Always returns true, consuming every key event. Any action other than ACTION_DOWN, including
	 * ACTION_MULTIPLE, is reported as a key up with pressure 0; a down has pressure 1. The time
	 * stamp is wall-clock time, not the event's own time.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		boolean isKeyDown = false;
		ret = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			isKeyDown = true;
		else
			isKeyDown = false;

		long eventTime = System.currentTimeMillis();
		int deviceId = event.getDeviceId();
		String name = event.getDevice().getName();
		int keyCode = event.getKeyCode();
		int action = isKeyDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
		float pressure = isKeyDown ? 1.0f : 0.0f;
		PadKeyEvent keyEvent = new PadKeyEvent(eventTime, deviceId, name, keyCode, action, pressure);

		if (mControllerListener != null) {
			if (isKeyDown)
				mControllerListener.onKeyDown(keyCode, keyEvent);
			else
				mControllerListener.onKeyUp(keyCode, keyEvent);
		}

		return ret;
	}

	/**
	 * Returns true only for an ACTION_MOVE event whose hat axes are centred; stick values go to
	 * the listener on every move, tagged 200 for the left stick (X, Y axes) and 201 for the right
	 * (Z, RZ axes).
	 */
	@TargetApi(12)
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean ret = false;

		float l_x = 0;
		float l_y = 0;
		float r_x = 0;
		float r_y = 0;

		l_x = event.getAxisValue(MotionEvent.AXIS_X);
		l_y = event.getAxisValue(MotionEvent.AXIS_Y);
		r_x = event.getAxisValue(MotionEvent.AXIS_Z);
		r_y = event.getAxisValue(MotionEvent.AXIS_RZ);

		int deviceId = event.getDeviceId();
		String name = event.getDevice().getName();

		// 扇机的摇杆时
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			if (mControllerListener != null) {
				mControllerListener.onLeftStick(l_x, l_y, getMotionEvent(deviceId, name, 200, l_x, l_y));
				mControllerListener.onRightStick(r_x, r_y, getMotionEvent(deviceId, name, 201, r_x, r_y));
			}

			float ltValue = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
			float rtValue = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

			int dpad = getJoystickDpadCode(event);
			if (dpad == 0) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns null if building the event throws, so listener callbacks can receive a null event.
	 */
	private PadMotionEvent getMotionEvent(int deviceId, String name, int keyCode, float x, float y) {
		PadMotionEvent ret = null;
		try {
			ret = new PadMotionEvent(System.currentTimeMillis(), deviceId, name, keyCode, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// 扇机十字键
	@TargetApi(12)
	int getJoystickDpadCode(MotionEvent event) {
		// Builds the result by OR-ing key codes, so 0 means the hat is centred. A single direction
		// gives its own code, e.g. HatX=-1, HatY=0 yields KEYCODE_DPAD_LEFT; a diagonal yields the
		// bitwise OR of two codes. Only the exact values -1 and 1 count.
		int ret = 0;
		final float HatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		final float HatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		if (HatX == -1)
			ret |= KeyEvent.KEYCODE_DPAD_LEFT;
		else if (HatX == 1) {
			ret |= KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		if (HatY == -1) {
			ret |= KeyEvent.KEYCODE_DPAD_UP;
		}
		else if (HatY == 1)
			ret |= KeyEvent.KEYCODE_DPAD_DOWN;
		return ret;
	}

	/************************************************
	 * ControllerManager
	 */
	private ControllerManager mControllerManager = null;
	private ControllerManager.ControllerDeviceListener mControllerDeviceListener = null;
	private Handler mControllerManagerHandler = null;
	/**
	 * Message codes for mControllerManagerHandler; obj carries the ControllerDevice.
	 */
	private final int START_PA_SPP = 1;
	private final int STOP_PA_SPP = 2;
	private final int ON_CONTROLLER_DEVICE_ADDED = 3;
	private final int ON_CONTROLLER_DEVICE_REMOVED = 4;

	/**
	 * The map is created before the context check so the SPP helpers work even when no manager can
	 * be built. Manager, handler and device listener are built once; later calls only restart the
	 * manager and reconnect the stored links.
	 */
	private void startControllerManager() {
		if (mPaBluetoothSpps == null)
			mPaBluetoothSpps = new HashMap<String, PaBluetoothSpp>();

		if (mContext == null)
			return;

		if (mControllerManager == null) {
			mControllerManager = new ControllerManager(mContext);
			// Its cases run on the thread that first called startMonitor, so
			// mControllerDeviceListener and STOP_PA_SPP handling run there, whatever thread
			// ControllerManager reports from.
			mControllerManagerHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					switch (msg.what) {
					case ON_CONTROLLER_DEVICE_ADDED:
						if (mControllerDeviceListener != null)
							mControllerDeviceListener.onControllerDeviceAdded((ControllerManager.ControllerDevice) msg.obj);
						break;

					case ON_CONTROLLER_DEVICE_REMOVED:
						if (mControllerDeviceListener != null)
							mControllerDeviceListener.onControllerDeviceRemoved((ControllerManager.ControllerDevice) msg.obj);
						break;

					case START_PA_SPP:
						if (msg.obj != null)
							autoStartSpp((ControllerManager.ControllerDevice) msg.obj);
						break;

					case STOP_PA_SPP:
						if (msg.obj != null)
							autoStopSpp((ControllerManager.ControllerDevice) msg.obj);
						break;

					default:
						break;
					}
				}

				// Reconnects a stored link for a known address; otherwise creates one with the
				// listener only and connects it. Does nothing unless monitoring and the device is
				// a BluetoothDevice.
				void autoStartSpp(ControllerManager.ControllerDevice controllerDevice) {
					if (!autoStartSpp)
						return;

					if (!isMonitoring)
						return;

					if (controllerDevice == null)
						return;

					if (controllerDevice.getDevice() == null)
						return;

					Object obj = controllerDevice.getDevice();
					if (obj instanceof BluetoothDevice) {
						String deviceAddress = ((BluetoothDevice) obj).getAddress();
						String deviceName = ((BluetoothDevice) obj).getName();
						PaBluetoothSpp mPaBluetoothSpp = null;
						if (mPaBluetoothSpps.containsKey(deviceAddress)) {
							mPaBluetoothSpp = mPaBluetoothSpps.get(deviceAddress);
							mPaBluetoothSpp.connect();
						}
						else {
							mPaBluetoothSpp = new PaBluetoothSpp(mContext, deviceAddress, deviceName);

							if (mControllerListener != null) {
								mPaBluetoothSpp.setControllerListener(mControllerListener);
							}
							mPaBluetoothSpps.put(deviceAddress, mPaBluetoothSpp);
							startPaSpp(mPaBluetoothSpp);
						}
					}
				}

				void autoStopSpp(ControllerManager.ControllerDevice controllerDevice) {
					if (controllerDevice == null)
						return;

					if (controllerDevice.getDevice() == null)
						return;

					Object obj = controllerDevice.getDevice();
					if (obj instanceof BluetoothDevice) {
						String deviceAddress = ((BluetoothDevice) obj).getAddress();
						if (mPaBluetoothSpps.containsKey(deviceAddress)) {
							PaBluetoothSpp mPaBluetoothSpp = mPaBluetoothSpps.get(deviceAddress);
							stopPaSpp(mPaBluetoothSpp);
						}
					}
				}
			};
			// Registered once with the manager. Added devices are forwarded through the handler
			// and connected at once on the callback thread; removed devices are forwarded and then
			// stopped through the handler, in that order.
			ControllerManager.ControllerDeviceListener l = new ControllerManager.ControllerDeviceListener() {

				@Override
				public void onControllerDeviceAdded(ControllerManager.ControllerDevice controllerDevice) {
					if (mControllerManagerHandler != null) {
						mControllerManagerHandler.obtainMessage(ON_CONTROLLER_DEVICE_ADDED, -1, -1, controllerDevice).sendToTarget();
					}

					autoStartSpp(controllerDevice);
				}

				@Override
				public void onControllerDeviceRemoved(ControllerManager.ControllerDevice controllerDevice) {
					if (mControllerManagerHandler != null) {
						mControllerManagerHandler.obtainMessage(ON_CONTROLLER_DEVICE_REMOVED, -1, -1, controllerDevice).sendToTarget();
						mControllerManagerHandler.obtainMessage(STOP_PA_SPP, -1, -1, controllerDevice).sendToTarget();
					}
				}

				// Unlike the handler copy, a new link here also gets the result Handler and
				// spp4CheckInfo before it is stored under its address and connected.
				void autoStartSpp(ControllerManager.ControllerDevice controllerDevice) {
					if (!autoStartSpp)
						return;

					if (!isMonitoring)
						return;

					if (controllerDevice == null)
						return;

					if (controllerDevice.getDevice() == null)
						return;

					Object obj = controllerDevice.getDevice();
					if (obj instanceof BluetoothDevice) {
						String deviceAddress = ((BluetoothDevice) obj).getAddress();
						String deviceName = ((BluetoothDevice) obj).getName();
						PaBluetoothSpp mPaBluetoothSpp = null;
						// An address already in the map is reconnected rather than replaced, so
						// each address keeps one PaBluetoothSpp and its validation state.
						if (mPaBluetoothSpps.containsKey(deviceAddress)) {
							mPaBluetoothSpp = mPaBluetoothSpps.get(deviceAddress);
							mPaBluetoothSpp.connect();
						}
						else {
							mPaBluetoothSpp = new PaBluetoothSpp(mContext, deviceAddress, deviceName);

							if (mControllerListener != null) {
								mPaBluetoothSpp.setControllerListener(mControllerListener);
							}

							mPaBluetoothSpp.setHandler(mHandler);
							mPaBluetoothSpp.setSpp4CheckInfo(spp4CheckInfo);
							mPaBluetoothSpps.put(deviceAddress, mPaBluetoothSpp);
							startPaSpp(mPaBluetoothSpp);
						}
					}
				}
			};
			mControllerManager.addListener(l);
		}

		// Runs on every start, so a stopped monitor reconnects its stored links without waiting
		// for new device events.
		mControllerManager.startManager();
		startPaSpp();
	}

	/**
	 * The map is kept, so startMonitor can reconnect the same links later.
	 */
	private void stopControllerManager() {
		if (mControllerManager != null) {
			mControllerManager.stopManager();
		}

		stopPaSpp();
	}

	/**
	 * Returns 0 before the manager has been created.
	 */
	public int getControllerDeviceCount() {
		if (mControllerManager != null) {
			return mControllerManager.getControllerDeviceCount();
		}
		else {
			return 0;
		}
	}

	/**
	 * Returns null, not an empty list, before the manager exists.
	 */
	public List<ControllerManager.ControllerDevice> getControllerDevices() {
		if (mControllerManager != null) {
			return mControllerManager.getControllerDevices();
		}
		return null;
	}

	public void setControllerDeviceListener(ControllerManager.ControllerDeviceListener l) {
		mControllerDeviceListener = l;
	}

	/********************************************
	 * Pa SPP Manager
	 */
	private Map<String, PaBluetoothSpp> mPaBluetoothSpps;

	/**
	 * Reconnects links not yet validated and links validated as Papa gamepads; a link whose check
	 * timed out stays disconnected.
	 */
	private void startPaSpp() {
		if (mPaBluetoothSpps == null) {
			return;
		}

		for (PaBluetoothSpp spp : mPaBluetoothSpps.values()) {
			if (spp.isValidated() == false) {
				startPaSpp(spp);
			}
			else {
				if (spp.isPapaGamepad()) {
					startPaSpp(spp);
				}
			}
		}
	}

	private void stopPaSpp() {
		if (mPaBluetoothSpps == null) {
			return;
		}

		for (PaBluetoothSpp spp : mPaBluetoothSpps.values()) {
			stopPaSpp(spp);
		}
	}

	/**
	 * Sends the same intensities to every stored link; links whose service is not available drop
	 * it inside PaBluetoothSpp.
	 */
	public void setVibrate(int intensityL, int intensityR) {
		if (mPaBluetoothSpps == null) {
			return;
		}

		for (PaBluetoothSpp spp : mPaBluetoothSpps.values()) {
			setVibrate(spp.getAddress(), intensityL, intensityR);
		}
	}

	/**
	 * Exceptions from connect are logged and swallowed so one failing link does not stop the loop
	 * over the others.
	 */
	private void startPaSpp(PaBluetoothSpp spp) {
		if (spp == null) {
			return;
		}

		try {
			spp.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnects before stopping the service; any failure is only logged.
	 */
	private void stopPaSpp(PaBluetoothSpp spp) {
		if (spp == null) {
			return;
		}

		try {
			spp.disconnect();
			spp.stopSppService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only called with a non-null map; an unknown address is ignored.
	 */
	private void setVibrate(String address, int intensityL, int intensityR) {
		if (mPaBluetoothSpps.containsKey(address)) {
			PaBluetoothSpp spp = mPaBluetoothSpps.get(address);
			spp.setVibrate(intensityL, intensityR);
		}
	}
}
