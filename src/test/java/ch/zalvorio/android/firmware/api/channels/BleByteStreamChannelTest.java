package ch.zalvorio.android.firmware.api.channels;

import static ch.zalvorio.cordova.firmware.api.CordovaHostExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.cordova.firmware.api.CordovaHostExample;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.standin.StandInDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The RestClient an app gets from BleByteStreamChannel.connect, with its typed calls.
 */
@RunWith(RobolectricTestRunner.class)
public class BleByteStreamChannelTest {

    /** A resource as an app maps it with Gson. */
    static class Timer {
        /**
         * Field names match the keys stored under /timers/1, so Gson fills at with 7 and name with
         * morning.
         */
        int at;
        String name;
    }

    public static <T> T await(Promise<T, ?, ?> promise) throws InterruptedException {
        // Fails the test if the promise has not settled within the runUntil limit of 5000, or
        // settled other than fulfilled, so later lines can use the value directly.
        assertTrue("settles", runUntil(promise::isSettled, 5000));
        assertEquals(Promise.State.FULFILLED, promise.state());
        return promise.value();
    }

    @Test
    public void restClientReadsAndWritesTypedResources() throws Exception {
        CordovaHostExample.startPlugin();
        StandInDevice device = new StandInDevice("C0:FF:EE:00:10:01", "pump").inRange()
                .put("/timers/1", "{\"at\":7,\"name\":\"morning\"}")
                .put("/log", "[{\"n\":1},{\"n\":2}]");
        RestClient client = await(BleByteStreamChannel.connect(RuntimeEnvironment.getApplication(), device.address,
                new ZalvorioBleByteStreamTransmissionConfig(), new RestClient.DelegatingCallbacks(null)));

        assertEquals("morning", await(client.read("/timers/1")).getString("name"));
        JsonArray log = await(client.read_array("/log"));
        assertEquals(2, log.get(1).getInt("n"));
        Timer timer = await(client.<Timer>read("/timers/1", Timer.class));
        assertEquals(7, timer.at);

        JsonObject created = await(client.create("/timers", new JsonObject().put("at", 9)));
        // create answers with the new resource's uri; the device holds the JSON exactly as sent.
        assertEquals("{\"at\":9}", device.get(created.getString("uri")));
        timer.at = 8;
        JsonObject createdFromObject = await(client.create("/timers", timer));
        // Mapping the Timer sends both fields, so the stored text carries name as well as the
        // changed at.
        assertEquals("{\"at\":8,\"name\":\"morning\"}", device.get(createdFromObject.getString("uri")));

        assertEquals(RestRequest.StatusCode.OK, await(client.update("/timers/1", new JsonObject().put("at", 6))));
        // An update stores the sent object as the whole resource: name is gone, leaving only at.
        assertEquals("{\"at\":6}", device.get("/timers/1"));
        timer.name = "noon";
        await(client.update("/timers/1", timer));
        assertEquals("noon", await(client.read("/timers/1")).getString("name"));
        assertEquals(RestRequest.StatusCode.OK, await(client.delete("/timers/1")));
        client.stop();
    }

    @Test
    public void connectOverloadsPassOnTheirClientAndConfig() throws Exception {
        CordovaHostExample.startPlugin();
        StandInDevice device = new StandInDevice("C0:FF:EE:00:10:02", "pump").inRange().put("/a", "{}");
        final List<Integer> timeouts = new ArrayList<>();
        RestClient client = await(BleByteStreamChannel.connect(RuntimeEnvironment.getApplication(), device.address,
                new ZalvorioBleByteStreamTransmissionConfig(), "client:pjt", new RestClient.Config() {
                    @Override
                    public int requestTimeout() {
                        // Recording each call shows the client actually asks this config for its
                        // request timeout.
                        timeouts.add(600);
                        return 600;
                    }
                }, new RestClient.DelegatingCallbacks(null)));
        await(client.read("/a"));
        assertFalse("the given config times the request", timeouts.isEmpty());
        client.stop();

        Promise<RestClient, ?, ?> other = BleByteStreamChannel.connect(RuntimeEnvironment.getApplication(), device.address,
                new ZalvorioBleByteStreamTransmissionConfig(), "client:other", new RestClient.DelegatingCallbacks(null));
        assertTrue(runUntil(other::isSettled, 5000));
        // runUntil already showed it settled, so not fulfilled means the connect with this other
        // client name failed.
        assertNotEquals("an unsupported client is refused", Promise.State.FULFILLED, other.state());
    }
}
