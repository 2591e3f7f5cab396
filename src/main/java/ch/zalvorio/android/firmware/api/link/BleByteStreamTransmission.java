/*
 * Runs a byte stream over a BLE GATT link. connectBle opens the connection, and its callback steps
 * through an MTU request, service discovery and enabling notifications on the incoming
 * characteristic; the final descriptor write creates both streams and releases the latch that
 * connect() waits on. A failure on that path stores a message and releases the latch, so connect()
 * throws. Outgoing data is cut into MTU-sized chunks and sent one per write-complete callback,
 * while incoming notifications are queued for blocking reads. Shared state is guarded by
 * synchronizer, and a static map keyed by device address refuses a second connection to the same
 * device.
 */
package ch.zalvorio.android.firmware.api.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class BleByteStreamTransmission extends StreamTransmission {
    /**
     * Standard UUID of the Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it on the incoming characteristic makes the peripheral send
     * notifications.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    static final String TAG = "BleByteStreamTransmission";
    /**
     * Shared by all instances and keyed by device address; true while a connection to that address
     * is being set up or is open. connectBle refuses an address mapped to true, and the failure,
     * interrupt and dropped-link paths put false back, each holding the map's own lock.
     */
    private static final HashMap<String, Boolean> mConnectedDevices = new HashMap<>();
    private final BleConnectionPriorityManager.ConnectionPriority mBleConnectionPriority;
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Object synchronizer = new Object();
    /**
     * Keeps closeStreams from calling disconnect() twice when it runs both from a caller and from
     * the dropped-connection callback.
     */
    private boolean mBluetoothGattDisconnectCalled = false;
    private BluetoothGatt mBluetoothGatt = null;
    private BleByteOutputStream mOStream = null;
    private BleByteInputStream mIStream = null;
    /**
     * Default BLE ATT MTU until onMtuChanged stores the negotiated value; the output stream's
     * chunk size comes from the value current when the CCC write succeeds.
     */
    private int mBluetoothMtu = 23;
    /**
     * Created anew per attempt and counted down on success in onDescriptorWrite or on any failure
     * path; further count-downs do nothing once it is zero.
     */
    private CountDownLatch mConnectLatch;
    private String connectFailMessage = null;
    private BluetoothGattService mByteStreamService = null;
    private BluetoothGattCharacteristic mCharByteStreamIn = null;
    private BluetoothGattCharacteristic mCharByteStreamOut = null;

    @Override
    protected void closeStreams() {

        // Closing the input stream queues its empty sentinel, waking a blocked reader with an
        // IOException. disconnect only starts teardown; the GATT object is closed and cleared
        // later in onConnectionStateChange.
        synchronized (synchronizer) {
            if (mIStream != null) mIStream.close();
            if (mOStream != null) try {
                mOStream.close();
            } catch (IOException e) {
            }
            if (mBluetoothGatt != null && !mBluetoothGattDisconnectCalled) {
                mBluetoothGattDisconnectCalled = true;
                mBluetoothGatt.disconnect();
            }
        }
    }

    public BleByteStreamTransmission(Context context, BluetoothDevice device, BleConnectionPriorityManager.ConnectionPriority connectionPriority, Config config, Packet.Factory packetFactory) {
        super(config, packetFactory);
        mContext = context;
        mDevice = device;
        mBleConnectionPriority = connectionPriority;
    }

    public BleConnectionPriorityManager getBleConnectionPriorityManager() {
        return mBleConnectionPriorityManager;
    }

    /**
     * Maps the priority enum onto the GATT constants, with any value other than HIGH or LOW
     * becoming balanced; reports false while no GATT object exists.
     */
    private final BleConnectionPriorityManager mBleConnectionPriorityManager = new BleConnectionPriorityManager() {
        @Override
        public boolean requestConnectionPriority(ConnectionPriority connectionPriority) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.requestConnectionPriority(getInt(connectionPriority));
                return true;
            }
            return false;
        }

        private int getInt(ConnectionPriority connectionPriority) {
            switch (connectionPriority) {
                case HIGH:
                    return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                case LOW:
                    return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                default:
                    return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            }
        }


    };

    /**
     * Starts the asynchronous connection and returns at once, so the caller must then wait on
     * mConnectLatch. The address is marked connected before connectGatt, so another instance
     * trying the same device meanwhile gets "already connected".
     */
    private void connectBle() throws IOException {
        if (mDevice == null) {
            throw new IOException("device is null!");
        }

        synchronized (synchronizer) {
            synchronized (mConnectedDevices) {
                Boolean connected = mConnectedDevices.get(mDevice.getAddress());
                if (connected != null && connected) {
                    throw new IOException("already connected!");
                }
                mConnectedDevices.put(mDevice.getAddress(), true);
            }

            mConnectLatch = new CountDownLatch(1);

            BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    synchronized (synchronizer) {
                        Log.i("onMtuChanged: received MTU: " + mtu);
                        mBluetoothMtu = mtu;
                        mBluetoothGatt.discoverServices();
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    synchronized (synchronizer) {
                        // connection established
                        if (status == BluetoothGatt.GATT_SUCCESS
                                && newState == BluetoothProfile.STATE_CONNECTED) {
                            Log.i("onConnectionStateChange: connected");
                            Log.i("requestMTU");
                            // The peripheral may grant less than 512; onMtuChanged receives the
                            // actual value.
                            mBluetoothGatt.requestMtu(512);
                        }
                        // connection closed
                        else {
                            Log.d("onConnectionStateChange: disconnected");
                            // mOStream is null only while still connecting, so a disconnect here
                            // means the attempt failed; releasing the latch lets connect() throw
                            // and reset the map entry.
                            if (mOStream == null) {
                                connectFailMessage = "cannot connect to device!";
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                                mConnectLatch.countDown();
                            } else {
                                // connection dropped
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                                // Frees the address for a later connection; closeStreams then
                                // skips disconnect because mBluetoothGatt is already null.
                                synchronized (mConnectedDevices) {
                                    mConnectedDevices.put(mDevice.getAddress(), false);
                                }
                                closeStreams();
                            }
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    synchronized (synchronizer) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (mOStream == null) {

                                // Looks up the byte-stream service and both characteristics by
                                // fixed UUIDs; if the service is missing the characteristics stay
                                // unset and the failure branch below runs.
                                mByteStreamService = gatt.getService(UUID.fromString("00004200-F366-40B2-AC37-70CCE0AA83B1"));
                                if (mByteStreamService != null) {
                                    mCharByteStreamIn = mByteStreamService.getCharacteristic(UUID.fromString("00004201-F366-40B2-AC37-70CCE0AA83B1"));
                                    mCharByteStreamOut = mByteStreamService.getCharacteristic(UUID.fromString("00004202-F366-40B2-AC37-70CCE0AA83B1"));
                                }

                                if (mCharByteStreamIn != null && mCharByteStreamOut != null) {
                                    // Write without response avoids an acknowledgement round-trip
                                    // per chunk; the output queue still relies on
                                    // onCharacteristicWrite to advance.
                                    mCharByteStreamOut.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    // notify for new rx data/packets
                                    if (mBluetoothGatt.setCharacteristicNotification(mCharByteStreamIn, true)) {
                                        // Enabling notification locally is not enough: the
                                        // descriptor on the peripheral must be written too, and
                                        // its completion in onDescriptorWrite finishes the setup.
                                        BluetoothGattDescriptor descriptor = mCharByteStreamIn.getDescriptor((UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)));
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        mBluetoothGatt.writeDescriptor(descriptor);
                                    } else {
                                        connectFailMessage = "cannot enable notifications!";
                                        mConnectLatch.countDown();
                                    }
                                } else {
                                    connectFailMessage = "cannot get characteristics!";
                                    mConnectLatch.countDown();
                                }
                            }
                        } else {
                            if (mOStream == null) {
                                connectFailMessage = "cannot discover services!";
                                mConnectLatch.countDown();
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Each completed write on the outgoing characteristic lets checkWrite send the
                    // next queued chunk.
                    if (mCharByteStreamOut.getUuid().equals(characteristic.getUuid())) {
                        synchronized (synchronizer) {
                            if (mOStream != null) {
                                mOStream.checkWrite();
                            }
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Only the CCC write on the incoming characteristic ends setup, and only once,
                    // since mOStream is then non-null. On success the output stream is sized from
                    // the current MTU, the latch is released and the configured connection
                    // priority is requested.
                    if (mCharByteStreamIn.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
                        synchronized (synchronizer) {
                            if (mOStream == null) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mIStream = new BleByteInputStream();
                                    Log.d("onDescriptorWrite with mtu: " + mBluetoothMtu);
                                    mOStream = new BleByteOutputStream(mBluetoothMtu);
                                    mConnectLatch.countDown();
                                    mBleConnectionPriorityManager.requestConnectionPriority(mBleConnectionPriority);
                                } else {
                                    connectFailMessage = "cannot write ccc!";
                                    mConnectLatch.countDown();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Each notification payload becomes one queued buffer; notifications arriving
                    // before the input stream exists are dropped.
                    if (mCharByteStreamIn.getUuid().equals(characteristic.getUuid())) {

                        if (mIStream != null) {
                            mIStream.offer(characteristic.getValue());
                        }
                    }
                }
            };

            // The overload taking a transport exists from API 23; forcing TRANSPORT_LE keeps
            // dual-mode devices from being reached over classic Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, gattCallback);
            }
        }
    }

    @Override
    public void start(Transmission.Callbacks callbacks) {
        // The stream getters read under synchronizer because the streams are assigned inside GATT
        // callbacks.
        super.start(new ConnectRunnable() {
            @Override
            public InputStream getInputStream() {
                synchronized (synchronizer) {
                    return mIStream;
                }
            }

            @Override
            public OutputStream getOutputStream() {
                synchronized (synchronizer) {
                    return mOStream;
                }
            }

            // Blocks until the callbacks finish setup or report failure; a failed or interrupted
            // attempt resets the address in mConnectedDevices before throwing, so the device can
            // be tried again.
            @Override
            public void connect() throws IOException {
                connectBle();
                Log.v("connection process started ... waiting until connection has been established ...");
                try {
                    mConnectLatch.await();
                } catch (InterruptedException e) {
                    Log.e("interrupted");
                    synchronized (mConnectedDevices) {
                        mConnectedDevices.put(mDevice.getAddress(), false);
                    }
                    throw new IOException("interrupted");
                }

                synchronized (synchronizer) {
                    if (connectFailMessage != null || mOStream == null) {
                        synchronized (mConnectedDevices) {
                            mConnectedDevices.put(mDevice.getAddress(), false);
                        }
                        Log.e("connect failed due to: " + ((connectFailMessage != null) ? connectFailMessage : "error connecting!"));
                        throw new IOException((connectFailMessage != null) ? connectFailMessage : "error connecting!");
                    }
                }
                Log.v("ready to communicate!");
            }
        }, callbacks);
    }

    /**
     * The queue holds at most 8 chunks, so writers block in put until write-complete callbacks
     * drain it.
     */
    public class BleByteOutputStream extends OutputStream {
        protected BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8);
        boolean closed = false;
        byte[] singleByte = new byte[1];
        private int maxWriteBytes;

        /**
         * With the default MTU of 23 a chunk is 20 bytes; with a granted 512 it is 509.
         */
        public BleByteOutputStream(int mtu) {
            // the ATT header takes 3 bytes of the MTU
            maxWriteBytes = mtu - 3;
        }

        /**
         * Once closed is set, later writes throw; clearing the queue drops chunks not yet sent.
         */
        @Override
        public void close() throws IOException {
            synchronized (synchronizer) {
                closed = true;
            }
            queue.clear();
        }

        /**
         * Sends chunks from the head and removes each only after writeCharacteristic accepts it;
         * when the stack refuses, for example while another write is pending, the head stays
         * queued and the next onCharacteristicWrite retries. Chunks are discarded unsent once
         * mBluetoothGatt is null, and empty buffers are skipped.
         */
        void checkWrite() {
            byte[] buffer = null;

            synchronized (synchronizer) {

                while ((buffer = queue.peek()) != null) {

                    if (buffer.length > 0) {

                        if (mBluetoothGatt == null) {
                            queue.poll();
                            continue;
                        }

                        mCharByteStreamOut.setValue(buffer);

                        if (!mBluetoothGatt.writeCharacteristic(mCharByteStreamOut)) {
                            break;
                        }
                        queue.poll();
                    } else {
                        queue.poll();
                    }
                }
            }
        }

        /**
         * Copies the bytes so the caller may reuse its array, as write(int) does with singleByte.
         * put runs outside synchronizer because it can block on a full queue, and holding the lock
         * there would keep the callback's checkWrite from draining it.
         */
        void doWrite(byte[] bytes, int offset, int length) throws IOException {
            byte[] buffer;

            if (offset == 0 && length == bytes.length) {
                buffer = bytes.clone();
            } else {
                buffer = new byte[length];
                System.arraycopy(bytes, offset, buffer, 0, length);
            }

            synchronized (synchronizer) {
                if (closed) {
                    throw new IOException("closed");
                }
            }

            try {
                queue.put(buffer);
                checkWrite();
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }

        @Override
        public void write(int b) throws IOException {
            singleByte[0] = (byte) b;
            doWrite(singleByte, 0, 1);
        }

        @Override
        public void write(byte[] array, int offset, int length) throws IOException {
            // split into multiple writes of max maxWriteBytes
            while (length > 0) {
                // Example: 1200 bytes with maxWriteBytes 509 go out as 509, 509 and 182.
                int len = (length > maxWriteBytes) ? maxWriteBytes : length;
                doWrite(array, offset, len);
                offset += len;
                length -= len;
            }
        }
    }

    /**
     * An empty array is the end-of-stream sentinel, which is why offer drops empty payloads and
     * close queues one.
     */
    public class BleByteInputStream extends InputStream {
        protected BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        protected ByteBuffer current = null;
        byte[] singleByte = new byte[1];

        void offer(byte[] bytes) {
            if (bytes.length > 0) {
                queue.offer(bytes);
            }
        }

        @Override
        public void close() {
            queue.offer(new byte[0]);
        }

        /**
         * Blocks until length bytes are copied, taking payloads from the queue as needed; current
         * keeps the unread rest for the next call. Reading 5 bytes from payloads of 3 and 4 takes
         * all of the first and 2 of the second, leaving 2 in current. A length of 0 returns 0 at
         * once.
         */
        int doRead(byte[] array, int offset, int length) throws IOException {
            int read = 0;

            while (length > 0) {
                if (current == null) {
                    try {
                        byte[] buffer = queue.take();
                        if (buffer.length == 0) {
                            throw new IOException("closed");
                        }
                        current = ByteBuffer.wrap(buffer);
                    } catch (InterruptedException e) {
                        throw new IOException("interrupted");
                    }
                }

                if (current != null) {
                    int remaining = current.limit() - current.position();

                    if (remaining > 0) {
                        if (remaining > length) {
                            remaining = length;
                        }
                        current.get(array, offset, remaining);
                        offset += remaining;
                        length -= remaining;
                        read += remaining;
                    } else {
                        current = null;
                    }
                }
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            if (doRead(singleByte, 0, 1) == 1) {
                // Masking to 0..255 keeps a byte such as 0xFF from being returned as -1, the
                // end-of-stream value.
                return 255 & singleByte[0];
            }
            return -1;
        }

        @Override
        public int read(byte[] array, int offset, int length) throws IOException {
            return doRead(array, offset, length);
        }
    }
}
