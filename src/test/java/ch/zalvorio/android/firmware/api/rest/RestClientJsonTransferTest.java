/*
 * Exercises RestClientJsonTransfer over Bluetooth Classic, with the RFCOMM socket shadowed, and
 * over BLE, each against a StandInDevice. Clients are built with a request-timeout supplier, and
 * the shared callbacks record connected and closed events that the tests poll with runUntil. The
 * BLE tests check the request queue: per-URI order, an answer that arrives after a timeout, and
 * requests the link cannot carry, which fail with a status code before start, during a session and
 * after stop.
 */
package ch.zalvorio.android.firmware.api.rest;

import static ch.zalvorio.android.firmware.api.channels.BleByteStreamChannelTest.await;
import static ch.zalvorio.cordova.firmware.api.CordovaHostExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import ch.zalvorio.android.firmware.api.link.BleByteStreamTransmission;
import ch.zalvorio.android.firmware.api.link.BluetoothClassicTransmission;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBluetoothSerialTransmissionConfig;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.promise.DefaultCatchCallback;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.standin.ShadowRfcommBluetoothDevice;
import ch.zalvorio.standin.StandInDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * RestClientJsonTransfer over both transports, and the rules of its request queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommBluetoothDevice.class)
public class RestClientJsonTransferTest {

    /**
     * The well-known Bluetooth Serial Port Profile UUID, used for the classic socket.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records connect and close in order, e.g. a full session leaves connected then closed STOP.
     */
    private final RestClient.Callbacks callbacks = new RestClient.DelegatingCallbacks(null) {
        @Override
        public void onConnected(RestClient client) {
            events.add("connected");
        }

        @Override
        public void onClosed(RestClient client, StopReason reason) {
            events.add("closed " + reason);
        }
    };

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static BluetoothDevice remote(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * A Bluetooth Classic client with a 5000 ms request timeout; the caller starts it.
     */
    private RestClientJsonTransfer classic(String address) {
        return new RestClientJsonTransfer(new BluetoothClassicTransmission(remote(address),
                new ZalvorioBluetoothSerialTransmissionConfig(), SERIAL_PORT, new ZalvorioDevicePacketFactory()), () -> 5000);
    }

    /**
     * Puts the device in range, starts a BLE client with the given request timeout and returns
     * once connected is recorded. Because events is shared, a second call in one test would return
     * at once.
     */
    private RestClientJsonTransfer connectedOverBle(StandInDevice device, int requestTimeout) throws Exception {
        RestClientJsonTransfer client = new RestClientJsonTransfer(new BleByteStreamTransmission(RuntimeEnvironment.getApplication(),
                remote(device.inRange().address), BleConnectionPriorityManager.ConnectionPriority.BALANCED,
                new ZalvorioBleByteStreamTransmissionConfig(), new ZalvorioDevicePacketFactory()), () -> requestTimeout);
        client.start(callbacks);
        assertTrue(runUntil(() -> events.contains("connected"), 5000));
        return client;
    }

    /**
     * Returns the RestRequestError the promise rejects with, waiting up to 5 s; a one-element
     * array carries it out of the callback.
     */
    private static RestRequestError failure(Promise<?, RestRequestError, ?> promise) throws Exception {
        final RestRequestError[] error = new RestRequestError[1];
        promise.then(null, new DefaultCatchCallback<RestRequestError>() {
            @Override
            public void capture(RestRequestError reason) {
                error[0] = reason;
            }
        });
        assertTrue(runUntil(() -> error[0] != null, 5000));
        return error[0];
    }

    @Test
    public void restOverBluetoothClassic() throws Exception {
        StandInDevice device = new StandInDevice("C0:FF:EE:00:20:01", "boiler").inRange();
        RestClientJsonTransfer client = classic(device.address);
        client.start(callbacks);
        assertTrue(runUntil(() -> events.contains("connected"), 5000));
        // The update stores the body under /mode, and the read returns it unchanged.
        assertEquals(RestRequest.StatusCode.OK, await(client.update("/mode", "{\"mode\":\"eco\"}")));
        assertEquals("{\"mode\":\"eco\"}", await(client.read_string("/mode")));
        client.stop();
        // stop closes the client with reason STOP, giving exactly two events.
        assertTrue(runUntil(() -> events.size() == 2, 5000));
        assertEquals(List.of("connected", "closed STOP"), events);
    }

    @Test
    public void aRefusedSocketEndsInConnectFail() throws Exception {
        // No StandInDevice has this address, so the socket is refused and the only event is a
        // close with CONNECT_FAIL, with no connected before it.
        classic("C0:FF:EE:00:20:02").start(callbacks);
        assertTrue(runUntil(() -> !events.isEmpty(), 5000));
        assertEquals(List.of("closed CONNECT_FAIL"), events);
    }

    @Test
    public void requestsForOneUriRunOneAtATimeInOrder() throws Exception {
        RestClientJsonTransfer client = connectedOverBle(new StandInDevice("C0:FF:EE:00:21:01", "pump"), 5000);
        // All four requests are queued at once. The read of /level returns l 2, so both updates
        // ran before it in the order given; /none comes back NOTFOUND.
        Promise<RestRequest.StatusCode, RestRequestError, Void> first = client.update("/level", "{\"l\":1}");
        Promise<RestRequest.StatusCode, RestRequestError, Void> second = client.update("/level", "{\"l\":2}");
        Promise<String, RestRequestError, Void> read = client.read_string("/level");
        Promise<String, RestRequestError, Void> other = client.read_string("/none");
        assertEquals("{\"l\":2}", await(read));
        assertEquals(RestRequest.StatusCode.OK, first.value());
        assertEquals(RestRequest.StatusCode.OK, second.value());
        assertEquals(RestRequest.StatusCode.NOTFOUND, failure(other).statusCode);
    }

    @Test
    public void anAnswerAfterTheTimeoutFinishesNoRequestNotYetSent() throws Exception {
        RestClientJsonTransfer client = connectedOverBle(new StandInDevice("C0:FF:EE:00:21:02", "pump") {
            // Each answer first stores the running count under the URI, so a body tells which
            // request it answers: the first request gets n 1 after a 1500 ms delay, the next one n
            // 2.
            private int asked = 0;

            @Override
            protected synchronized String[] answer(int method, String uri, String body) {
                put(uri, "{\"n\":" + (++asked) + "}");
                if (asked == 1) {
                    try {
                        Thread.sleep(1500); // the device is slow to answer the first request
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.answer(method, uri, body);
            }
        }, 200);
        // With a 200 ms request timeout, the first read fails with GATEWAYTO long before its
        // answer comes.
        assertEquals(RestRequest.StatusCode.GATEWAYTO, failure(client.read_string("/n")).statusCode);
        Promise<String, RestRequestError, Void> next = client.read_string("/n");
        Thread.sleep(2500); // the late answer comes in before the next request is sent
        // The late n 1 answer must not complete the second read, which gets n 2 from its own
        // request.
        assertEquals("{\"n\":2}", await(next));
    }

    @Test
    public void requestsTheLinkCannotCarryFailAndTheQueueGoesOn() throws Exception {
        RestClientJsonTransfer idle = new RestClientJsonTransfer(new BleByteStreamTransmission(RuntimeEnvironment.getApplication(),
                remote("C0:FF:EE:00:22:01"), BleConnectionPriorityManager.ConnectionPriority.BALANCED,
                new ZalvorioBleByteStreamTransmissionConfig(), new ZalvorioDevicePacketFactory()), () -> 5000);
        // This client was never started, so the request fails with BADGATE.
        assertEquals("not started", RestRequest.StatusCode.BADGATE, failure(idle.read_string("/level")).statusCode);

        RestClientJsonTransfer client = connectedOverBle(new StandInDevice("C0:FF:EE:00:22:02", "pump").put("/level", "{}"), 5000);
        final RestRequest.StatusCode[] patched = new RestRequest.StatusCode[1];
        // A PatchRequest handed to pass records its final status in onFinish. It ends UNAVAILABLE,
        // and the following read still returns {}, so the patch was not applied and the queue
        // moved on to the read.
        client.pass(new PatchRequest("/level", "{\"l\":3}") {
            @Override
            protected void onFinish() {
                patched[0] = getStatusCode();
            }
        });
        assertEquals("{}", await(client.read_string("/level")));
        assertEquals(RestRequest.StatusCode.UNAVAILABLE, patched[0]);
        client.stop();
        assertTrue(runUntil(() -> events.contains("closed STOP"), 5000));
        // After stop and its close event, requests fail with BADGATE again.
        assertEquals("after close", RestRequest.StatusCode.BADGATE, failure(client.read_string("/level")).statusCode);
    }
}
