/*
 * STAND-IN for the company's embedded device (the controller at the other end of the Bluetooth
 * link); not its firmware. Robolectric's Bluetooth shadows are the radio. It offers the BLE
 * byte-stream service, speaks the link protocol of StreamTransmission (frames, CRCs, ACKs), answers
 * PacketJsonTransfer requests from a resource store of its own and sends a PacketLog line for each.
 * It advertises its name and services to BLE scans and serves RFCOMM sockets too. It holds a
 * firmware image and serves the /fw update resources that FirmwareUpdate documents; GET /fw answers
 * the identity stored at /fw.
 */
package ch.zalvorio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;
import ch.zalvorio.firmware.api.link.Crc;
import ch.zalvorio.firmware.api.link.LinkCommands;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInDevice {

    public static final UUID SERVICE = UUID.fromString("00004200-F366-40B2-AC37-70CCE0AA83B1");
    static final UUID IN = UUID.fromString("00004201-F366-40B2-AC37-70CCE0AA83B1");
    static final UUID OUT = UUID.fromString("00004202-F366-40B2-AC37-70CCE0AA83B1");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final byte HEAD_DATA = 0x5A, HEAD_DATA_NOACK = 0x55, HEAD_ACK = (byte) 0xA5;
    private static final byte ACK = (byte) 0xDA, NACK = (byte) 0x93, NACK_OL = 0x26;
    private static final int MAX_PAYLOAD = 230, SEQ_HISTORY = 8;

    /** The radio's thread: every callback and every answer comes later from here, as on Android. */
    static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in radio");
        t.setDaemon(true);
        return t;
    });

    /** Where the device's bytes go while a link is up. */
    interface Link {
        void transmit(byte[] bytes);
    }

    public final String address;
    public final String name;
    private final Map<String, String> resources = new TreeMap<>();
    private UUID[] advertised = {SERVICE};
    private int created = 0;

    // link state, touched on the radio thread only
    private Link link;
    private byte[] received = new byte[0];
    private final Deque<Integer> seen = new ArrayDeque<>();
    private final Map<Integer, byte[]> unacknowledged = new HashMap<>();
    private int sequence = 0;

    public StandInDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** The services the device advertises, the byte-stream service unless set here. */
    public StandInDevice advertising(UUID... services) {
        advertised = services;
        return this;
    }

    /** Stores a resource as the device would hold it. */
    public synchronized StandInDevice put(String uri, String json) {
        resources.put(uri, json);
        return this;
    }

    /** What the device now holds at uri, or null. */
    public synchronized String get(String uri) {
        return resources.get(uri);
    }

    private static BluetoothDevice remote(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Devices in range by address, for RFCOMM sockets. */
    private static final Map<String, StandInDevice> IN_RANGE = new ConcurrentHashMap<>();

    /** Puts the device in range: a GATT connection or an RFCOMM socket to its address reaches it. */
    public StandInDevice inRange() {
        IN_RANGE.put(address, this);
        shadowOf(remote(address)).setName(name);
        shadowOf(remote(address)).setGattConnectionInterceptor(this::connectGatt);
        advertise();
        return this;
    }

    /** Offers scans an advertisement built as the device sends it: flags, its services and its name. */
    private void advertise() {
        ByteBuffer ad = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06});
        ad.put((byte) (1 + 16 * advertised.length)).put((byte) 0x07);
        for (UUID uuid : advertised) {
            ad.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ad.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position()));
        final ScanResult result = new ScanResult(remote(address), record, -60, SystemClock.elapsedRealtimeNanos());
        // every 100 ms on the main thread, to each scan running then, as the app sees a device
        final Handler air = new Handler(Looper.getMainLooper());
        air.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                air.postDelayed(this, 100);
            }
        });
    }

    /** No device answers at address: a connection attempt fails as Android reports it. */
    public static void noDeviceAt(String address) {
        shadowOf(remote(address)).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            RADIO.execute(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        });
    }

    private void connectGatt(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(IN,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        in.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(OUT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(in);
        // Robolectric calls the callbacks inside the app's GATT calls; Android calls them later.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                RADIO.execute(() -> {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        link = null;
                    }
                    app.onConnectionStateChange(g, status, newState);
                });
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                RADIO.execute(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                RADIO.execute(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                RADIO.execute(() -> app.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] chunk = characteristic.getValue().clone();
                RADIO.execute(() -> {
                    receive(chunk);
                    app.onCharacteristicWrite(g, characteristic, status);
                });
            }
        });
        RADIO.execute(() -> {
            connected(bytes -> {
                in.setValue(bytes);
                app.onCharacteristicChanged(gatt, in);
            });
            shadow.notifyConnection(address);
        });
    }

    /**
     * Hands an RFCOMM socket to the device at address; with none in range the socket refuses to
     * connect. A thread of the connection carries the bytes both ways while the socket is open and
     * ends when it closes, so that the app's blocked read fails as on Android.
     */
    static void rfcommSocket(String address, BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        StandInDevice device = IN_RANGE.get(address);
        if (device == null) {
            // Robolectric's socket throws the connect exception once it is closed
            shadow.setConnectException(new IOException("no device answers at " + address));
            try {
                socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
        Thread connection = new Thread(() -> {
            try {
                while (!socket.isConnected()) {
                    Thread.sleep(5);
                }
                RADIO.execute(() -> device.connected(outgoing::add));
                byte[] buffer = new byte[1024];
                while (socket.isConnected()) {
                    for (byte[] bytes; (bytes = outgoing.poll()) != null; ) {
                        shadow.getInputStreamFeeder().write(bytes);
                    }
                    int available = shadow.getOutputStreamSink().available();
                    if (available > 0) {
                        byte[] chunk = Arrays.copyOf(buffer, shadow.getOutputStreamSink().read(buffer, 0, Math.min(available, buffer.length)));
                        RADIO.execute(() -> device.receive(chunk));
                    } else {
                        Thread.sleep(5);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
            RADIO.execute(() -> device.link = null);
        }, "stand-in rfcomm " + address);
        connection.setDaemon(true);
        connection.start();
    }

    /** A new link starts with a fresh link state. */
    void connected(Link newLink) {
        link = newLink;
        received = new byte[0];
        seen.clear();
        unacknowledged.clear();
    }

    // ===== link protocol =====

    private static boolean isHead(byte[] b, int i) {
        if (b[i + 3] != Crc.CRC7Calc(b, i, 3)) {
            return false;
        }
        switch (b[i]) {
            case HEAD_DATA:
            case HEAD_DATA_NOACK:
                return (b[i + 1] & 0xFF) >= 6;
            case HEAD_ACK:
                return b[i + 1] == ACK || b[i + 1] == NACK || b[i + 1] == NACK_OL;
            default:
                return false;
        }
    }

    /** Reads frames from the bytes the app wrote; bytes that start no valid head are skipped. */
    void receive(byte[] bytes) {
        byte[] b = Arrays.copyOf(received, received.length + bytes.length);
        System.arraycopy(bytes, 0, b, received.length, bytes.length);
        int pos = 0;
        while (pos + 4 <= b.length) {
            if (!isHead(b, pos)) {
                pos++;
            } else if (b[pos] == HEAD_ACK) {
                byte[] frame = unacknowledged.remove(b[pos + 2] & 0xFF);
                if (frame != null && b[pos + 1] != ACK) {
                    sendFrame(b[pos + 2] & 0xFF, frame);
                }
                pos += 4;
            } else {
                int length = b[pos + 1] & 0xFF;
                if (pos + length > b.length) {
                    break;
                }
                dataFrame(Arrays.copyOfRange(b, pos, pos + length));
                pos += length;
            }
        }
        received = Arrays.copyOfRange(b, pos, b.length);
    }

    private void dataFrame(byte[] frame) {
        int seq = frame[2] & 0xFF;
        int length = frame.length;
        int crc = (frame[length - 2] & 0xFF) | ((frame[length - 1] & 0xFF) << 8);
        boolean valid = crc == Crc.CRC16Calc(frame, 4, length - 6);
        if (frame[0] == HEAD_DATA) {
            transmit(ackFrame(seq, valid));
        }
        if (!valid || seen.contains(seq)) {
            return;
        }
        seen.add(seq);
        if (seen.size() > SEQ_HISTORY) {
            seen.poll();
        }
        Packet packet = new ZalvorioDevicePacketFactory().fromBuffer(Arrays.copyOfRange(frame, 4, length - 2));
        if (packet instanceof PacketJsonTransfer) {
            request((PacketJsonTransfer) packet);
        }
    }

    private static byte[] ackFrame(int seq, boolean ack) {
        byte[] frame = {HEAD_ACK, ack ? ACK : NACK, (byte) seq, 0};
        frame[3] = Crc.CRC7Calc(frame, 3);
        return frame;
    }

    private void transmit(byte[] bytes) {
        if (link != null) {
            link.transmit(bytes);
        }
    }

    /** Sends a packet in one data frame; the app acknowledges it, a NACK sends it again. */
    void send(Packet packet) {
        int size = packet.getSize();
        byte[] frame = new byte[size + 6];
        sequence = (sequence + 1) & 0xFF;
        frame[0] = HEAD_DATA;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) sequence;
        frame[3] = Crc.CRC7Calc(frame, 3);
        packet.toBuffer(frame, 4);
        int crc = Crc.CRC16Calc(frame, 4, size);
        frame[size + 4] = (byte) crc;
        frame[size + 5] = (byte) (crc >> 8);
        sendFrame(sequence, frame);
    }

    private void sendFrame(int seq, byte[] frame) {
        unacknowledged.put(seq, frame);
        transmit(frame);
    }

    // ===== resources =====

    /** An answer or update packet of the device. */
    static class Answer extends PacketJsonTransfer {
        Answer(int method, String uri, String body) {
            super(0, method, uri, body);
        }
    }

    /** Answers a request from the resource store and logs what it did. */
    void request(PacketJsonTransfer request) {
        String uri = request.getUri();
        String[] answer = answer(request.getMethod(), uri, request.getBody());
        int code = Integer.parseInt(answer[0]);
        Answer packet = new Answer(code, uri, answer[1]);
        if (packet.getSize() > MAX_PAYLOAD) {
            packet = new Answer(LinkCommands.LINK_PJT_AN_INTERR, uri, "{}");
        }
        send(new PacketLog(PacketLog.LEVEL_MESSAGE, request.getMethodAsString() + " " + uri + ": " + packet.getMethodAsString()));
        send(packet);
        if (request.getMethod() == LinkCommands.LINK_PJT_RQ_PUT && code == LinkCommands.LINK_PJT_AN_OK && !uri.startsWith("/fw/")) {
            send(new Answer(LinkCommands.LINK_PJT_UPDATE, uri, "{}"));
        }
    }

    /** The answer code and body for a request. */
    protected synchronized String[] answer(int method, String uri, String body) {
        if (uri.startsWith("/fw/")) {
            return firmwareUpdate(method, uri, body);
        }
        String stored = resources.get(uri);
        switch (method) {
            case LinkCommands.LINK_PJT_RQ_GET:
                return stored == null ? notFound() : answer(LinkCommands.LINK_PJT_AN_OK, stored);
            case LinkCommands.LINK_PJT_RQ_POST:
                String child = uri + "/" + (++created);
                resources.put(child, body);
                return answer(LinkCommands.LINK_PJT_AN_CREATED, "{\"uri\":\"" + child + "\"}");
            case LinkCommands.LINK_PJT_RQ_PUT:
                resources.put(uri, body);
                return answer(LinkCommands.LINK_PJT_AN_OK, "{}");
            case LinkCommands.LINK_PJT_RQ_DELETE:
                return resources.remove(uri) == null ? notFound() : answer(LinkCommands.LINK_PJT_AN_OK, "{}");
            default:
                return answer(LinkCommands.LINK_PJT_AN_BADREQ, "{}");
        }
    }

    // ===== firmware update (/fw documented in FirmwareUpdate) =====

    /** A chunk's {"d": Base64} request stays within one frame. */
    static final int MAX_CHUNK_SIZE = 120;
    private byte[] firmware = new byte[0];
    private byte[] written;
    private String updateState = "idle";
    private int erasePolls;

    /** The firmware image the device runs. */
    public synchronized byte[] firmware() {
        return firmware.clone();
    }

    public synchronized StandInDevice firmware(byte[] image) {
        firmware = image.clone();
        return this;
    }

    private String[] firmwareUpdate(int method, String uri, String body) {
        String[] parts = uri.split("/");
        if (method == LinkCommands.LINK_PJT_RQ_GET && uri.equals("/fw/control")) {
            if (updateState.equals("erasing") && erasePolls-- <= 0) {
                updateState = "erased";
            }
            return answer(LinkCommands.LINK_PJT_AN_OK, "{\"state\":\"" + updateState + "\",\"max_chunk_size\":" + MAX_CHUNK_SIZE + "}");
        }
        if (method != LinkCommands.LINK_PJT_RQ_PUT) {
            return answer(LinkCommands.LINK_PJT_AN_BADREQ, "{}");
        }
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
        if (uri.equals("/fw/control")) {
            String state = json.get("state").getAsString();
            if (state.equals("erasing")) {
                updateState = "erasing";
                erasePolls = 2;
                written = new byte[0];
            } else if (state.equals("flash") && updateState.equals("erased")) {
                firmware = written;
                updateState = "idle";
            } else {
                return answer(LinkCommands.LINK_PJT_AN_FORBIDDEN, "{}");
            }
            return answer(LinkCommands.LINK_PJT_AN_OK, "{}");
        }
        if (parts.length != 4 || !updateState.equals("erased")) {
            return answer(LinkCommands.LINK_PJT_AN_BADREQ, "{}");
        }
        byte[] chunk = java.util.Base64.getDecoder().decode(json.get("d").getAsString());
        int pos = Integer.parseInt(parts[2]);
        if (chunk.length != Integer.parseInt(parts[3])) {
            return answer(LinkCommands.LINK_PJT_AN_BADREQ, "{}");
        }
        written = Arrays.copyOf(written, Math.max(written.length, pos + chunk.length));
        System.arraycopy(chunk, 0, written, pos, chunk.length);
        return answer(LinkCommands.LINK_PJT_AN_OK, "{}");
    }

    static String[] answer(int code, String body) {
        return new String[]{Integer.toString(code), body};
    }

    static String[] notFound() {
        return answer(LinkCommands.LINK_PJT_AN_NOTFOUND, "{}");
    }
}
