/*
 * Connects over an insecure RFCOMM socket for the given service UUID and hands the socket's
 * streams to StreamTransmission through a ConnectRunnable. The socket is created in the
 * constructor, opened by connect() and closed by closeStreams.
 */
package ch.zalvorio.android.firmware.api.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothClassicTransmission extends StreamTransmission {

    static final String TAG = "BluetoothClsTransmission";
    /**
     * Null when socket creation failed; connect() then throws at once.
     */
    private final BluetoothSocket mSocket;

    /**
     * IOExceptions from close are ignored.
     */
    @Override
    protected void closeStreams() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }
    }

    public BluetoothClassicTransmission(BluetoothDevice device, Config config, UUID uuid, Packet.Factory packetFactory) {
        super(config, packetFactory);

        BluetoothSocket socket = null;

        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
        }

        mSocket = socket;
    }

    @Override
    public void start(Transmission.Callbacks callbacks) {

        // The streams live in the runnable and stay null until connect() succeeds.
        super.start(new ConnectRunnable() {
            OutputStream mOStream = null;
            InputStream mIStream = null;

            @Override
            public InputStream getInputStream() {
                return mIStream;
            }

            @Override
            public OutputStream getOutputStream() {
                return mOStream;
            }

            @Override
            public void connect() throws IOException {
                if (mSocket == null) {
                    throw new IOException("socket is null!");
                }

                // An ongoing device discovery slows an RFCOMM connection, so it is cancelled
                // first.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                Log.v("trying to connect...");

                try {
                    mSocket.connect();
                } catch (IOException connectException) {
                    try {
                        mSocket.close();
                    } catch (IOException closeException) {
                    }
                    Log.v("connection failed. " + connectException.getMessage());
                    throw connectException;
                }

                try {
                    mIStream = mSocket.getInputStream();
                    mOStream = mSocket.getOutputStream();
                } catch (IOException e) {
                    try {
                        mSocket.close();
                    } catch (IOException closeException) {
                    }
                    Log.v("connection failed. " + e.getMessage());
                    throw e;
                }

                Log.v("connection established. waiting for serial link to uC to stabilize...");
                // Holds the connecting thread for 500 ms before connect() returns.
                SystemClock.sleep(500);
                Log.v("ready to communicate!");

            }
        }, callbacks);

    }
}
