/*
 * Tracks the game controllers attached to an Android device and tells registered listeners when
 * one appears or disappears. A manager is built with a context and an empty device list, either
 * directly or through getInstance; startManager then subscribes to Bluetooth connection events and
 * input-device add/remove events. Each event rebuilds the connected list with
 * getConnectedControllerDevices and diffs it against the stored mControllerDevices, so new devices
 * are appended and reported as added and missing ones are dropped and reported as removed. The
 * connected list joins Bluetooth peripherals with external gamepad or joystick input devices,
 * matched by name, and gives wired devices without a Bluetooth match addresses beginning with
 * "OTG". stopManager detaches from both event sources.
 */
package com.ixbevo.controller.core;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;

import com.ixbevo.controller.component.bluetooth.BluetoothManager;
import com.ixbevo.controller.component.inputmanagercompat.InputManagerCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** ControllerManager
 * 用于管理游戏手柄设备的连接和数据接收；
 */
public class ControllerManager {

    private final String TAG = "ControllerManager";

    /**
     * Required: without it initialize throws and startManager returns early.
     */
    private Context mContext;
    /** ControllerManager 单例模式实例化 */
    private static ControllerManager instance;

    /**
     * Created lazily by addListener, so it stays null until the first listener is registered.
     */
    private List<ControllerDeviceListener> mControllerDeviceListeners;
    /**
     * Holds the devices last reported as added; notifyAddListener, notifyRemoveListener and
     * notifyListener keep it in step with each notification.
     */
    private List<ControllerDevice> mControllerDevices;

    /*BluetoothManager*/
    private BluetoothManager mBluetoothManager;
    private BluetoothManager.BluetoothDeviceListener mBluetoothDeviceListener;

    /*InputManagerCompat*/
    private InputManagerCompat mInputManagerCompat;
    private InputManagerCompat.InputDeviceListener mInputDeviceListener;

    /**
     * singleton class example
     * @param ctx
     * @return
     */
    public static ControllerManager getInstance(Context ctx) {
        // The context passed on the first call is kept; later calls return the same instance and
        // ignore their argument.
        if (instance == null) {
            instance = new ControllerManager(ctx);
        }
        return instance;
    }

    /**
     * 构造函数进行初始化
     * @param mContext
     */
    public ControllerManager(Context mContext) {
        this.mContext = mContext;
        // A null context makes initialize throw; the exception is only printed, so the object
        // still exists with a null device list, which getConnectedControllerDevices later creates
        // on demand.
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化对象
     */
    private void initialize() throws Exception {
        if (mContext == null) {
            throw new ControllerManagerException("Context is required!");
        }

        if (mControllerDevices == null) {
            mControllerDevices = new ArrayList<ControllerDevice>();
        }
    }

    private void startBluetoothManager() {
        if (mContext == null) {
            return;
        }

        // A new BluetoothManager is created on every call.
        mBluetoothManager = new BluetoothManager(mContext);
        try {
            // The connection listener is only registered when Bluetooth is available; otherwise
            // getConnectedControllerDevices also skips the Bluetooth pass.
            if (mBluetoothManager != null && mBluetoothManager.isBluetoothAvailable()) {
                mBluetoothDeviceListener = new BluetoothManager.BluetoothDeviceListener() {
                    @Override
                    public void onBluetoothDeviceConnected(BluetoothDevice bluetoothDevice) {
                        // The event's device argument is not used: the whole connected list is
                        // rebuilt and diffed instead.
                        notifyAddListener();
                    }

                    @Override
                    public void onBluetoothDeviceDisconnected(BluetoothDevice bluetoothDevice) {
                        notifyRemoveListener();
                    }
                };

                mBluetoothManager.setBluetoothConnectionListener(mBluetoothDeviceListener);
                mBluetoothManager.startManager();
            } else {
                Log.d(TAG, "mobile device not support Bluetooth.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopBluetoothManager() {
        if (mBluetoothManager != null) {
            mBluetoothManager.stopManager();
        }
    }

    private void startInputManagerCompat() {
        try {
            if (mInputManagerCompat == null) {
                // Created once and reused on later starts.
                mInputManagerCompat = InputManagerCompat.Factory.getInputManager(mContext);
            }

            if (mInputManagerCompat != null) {
                mInputDeviceListener = new InputManagerCompat.InputDeviceListener() {
                    @Override
                    public void onInputDeviceAdded(int deviceId) {
                        notifyAddListener();
                    }

                    @Override
                    public void onInputDeviceChanged(int deviceId) {

                    }

                    @Override
                    public void onInputDeviceRemoved(int deviceId) {
                        notifyRemoveListener();
                    }
                };

                // The Handler is bound to the calling thread's Looper, so the input callbacks and
                // the notifications they trigger run on that thread.
                mInputManagerCompat.registerInputDeviceListener(mInputDeviceListener,
                        new Handler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopInputManagerCompat() {
        if (mInputManagerCompat != null) {
            mInputManagerCompat.unregisterInputDeviceListener(mInputDeviceListener);
        }
    }

    /**
     * Must be called before devices are reported: until then neither event source is registered
     * and the Bluetooth pass of the device scan is skipped.
     */
    public void startManager() {
        if (mContext == null) {
            Log.d(TAG, "ControllerDevice register method call failed.");
            return;
        }
        startBluetoothManager();
        startInputManagerCompat();
    }

    public void stopManager() {
        stopBluetoothManager();
        stopInputManagerCompat();
    }

    public void addListener(ControllerDeviceListener listener) {
        if (mControllerDeviceListeners == null) {
            mControllerDeviceListeners = new ArrayList<ControllerDeviceListener>();
        }
        // Duplicates are not checked, so a listener added twice is notified twice.
        mControllerDeviceListeners.add(listener);
    }

    public void removeListener(ControllerDeviceListener listener) {
        if (mControllerDeviceListeners == null) {
            return;
        }
        // List.remove drops only the first matching entry.
        mControllerDeviceListeners.remove(listener);
    }

    public void removeAllListener() {
        if (mControllerDeviceListeners == null) {
            return;
        }
        mControllerDeviceListeners.clear();
    }

    /**
     * @desc 收集器增加通知监听方法
     * @param mControllerDevice 设备
     */
    private synchronized void notifyControllerDeviceAdded(ControllerDevice mControllerDevice) {
        // Nothing happens until at least one listener has been added.
        if (mControllerDeviceListeners == null || mControllerDeviceListeners.size() == 0) {
            return;
        }
        Iterator<ControllerDeviceListener> iter = mControllerDeviceListeners.iterator();
        while (iter.hasNext()) {
            ControllerDeviceListener listener = iter.next();
            // A null listener in the list is skipped rather than called.
            if (listener != null) {
                listener.onControllerDeviceAdded(mControllerDevice);
            }
        }
    }

    /**
     * @desc 收集器移除通知监听方法
     * @param mControllerDevice 设备
     */
    private synchronized void notifyControllerDeviceRemoved(ControllerDevice mControllerDevice) {
        if (mControllerDeviceListeners == null || mControllerDeviceListeners.size() == 0) {
            return;
        }
        Iterator<ControllerDeviceListener> iter = mControllerDeviceListeners.iterator();
        while (iter.hasNext()) {
            ControllerDeviceListener listener = iter.next();
            if (listener != null) {
                listener.onControllerDeviceRemoved(mControllerDevice);
            }
        }
    }

    /**
     * @desc 通知监听进行新增操作
     */
    private synchronized void notifyAddListener() {
        // Runs on every connect or added event; only devices not already stored are reported, so
        // repeated events for one device give one notification.
        List<ControllerDevice> connectedDevices = getConnectedControllerDevices();

        try {
            // Devices connected now but not yet stored: for example, stored [A@x] and connected
            // [A@x, B@y] give [B@y].
            Collection<ControllerDevice> addeds = getDiff(connectedDevices, mControllerDevices);
            for (ControllerDevice added : addeds) {
                mControllerDevices.add(added);
                notifyControllerDeviceAdded(added);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @desc 通知监听进行移除操作
     */
    private synchronized void notifyRemoveListener() {
        List<ControllerDevice> connectedDevices = getConnectedControllerDevices();

        try {
            // The diff is taken the other way round here: stored devices that are no longer
            // connected.
            Collection<ControllerDevice> removeds = getDiff(mControllerDevices, connectedDevices);
            for (ControllerDevice removed : removeds) {
                mControllerDevices.remove(removed);
                notifyControllerDeviceRemoved(removed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @desc 通知监听进行新增或移除操作
     */
    private synchronized void notifyListener() {
        List<ControllerDevice> connectedDevices = getConnectedControllerDevices();

        try {
            // Removals run before additions, so a device whose name changed while its address
            // stayed the same is reported removed and then added.
            Collection<ControllerDevice> removeds = getDiff(mControllerDevices, connectedDevices);
            for (ControllerDevice removed : removeds) {
                mControllerDevices.remove(removed);
                notifyControllerDeviceRemoved(removed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Collection<ControllerDevice> addeds = getDiff(connectedDevices, mControllerDevices);
            for (ControllerDevice added : addeds) {
                mControllerDevices.add(added);
                notifyControllerDeviceAdded(added);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @desc 收集器获取列表差异值
     *       返回集入参的差异
     *
     * @param set 集入参
     * @param set1 集入参
     *
     * @return 返回集入参的差异
     */
    private Collection<ControllerDevice> getDiff(List<ControllerDevice> set, List<ControllerDevice> set1) {
        // Each list is keyed by address, so entries sharing an address collapse to the last one.
        Map<String, ControllerDevice> mapL = new HashMap<String, ControllerDevice>();
        Map<String, ControllerDevice> mapR = new HashMap<String, ControllerDevice>();

        for (ControllerDevice sl : set) {
            mapL.put(sl.getAddress(), sl);
        }
        for (ControllerDevice sl : set1) {
            mapR.put(sl.getAddress(), sl);
        }

        Collection<ControllerDevice> collL = mapL.values();
        Collection<ControllerDevice> collR = mapR.values();

        // Removal works through the values view and ControllerDevice.equals, so an entry survives
        // unless set1 holds one with the same name and the same address.
        collL.removeAll(collR);
        return collL;
    }

    /**
     * @desc 获取收集器设备列表数目
     *
     * @return 收集器设备列表数目
     */
    public int getControllerDeviceCount() {
        if (mControllerDevices == null) {
            return 0;
        }
        return mControllerDevices.size();
    }

    /**
     * @desc 获取所有设备
     *
     * @return 返回所有设备集合
     */
    public List<ControllerDevice> getControllerDevices() {
        // Returns the stored list itself, not a copy, so changes made by the caller affect later
        // diffs.
        return mControllerDevices;
    }

    /**
     * @desc 获取所有已经连接的设备
     *
     * @return 返回所有已经连接的设备集合
     */
    public List<ControllerDevice> getConnectedControllerDevices() {
        // Rebuilt from scratch on each call; stored devices are not reused, and matching happens
        // through equals on name and address.
        List<ControllerDevice> ret = new ArrayList<ControllerDevice>();

        if (mControllerDevices == null) {
            mControllerDevices = new ArrayList<ControllerDevice>();
        }

        String devName = "";
        String devAddr = "";
        int internalGameControllerCount = 0;

        List<BluetoothDevice> btDevices = null;
        List<BluetoothDevice> btGameControllerDevices = new ArrayList<BluetoothDevice>();
        HashMap<String, BluetoothDevice> btGameControllersMap = new HashMap<String, BluetoothDevice>();

        List<InputDevice> gameControllers = new ArrayList<InputDevice>();
        int deviceIds[] = null;
        int deviceId = 0;
        HashMap<String, InputDevice> gameControllersMap = new HashMap<String, InputDevice>();

        try {
            if (mBluetoothManager != null && mBluetoothManager.isBluetoothAvailable()) {
                // Only controllers known to the Bluetooth stack as connected are considered in
                // this pass.
                btDevices = mBluetoothManager.getConnectedDevices();

                if (btDevices != null && btDevices.size() != 0) {
                    for (BluetoothDevice dev : btDevices) {
                        // A connected Bluetooth device of the PERIPHERAL major class is taken as a
                        // controller unless its minor class marks a keyboard or pointing device
                        // (bits 0x40 and 0x80). It is matched to input devices later by name only,
                        // so two devices with one name collapse in the map.
                        if (dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL
                                && (dev.getBluetoothClass().getDeviceClass() & 0xC0) == 0) {
                            btGameControllerDevices.add(dev);
                            btGameControllersMap.put(dev.getName(), dev);

                            devName = dev.getName();
                            devAddr = dev.getAddress();
                            ControllerDevice gameController = new ControllerDevice();
                            gameController.setDevice(dev);
                            gameController.setName(devName);
                            gameController.setAddress(devAddr);
                            ret.add(gameController);
                        }
                    }
                }
            }

            // Below JELLY_BEAN the input-device pass is skipped and only Bluetooth controllers are
            // returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no input manager, no wired controllers are found and the OTG steps below add
        // nothing.
        if (mInputManagerCompat != null) {
            deviceIds = mInputManagerCompat.getInputDeviceIds();
            for (int i = 0; i < deviceIds.length; ++i) {
                deviceId = deviceIds[i];
                InputDevice dev = mInputManagerCompat.getInputDevice(deviceId);
                if (dev != null) {
                    String name = dev.getName();
                    int sources = dev.getSources();

                    // external device?
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // isExternal is looked up by name through reflection; if the lookup
                            // fails, invoke returns null, unboxing throws, the catch prints it,
                            // and the device is still checked as a controller.
                            boolean isExternal = (Boolean) invoke(dev, "isExternal", null);
                            // Built-in input devices are skipped before the gamepad test.
                            if (!isExternal) {
                                internalGameControllerCount++;
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (isGameController(sources)) {
                        gameControllers.add(dev);
                        // Keyed by name, so this map is what links a Bluetooth controller to its
                        // input device.
                        gameControllersMap.put(name, dev);
                    }
                }
            }
        }

        // 判断蓝牙信息与设备信息重叠、OTG情况
        boolean isNameRefCorrect = true;
        int gameControlerCount = gameControllers.size();
        int btGameControlerCount = btGameControllerDevices.size();
        // Name matching fails as soon as one Bluetooth controller has no input device of the same
        // name.
        for (BluetoothDevice dev : btGameControllerDevices) {
            String name = dev.getName();
            if (!gameControllersMap.containsKey(name)) {
                isNameRefCorrect = false;
                break;
            }
        }

        List<InputDevice> otgGameControllerDevices = new ArrayList<InputDevice>();
        // OTG entries are only created when more input controllers exist than Bluetooth ones; for
        // example, 3 input controllers and 1 Bluetooth controller leave room for 2.
        if (gameControlerCount > btGameControlerCount) {
            // When names cannot be matched, placeholders without a device object are added
            // instead, one per surplus controller, with names and addresses "OTG", "OTG1", "OTG2"
            // and so on.
            if (isNameRefCorrect == false && btGameControlerCount != 0) {
                int otgGameControlerCount = gameControlerCount - btGameControlerCount;
                for (int i = 0; i < otgGameControlerCount; ++i) {
                    devName = "OTG" + (i == 0 ? "" : i + "");
                    devAddr = "OTG" + (i == 0 ? "" : i + "");

                    ControllerDevice gameController = new ControllerDevice();
                    gameController.setName(devName);
                    gameController.setAddress(devAddr);
                    ret.add(gameController);
                }
            } else {
                // This branch also runs with no Bluetooth controllers at all, in which case every
                // external input controller is added.
                for (InputDevice dev : gameControllers) {
                    String name = dev.getName();
                    if (btGameControllersMap.containsKey(name)) {
                        continue;
                    }

                    otgGameControllerDevices.add(dev);
                    // The index is read after the add, so it starts at 1 and the first unmatched
                    // controller gets address "OTG1", the next "OTG2".
                    int index = otgGameControllerDevices.size();

                    devName = dev.getName();
                    devAddr = "OTG" + (index == 0 ? "" : index + "");

                    ControllerDevice gameController = new ControllerDevice();
                    gameController.setDevice(dev);
                    gameController.setName(devName);
                    gameController.setAddress(devAddr);
                    ret.add(gameController);
                }
            }
        }

        return ret;
    }

    /**
     * @desc 判断是否是游戏设备
     *
     * @param sources 输入设备源
     * @return 是否是游戏设备
     */
    private boolean isGameController(int sources) {
        boolean ret = false;
        // Either source bit is enough; a device reporting only keyboard or touch sources does not
        // count.
        if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            ret = true;
        }
        return ret;
    }

    /**
     * 通过反射调用对象中声明的方法
     * 
     * @param obj 对象
     * @param method 方法名
     * @param pattern 参数类型
     * @param params 参数值
     * @return 方法执行返回值
     */
    public static Object invoke(Object obj, String method, Class[] pattern, Object... params) {
        // getDeclaredMethod only searches the runtime class itself, not its superclasses.
        Class clazz = obj.getClass();
        Object ret = null;

        try {
            // A null pattern looks up a method with no parameters.
            Method setMethod = clazz.getDeclaredMethod(method, pattern);
            ret = setMethod.invoke(obj, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Describes one controller; device holds a BluetoothDevice, an InputDevice, or null for OTG
     * placeholders.
     */
    public static class ControllerDevice {
        /**
         * Not part of equals or hashCode, and not set anywhere in this manager.
         */
        private int device_id;
        private String name;
        private String address;
        private Object device;

        public int getDevice_id() {
            return device_id;
        }

        public void setDevice_id(int device_id) {
            this.device_id = device_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Object getDevice() {
            return device;
        }

        public void setDevice(Object device) {
            this.device = device;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ControllerDevice that = (ControllerDevice) o;

            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }
            return address.equals(that.address);

        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, keeping the two consistent for the hash-keyed
            // lookups.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + address.hashCode();
            return result;
        }
    }

    /**
     * Thrown only by initialize when the context is missing.
     */
    private class ControllerManagerException extends Exception {
        public ControllerManagerException(String msg) {
            super(msg);
        }
    }

    /**
     * 收集器设备接口
     * 设备的加入&移除
     */
    public interface ControllerDeviceListener {
        /**
         * Called once for each device found to be newly connected, from inside the synchronized
         * notify methods.
         */
        void onControllerDeviceAdded(ControllerDevice mControllerDevice);

        /**
         * Receives the stored instance that has just been taken out of the device list.
         */
        void onControllerDeviceRemoved(ControllerDevice mControllerDevice);
    }
}
