/*
 * Fakes the gamepad side of Robolectric's shadow Bluetooth. The fake enables the adapter and
 * registers one remote device; the library connects to it and reads and writes the single shadow
 * socket. Tests push frames into that socket with feed and read the library's output with sent.
 * Every wait goes through until, which runs pending main-looper work between checks, so listener
 * callbacks and handler messages are recorded on the test thread.
 */
package com.ixbevo.controller.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixbevo.controller.core.util.ByteUtility;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays the gamepad: a Bluetooth device of the PERIPHERAL class whose side of Robolectric's
 * shadow socket reads what the library sends and writes the pad's frames. It also records what
 * the library reports.
 */
class Pad implements ControllerListener, ControllerManager.ControllerDeviceListener {
    static final String MAC = "00:11:22:33:44:55";
    /** Hardware info: name "Papa", vendor 30 30, product 04 00, motor and sensor. */
    static final byte[] HARDWARE_INFO = frame(246, 'P', 'a', 'p', 'a', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x30, 0x30, 4, 0, 3);

    final Context context;
    final BluetoothDevice device;
    /**
     * Each listener callback appends one text entry here, and waitLog searches these entries.
     */
    final List<String> log = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    /**
     * Stores a copy made with Message.obtain, because the message passed to handleMessage can be
     * recycled once this method returns.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };
    /**
     * Keeps hex output across calls to sent(), because reading drains the pipe and those bytes
     * cannot be read a second time.
     */
    private final StringBuilder sent = new StringBuilder();
    /** The last key event reported. */
    PadKeyEvent key;

    /**
     * Enables the adapter so the library finds Bluetooth switched on. BluetoothClass is built
     * through reflection because its int constructor is not public.
     */
    Pad(Context context, int bluetoothClass) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Pad");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, bluetoothClass)));
    }

    Pad(Context context) {
        this(context, 0x0508);
    }

    /**
     * Lays out 'G', 'B', 0x10, total length, type and then data, with each int cut to a byte. For
     * example, frame(5, 90, 2) gives 7 bytes: 47 42 10 07 05 5a 02. A length above 255 wraps in
     * its byte.
     */
    static byte[] frame(int type, int... data) {
        byte[] frame = new byte[5 + data.length];
        frame[0] = 'G';
        frame[1] = 'B';
        frame[2] = 0x10;
        frame[3] = (byte) frame.length;
        frame[4] = (byte) type;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
        }
        return frame;
    }

    /** An input frame: every key up and both sticks centred, then (index, value) pairs. */
    static byte[] input(int... pairs) {
        // There are 22 data values, and indexes 18 to 21 start at 128 for centred sticks. input(2,
        // 1) therefore gives a 27-byte frame with only index 2 changed. Later pairs overwrite
        // earlier ones, and an odd count of pair values throws.
        int[] values = new int[22];
        for (int i = 18; i < 22; i++) {
            values[i] = 128;
        }
        for (int i = 0; i < pairs.length; i += 2) {
            values[pairs[i]] = pairs[i + 1];
        }
        return frame(1, values);
    }

    static void until(String what, BooleanSupplier condition) {
        // Polls for up to eight seconds. Before each check it idles the main looper, so posted
        // work runs first. When time runs out it fails the test, and it rethrows an interrupt as
        // unchecked.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    void aclBroadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling here lets the receivers on the main looper handle the broadcast before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one socket Robolectric hands out for every device, the library's too. */
    BluetoothSocket socket() {
        try {
            return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** All the library has sent so far, as hex. */
    String sent() {
        try {
            PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
            // Loops until available() reports zero, so bytes that arrive between reads are also
            // drained.
            while (sink.available() > 0) {
                byte[] bytes = new byte[sink.available()];
                sink.read(bytes);
                sent.append(ByteUtility.bytesToHexString(bytes));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sent.toString();
    }

    void waitSent(String frameHex) {
        // The search runs over the whole history, so a frame sent before this call also satisfies
        // the wait.
        until("the library to send " + frameHex, () -> sent().contains(frameHex));
    }

    /** Writes one frame and waits until the library has read it, so frames are not joined. */
    void feed(byte[] frame) throws IOException {
        BluetoothSocket socket = socket();
        shadowOf(socket).getInputStreamFeeder().write(frame);
        // Reaching zero available bytes means the library has consumed this frame; without this
        // wait, two frames could sit in the stream together and be read as one.
        until("the library to read a frame", () -> {
            try {
                return socket.getInputStream().available() == 0;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    void waitLog(String entry) {
        until(entry, () -> log.contains(entry));
    }

    Message waitMessage() {
        // Always returns the earliest recorded message, not the newest.
        until("message 10000", () -> !messages.isEmpty());
        return messages.get(0);
    }

    @Override
    public void onKeyDown(int padId, PadKeyEvent e) {
        log.add("down " + padId);
        // Both key-down and key-up overwrite this, so it holds whichever came last.
        key = e;
    }

    @Override
    public void onKeyUp(int padId, PadKeyEvent e) {
        log.add("up " + padId);
        key = e;
    }

    @Override
    public void onKeyPressure(int padId, float pressure, PadKeyEvent e) {
        log.add("pressure " + padId + " " + pressure);
    }

    @Override
    public void onLeftStick(float rateX, float rateY, PadMotionEvent e) {
        log.add("left " + rateX + " " + rateY);
    }

    @Override
    public void onRightStick(float rateX, float rateY, PadMotionEvent e) {
        log.add("right " + rateX + " " + rateY);
    }

    @Override
    public void onStateEvent(PadStateEvent e) {
        log.add("state " + e.getState());
    }

    @Override
    public void onControllerDeviceAdded(ControllerManager.ControllerDevice device) {
        log.add("added " + device.getName() + " " + device.getAddress());
    }

    @Override
    public void onControllerDeviceRemoved(ControllerManager.ControllerDevice device) {
        log.add("removed " + device.getName() + " " + device.getAddress());
    }
}
