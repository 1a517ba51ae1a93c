/*
 * mSocket and mOutputStream are shared between the connecting and reading thread and the caller's
 * thread, and every change to them happens while holding this object's lock. closeLink acts only
 * on the socket that is still current. Because of that, whichever of disconnect, stopService or
 * the end of the read loop runs first reports the loss of the link, and the others do nothing. A
 * link closed while it is still connecting takes the failure path instead. mState changes at once,
 * while its listener call is queued on the Handler behind earlier events.
 */
package com.ixbevo.controller.component.bluetooth.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial Port Profile (SPP) link to one Bluetooth device. connect opens an RFCOMM socket on a
 * thread of its own, and a reading thread hands each chunk read to OnDataReceivedListener.
 * Every listener call runs on the main thread, in the order the events happened.
 */
public class BluetoothSPP {

    // Service states, as PaBluetoothSpp and PaBluetoothSppMonitor compare them
    public static final int STATE_NONE = 0;
    /**
     * startService sets LISTEN and connect sets CONNECTING. Success sets CONNECTED, failure or a
     * closed link goes back to LISTEN, and stopService sets NONE.
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Serial Port Profile
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Every listener call is posted here, so listeners never run on the connecting or reading
     * thread.
     */
    private final Handler mHandler;

    private OnDataReceivedListener mDataReceivedListener;
    private BluetoothStateListener mBluetoothStateListener;
    private BluetoothConnectionListener mBluetoothConnectionListener;

    /**
     * Only a flag, set by setupService and cleared by stopService; connect and send do not read
     * it.
     */
    private boolean isServiceAvailable = false;
    private int mState = STATE_NONE;
    // The socket being connected or connected; null when there is no link.
    private BluetoothSocket mSocket;
    /**
     * Set only once the socket is connected and cleared by closeLink, so send drops data at any
     * other time.
     */
    private OutputStream mOutputStream;

    public BluetoothSPP(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler(context.getMainLooper());
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        mBluetoothStateListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mBluetoothConnectionListener = listener;
    }

    public boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void setupService() {
        isServiceAvailable = true;
    }

    public boolean isServiceAvailable() {
        return isServiceAvailable;
    }

    /**
     * Ready to connect. The pads are not Android devices, so whatever isAndroid says the link
     * uses the Serial Port Profile UUID; no server socket is opened, the link always goes out.
     */
    public void startService(boolean isAndroid) {
        setState(STATE_LISTEN);
    }

    public synchronized void stopService() {
        // disconnect runs first: a connected link posts onDeviceDisconnected and state LISTEN, and
        // then NONE is posted, so the listener sees LISTEN before NONE.
        disconnect();
        isServiceAvailable = false;
        setState(STATE_NONE);
    }

    public synchronized int getServiceState() {
        return mState;
    }

    private synchronized void setState(final int state) {
        // Because mState is already updated, getServiceState may be ahead of the state callback
        // the main thread has not yet run.
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothStateListener != null) {
                    mBluetoothStateListener.onServiceStateChanged(state);
                }
            }
        });
    }

    public synchronized void connect(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, before the
        // state becomes CONNECTING.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(device);
            }
        }).start();
    }

    private void connectAndRead(final BluetoothDevice device) {
        BluetoothSocket socket = null;
        InputStream input;
        try {
            socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
            synchronized (this) {
                // The socket is published before the blocking connect so that disconnect can close
                // it; the close makes connect throw and frees this thread.
                mSocket = socket;
            }
            socket.connect();
            input = socket.getInputStream();
            synchronized (this) {
                // disconnect or stopService closed it meanwhile
                if (mSocket != socket) {
                    // The exception sends this socket down the failure path. There closeLink
                    // returns at once because mSocket no longer matches, and
                    // onDeviceConnectionFailed is posted.
                    throw new IOException("closed while connecting");
                }
                mOutputStream = socket.getOutputStream();
                // The connected callback is posted under the lock right after the state, so the
                // listener sees CONNECTED first.
                setState(STATE_CONNECTED);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothConnectionListener != null) {
                            mBluetoothConnectionListener.onDeviceConnected(device.getName(),
                                    device.getAddress());
                        }
                    }
                });
            }
        } catch (IOException e) {
            // socket is null here if createRfcommSocketToServiceRecord threw, and closeLink
            // ignores null. Because the state is still CONNECTING, no disconnect is reported.
            closeLink(socket);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reported while the state still says connecting, then back to listening.
                    if (mBluetoothConnectionListener != null) {
                        mBluetoothConnectionListener.onDeviceConnectionFailed();
                    }
                    // Checked on the main thread under the lock, so LISTEN is not restored if
                    // stopService or a newer connect has changed the state meanwhile.
                    synchronized (BluetoothSPP.this) {
                        if (mState == STATE_CONNECTING) {
                            setState(STATE_LISTEN);
                        }
                    }
                }
            });
            return;
        }

        // Each read yields a chunk of up to 1024 bytes, and frames may arrive split or merged. For
        // example, a read of 7 bytes posts a 7-byte array.
        byte[] buffer = new byte[1024];
        try {
            int count;
            // read returns -1 at end of stream, which ends the loop like an IOException does.
            while ((count = input.read(buffer)) > 0) {
                // A copy is needed because buffer is overwritten by the next read before the
                // posted Runnable runs.
                final byte[] data = Arrays.copyOf(buffer, count);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDataReceivedListener != null) {
                            // The String uses the platform default charset (UTF-8 on Android), so
                            // binary frames should be taken from data.
                            mDataReceivedListener.onDataReceived(data, new String(data));
                        }
                    }
                });
            }
        } catch (IOException e) {
            // the link is lost
        }
        // Reports the loss unless disconnect already closed this socket, in which case mSocket
        // differs and closeLink returns.
        closeLink(socket);
    }

    public synchronized void disconnect() {
        closeLink(mSocket);
    }

    /**
     * Closes the link once: whoever comes first, disconnect or the reading thread, reports it.
     */
    private synchronized void closeLink(BluetoothSocket socket) {
        // Identity, not equality: a stale socket from an earlier link, or one already closed, is
        // ignored. This keeps onDeviceDisconnected to at most once per link.
        if (socket == null || socket != mSocket) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
        mOutputStream = null;
        // Only a connected link reports a disconnect and returns to LISTEN. A link closed while
        // connecting leaves the state to the failure path.
        if (mState == STATE_CONNECTED) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothConnectionListener != null) {
                        mBluetoothConnectionListener.onDeviceDisconnected();
                    }
                }
            });
            // Posted after the disconnect callback, so listeners see onDeviceDisconnected before
            // the LISTEN state.
            setState(STATE_LISTEN);
        }
    }

    public synchronized void send(byte[] data, boolean CRLF) {
        if (mOutputStream == null) {
            return;
        }
        try {
            mOutputStream.write(data);
            if (CRLF) {
                // The line ending is a separate write of its two bytes after data.
                mOutputStream.write("\r\n".getBytes());
            }
        } catch (IOException e) {
            // A failed write is only printed; tearing the link down is left to the reading thread,
            // whose read then ends.
            e.printStackTrace();
        }
    }
}
