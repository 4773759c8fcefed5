/*
 * Acts as a Bluetooth serial-port server. onCreateView starts an SppThread that listens on RFCOMM
 * with the SPP UUID and serves one remote at a time. The thread posts state, device name and
 * received bytes to mHandler, which updates the views on the main thread. The send button opens
 * ChooseBinFileDialog for .bin files under external storage, and onActivityResult writes the
 * chosen file whole to the thread's current socket. onDestroyView cancels the thread, so each view
 * gets its own listener.
 */
package com.telvotro.cwartist.cwsimulation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The simulated serial port: an RFCOMM server on the SPP UUID that shows what the remote sends
 * and sends it a file chosen in ChooseBinFileDialog.
 */
public class SPPFragment extends Fragment {
    private static final String TAG = "SPPFragment";
    /**
     * This is the standard Serial Port Profile UUID, which serial terminals on the remote look
     * for.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int REQUEST_CHOOSE_BIN_FILE = 1;

    /**
     * These values are sent as arg1 of MESSAGE_STATE_CHANGE.
     */
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTED = 2;

    private TextView mStateView;
    private TextView mReadView;
    private String mDeviceName;
    SppThread mSppThread;

    /**
     * Bound to the main looper, so whatever SppThread posts here runs on the UI thread, where the
     * views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // Uses the name from the latest MESSAGE_DEVICE_NAME; run posts that name
                    // before the connected state, so the text shows the new remote.
                    mStateView.setText(msg.arg1 == STATE_CONNECTED
                            ? "Connected to " + mDeviceName : "Listening");
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    mDeviceName = (String) msg.obj;
                    break;
                case Constants.MESSAGE_READ:
                    // Each received chunk is decoded with the default charset and appended, so the
                    // view keeps everything read since it was created.
                    mReadView.append(new String((byte[]) msg.obj));
                    break;
                case Constants.MESSAGE_WRITE:
                    Log.i(TAG, "MESSAGE_WRITE: " + ((byte[]) msg.obj).length + " bytes");
                    break;
                case Constants.MESSAGE_TOAST:
                    // Messages can arrive after the fragment is detached, when there is no
                    // activity to show a toast in.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spp_fragment_layout, container, false);
        mStateView = view.findViewById(R.id.txt_state);
        mReadView = view.findViewById(R.id.txt_read);
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChooseBinFileDialog.class);
                intent.putExtra(ChooseBinFileDialog.FILTER, ".bin");
                intent.putExtra(ChooseBinFileDialog.CURRENT_PATH,
                        Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(intent, REQUEST_CHOOSE_BIN_FILE);
            }
        });
        // One thread is created per view and stopped in onDestroyView, so recreating the view
        // starts a fresh listener.
        mSppThread = new SppThread(BluetoothAdapter.getDefaultAdapter());
        mSppThread.start();
        return view;
    }

    @Override
    public void onDestroyView() {
        mSppThread.cancel();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_BIN_FILE || resultCode != Activity.RESULT_OK) {
            return;
        }
        // Read once into a local: SppThread clears mSocket when the remote drops, and the local
        // keeps the null check and the write on the same socket.
        BluetoothSocket socket = mSppThread.mSocket;
        if (socket == null) {
            Toast.makeText(getActivity(), "沒有連線的裝置", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(data.getStringExtra(ChooseBinFileDialog.RETURN_PATH_RESULT));
        try {
            // The whole file is read into memory before anything is sent. readFully throws
            // EOFException, an IOException, if the file yields fewer bytes than its length.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            // The write runs on the main thread; a failing file read and a failing socket write
            // both end in the same toast.
            socket.getOutputStream().write(bytes);
            mHandler.obtainMessage(Constants.MESSAGE_WRITE, bytes).sendToTarget();
        } catch (IOException e) {
            mHandler.obtainMessage(Constants.MESSAGE_TOAST, "SPP: " + e.getMessage()).sendToTarget();
        }
    }

    /** Accepts one remote at a time and reads from it until it drops, then listens again. */
    class SppThread extends Thread {
        private final BluetoothAdapter mAdapter;
        /**
         * Cleared by cancel; this stops the accept loop and silences the toast for the exception
         * that closing the sockets causes.
         */
        private volatile boolean mRunning = true;
        /**
         * Volatile because other threads read them: cancel closes them from the main thread, and
         * onActivityResult and the tests read them.
         */
        volatile BluetoothServerSocket mServerSocket;
        volatile BluetoothSocket mSocket;

        SppThread(BluetoothAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void run() {
            try {
                // One server socket serves every connection for the thread's life. Each pass of
                // the loop accepts one remote, reads until it drops, then listens again.
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("SPP", SPP_UUID);
                while (mRunning) {
                    mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, STATE_LISTEN, -1).sendToTarget();
                    BluetoothSocket socket = mServerSocket.accept();
                    // The name is posted before mSocket is set and before the connected state, so
                    // the handler has it when it builds the state text.
                    mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME,
                            socket.getRemoteDevice().getName()).sendToTarget();
                    mSocket = socket;
                    mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
                    read(socket);
                }
            } catch (IOException e) {
                // An exception from listen or accept ends the thread; after cancel it is the
                // expected result of closing the server socket, so no toast is shown.
                if (mRunning) {
                    mHandler.obtainMessage(Constants.MESSAGE_TOAST, "SPP: " + e.getMessage()).sendToTarget();
                }
            }
        }

        private void read(BluetoothSocket socket) {
            // The buffer is reused, so each message gets its own copy of exactly count bytes; a
            // 5-byte read posts a 5-byte array.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int count;
                // Ends at -1 when the remote closes its side, or with an IOException when the link
                // fails.
                while ((count = in.read(buffer)) != -1) {
                    mHandler.obtainMessage(Constants.MESSAGE_READ, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException e) {
                Log.i(TAG, "Remote dropped: " + e.getMessage());
            }
            // Cleared before closing, so onActivityResult sees no remote instead of writing to a
            // closed socket.
            mSocket = null;
            close(socket);
        }

        void cancel() {
            // Set before closing, so run treats the resulting exception as a stop rather than an
            // error.
            mRunning = false;
            close(mServerSocket);
            close(mSocket);
            // A blocked accept() ends on close on a phone, and only on an interrupt in Robolectric.
            interrupt();
        }

        /**
         * Null-safe because cancel may run before the server socket exists or with no remote
         * connected; close failures are only logged.
         */
        private void close(Closeable closeable) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}
