/*
 * Drives the plugin through execute the way Cordova does, giving each action a JSON argument array
 * and a Results collector. call then waits through CordovaHostExample.runUntil until the collector
 * reports done. Tests connect to StandInDevice objects placed in range and take the handle string
 * from the connect result. That handle goes to subscribe, pass and disconnect, and
 * connected_devices lists open links. Subscribe collectors stay open and gather event objects,
 * which the events helper lists by their "event" field in arrival order.
 * CordovaHostExample.startPlugin replaces the plugin field before each test.
 */
package ch.zalvorio.cordova.firmware.api;

import static ch.zalvorio.cordova.firmware.api.CordovaHostExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import ch.zalvorio.cordova.firmware.api.CordovaHostExample.Results;
import ch.zalvorio.standin.StandInDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the plugin as Cordova calls it, against stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalvorioFirmwareApiPluginTest {

    private ZalvorioFirmwareApiPlugin plugin;

    @Before
    public void startPlugin() {
        plugin = CordovaHostExample.startPlugin();
    }

    /**
     * Returns at once without waiting, for subscriptions whose callback stays open. The assertion
     * requires execute to accept the action, since Cordova reads a false return as an unknown
     * action.
     */
    private Results start(String action, Object... args) throws Exception {
        Results results = new Results(action, plugin.webView, false);
        assertTrue(plugin.execute(action, new JSONArray(args), results));
        return results;
    }

    private Results call(String action, Object... args) throws Exception {
        Results results = start(action, args);
        // Waits up to 5000 ms, and the failure message names the action that never answered.
        assertTrue(action + " gives a result", runUntil(results::done, 5000));
        return results;
    }

    private static boolean ok(Results results) {
        // Looks only at the first result; getStatus gives an int, so it is compared with the
        // enum's ordinal.
        return results.results.get(0).getStatus() == PluginResult.Status.OK.ordinal();
    }

    private String connect(StandInDevice device) throws Exception {
        // Connects with an empty options object; if refused, the last result's JSON becomes the
        // assertion message.
        Results results = call("connect", device.address, new JSONObject());
        assertTrue(results.last().toString(), ok(results));
        return results.last().getString("handle");
    }

    private static List<String> events(Results subscriber) throws Exception {
        List<String> events = new ArrayList<>();
        for (PluginResult result : subscriber.results) {
            // Each subscriber message must be a JSON object with an "event" field, or parsing
            // throws.
            events.add(new JSONObject(result.getMessage()).getString("event"));
        }
        return events;
    }

    private static JSONObject request(String method, String uri, String value) throws Exception {
        // org.json's put with a null value removes the key, so READ and DELETE requests carry no
        // "value" field at all.
        return new JSONObject().put("method", method).put("uri", uri).put("value", value);
    }

    @Test
    public void versionAndEcho() throws Exception {
        assertEquals("1.2.0", call("version").last().getString("version"));
        Results echo = call("echo", "hello");
        assertTrue(ok(echo));
        // The OK message is a JSON-encoded string, so its quotes are stripped before comparing.
        assertEquals("hello", echo.results.get(0).getMessage().replace("\"", ""));
        // Echo also shows its text as a toast, which Robolectric records.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Results empty = call("echo", "");
        // An empty message is refused with an error result whose message is the quoted text below.
        assertFalse(ok(empty));
        assertEquals("\"Empty message!\"", empty.results.get(0).getMessage());
    }

    @Test
    public void connectedDevicesListsTheConnection() throws Exception {
        String handle = connect(new StandInDevice("C0:FF:EE:00:01:01", "pump").inRange());
        JSONArray devices = call("connected_devices").last().getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals(handle, devices.getJSONObject(0).getString("handle"));
        assertEquals("C0:FF:EE:00:01:01", devices.getJSONObject(0).getString("address"));
    }

    @Test
    public void subscriberGetsDeviceLogsAndChanges() throws Exception {
        String handle = connect(new StandInDevice("C0:FF:EE:00:02:01", "pump").inRange());
        Results subscriber = start("subscribe", handle);
        // The request says UPDATE, yet the device log below reports PUT, and it reaches the
        // subscriber before the data_change event.
        call("pass", handle, request("UPDATE", "/settings", "{\"on\":true}"));
        assertTrue(runUntil(() -> subscriber.results.size() >= 2, 2000));
        assertEquals(List.of("device_log", "data_change"), events(subscriber));
        JSONObject log = new JSONObject(subscriber.results.get(0).getMessage()).getJSONObject("data");
        assertEquals("MESSAGE", log.getString("level"));
        assertEquals("PUT /settings: OK", log.getString("message"));
        assertEquals("/settings", new JSONObject(subscriber.results.get(1).getMessage()).getJSONObject("data").getString("uri"));
        // A subscribe on an unknown handle ends at once with a reason instead of staying open.
        assertEquals("handle_not_found", call("subscribe", "no such handle").last().getString("reason"));
    }

    @Test
    public void aSubscribeWhileAnEventIsDeliveredGetsTheEventsAfterIt() throws Exception {
        final String handle = connect(new StandInDevice("C0:FF:EE:00:02:02", "pump").inRange());
        final Results late = new Results("subscribe", plugin.webView, false);
        // This collector subscribes the late one from inside its own delivery, right after its
        // first result, the device_log, arrives.
        Results first = new Results("subscribe", plugin.webView, false) {
            @Override
            public void sendPluginResult(PluginResult result) {
                super.sendPluginResult(result);
                try {
                    // The size check makes the nested subscribe happen exactly once.
                    if (results.size() == 1) {
                        plugin.execute("subscribe", new JSONArray().put(handle), late);
                    }
                } catch (JSONException e) {
                    // sendPluginResult cannot throw a checked exception, so the JSON error is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
        assertTrue(plugin.execute("subscribe", new JSONArray().put(handle), first));
        call("pass", handle, request("UPDATE", "/settings", "{\"on\":true}"));
        assertTrue(runUntil(() -> first.results.size() >= 2 && late.results.size() >= 1, 2000));
        assertEquals(List.of("device_log", "data_change"), events(first));
        // The late subscriber misses the device_log that was being delivered when it joined and
        // gets only the following data_change.
        assertEquals(List.of("data_change"), events(late));
    }

    @Test
    public void passReadsAndWritesTheDeviceResources() throws Exception {
        StandInDevice device = new StandInDevice("C0:FF:EE:00:03:01", "pump").inRange()
                .put("/info", "{\"model\":\"P1\"}");
        String handle = connect(device);
        assertEquals("{\"model\":\"P1\"}", call("pass", handle, request("READ", "/info", null)).last().getString("response"));

        JSONObject updated = call("pass", handle, request("UPDATE", "/info", "{\"model\":\"P2\"}")).last();
        assertEquals(200, updated.getInt("status_code"));
        assertEquals("{\"model\":\"P2\"}", device.get("/info"));

        // CREATE answers with a JSON body naming the uri of the new resource, and that uri is used
        // for the reads and delete below.
        String created = call("pass", handle, request("CREATE", "/timers", "{\"at\":7}")).last().getString("response");
        String uri = new JSONObject(created).getString("uri");
        assertEquals("{\"at\":7}", device.get(uri));
        assertEquals("{\"at\":7}", call("pass", handle, request("READ", uri, null)).last().getString("response"));

        assertEquals(200, call("pass", handle, request("DELETE", uri, null)).last().getInt("status_code"));
        assertNull(device.get(uri));
        // After the delete, a READ fails with request_error, and the device's 404 sits in the data
        // object.
        JSONObject missing = call("pass", handle, request("READ", uri, null)).last();
        assertEquals("request_error", missing.getString("reason"));
        assertEquals(404, missing.getJSONObject("data").getInt("status_code"));

        // PATCH is not among the accepted method names.
        assertEquals("unknown_method", call("pass", handle, request("PATCH", "/info", "{}")).last().getString("reason"));
        assertEquals("handle_not_found", call("pass", "no such handle", request("READ", "/info", null)).last().getString("reason"));
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        String handle = connect(new StandInDevice("C0:FF:EE:00:04:01", "pump").inRange());
        Results subscriber = start("subscribe", handle);
        // Disconnect answers with the handle it closed, and the open subscription then ends with a
        // close event.
        assertEquals(handle, call("disconnect", handle).last().getString("handle"));
        assertTrue(runUntil(subscriber::done, 3000));
        assertEquals(List.of("close"), events(subscriber));
        assertEquals("STOP", subscriber.last().getJSONObject("data").getString("reason"));
        // The handle is gone after disconnect, so a second disconnect fails and the device list is
        // empty.
        assertEquals("handle_not_found", call("disconnect", handle).last().getString("reason"));
        assertEquals(0, call("connected_devices").last().getJSONArray("devices").length());
    }

    @Test
    public void onDestroyDisconnectsEveryClient() throws Exception {
        Results first = start("subscribe", connect(new StandInDevice("C0:FF:EE:00:05:01", "one").inRange()));
        Results second = start("subscribe", connect(new StandInDevice("C0:FF:EE:00:05:02", "two").inRange()));
        // onDestroy closes both links at once, and each subscriber gets a single close event.
        plugin.onDestroy();
        assertTrue(runUntil(() -> first.done() && second.done(), 3000));
        assertEquals(List.of("close"), events(first));
        assertEquals(List.of("close"), events(second));
    }

    @Test
    public void connectRefusals() throws Exception {
        StandInDevice device = new StandInDevice("C0:FF:EE:00:06:01", "pump").inRange();
        String handle = connect(device);
        // A second connect to the same address is refused, but the answer still carries the
        // existing handle.
        JSONObject again = call("connect", device.address, new JSONObject()).last();
        assertEquals("ALREADY_CONNECTED", again.getString("reason"));
        assertEquals(handle, again.getString("handle"));

        // A MAX_PAYLOAD of 300 in transmissionConfig is refused before any connection attempt.
        JSONObject tooLarge = new JSONObject().put("transmissionConfig", new JSONObject().put("MAX_PAYLOAD", 300));
        assertEquals("INVALID_ARGUMENT", call("connect", "C0:FF:EE:00:06:02", tooLarge).last().getString("reason"));

        // With no device at this address, connect ends with OUT_OF_RANGE.
        StandInDevice.noDeviceAt("C0:FF:EE:00:06:03");
        assertEquals("OUT_OF_RANGE", call("connect", "C0:FF:EE:00:06:03", new JSONObject()).last().getString("reason"));

        // Turning the shadowed adapter off comes last, since the adapter stays off for the rest of
        // the test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("UNAVAILABLE_OFF", call("connect", "C0:FF:EE:00:06:04", new JSONObject()).last().getString("reason"));
    }
}
