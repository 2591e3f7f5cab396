/*
 * Cordova plugin that routes JavaScript actions to per-device REST clients carried over BLE
 * byte-stream channels. execute dispatches on the action name. connect reserves a random UUID
 * handle, records it in clients and deviceAddressMapping under the plugin's lock, and only then
 * opens the channel. Both entries are removed if the connection fails or when the channel later
 * closes. ClientContext receives the RestClient callbacks, stores the client once it is connected,
 * and forwards connect, log, change and close events to every subscribed callback. pass and
 * disconnect act through that stored client. Each reply is built as a JsonObject and converted to
 * org.json before it is sent.
 */
package ch.zalvorio.cordova.firmware.api;

import android.content.Context;
import android.widget.Toast;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.channels.ConnectFailInfo;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.ble.BleChannelAssets;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.log.LogConfig;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.ThenCallback;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin giving JavaScript access to the firmware REST API over BLE connections.
 */
public class ZalvorioFirmwareApiPlugin extends CordovaPlugin {

    /**
     * Value returned by the "version" action.
     */
    public static final String PLUGIN_VERSION = "1.2.0";
    /**
     * Handle to context. Entries are added and removed together with deviceAddressMapping (address
     * to handle), always inside synchronized on the plugin, so the two maps stay in step.
     */
    private final Map<String, ClientContext> clients = new HashMap<String, ClientContext>();
    private final Map<String, String> deviceAddressMapping = new HashMap<>();
    /**
     * Activity context taken in initialize and handed to BleByteStreamChannel.connect.
     */
    private Context context;
    /**
     * UTC, minute precision. Device log times lose their seconds when formatted, and the instance
     * is shared by every ClientContext.
     */
    public static final DateFormat iso8601;
    static {
        TimeZone timeZoneUtc = TimeZone.getTimeZone("UTC");
        iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        iso8601.setTimeZone(timeZoneUtc);
    }

    /**
     * Converts by serializing to text and reparsing. If the text does not parse, the caller gets
     * an empty object instead of an exception.
     */
    static JSONObject toJSONObject(JsonObject jsonObject) {
        try {
            return new JSONObject(jsonObject.toString());
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Logging is configured from inline properties text. Neither packages nor classes are
        // muted.
        Log.init(new StringReader("" +
                "showLogs = true\n" +
                "logClassSimpleName = true\n" +
                "dateFormat = \n" +
                ""),
                new LogConfig() {
                    @Override
                    public byte getLogLevel() {
                        return 1;
                    }

                    @Override
                    public HashSet<String> getPackagesToMute() {
                        return null;
                    }

                    @Override
                    public HashSet<Class<?>> getClassesToMute() {
                        return null;
                    }
                });

        this.context = cordova.getActivity();
    }

    /**
     * Handles are copied under the lock and each context is looked up again, because the maps can
     * change while looping (onClosed removes entries). A handle already gone yields null and is
     * skipped. Passing null to disconnect means no reply is sent.
     */
    @Override
    public void onDestroy() {
        List<String> handles;
        synchronized (this) {
            handles = new ArrayList<>(clients.keySet());
        }
        for (final String handle : handles) {
            final ClientContext clientContext;
            synchronized (this) {
               clientContext = clients.get(handle);
            }
            if (clientContext != null) {
                clientContext.disconnect(null);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch(action) {
            case "echo":
                return echo(args.getString(0), callbackContext);
            case "version":
                callbackContext.success(toJSONObject(new JsonObject().put("version", PLUGIN_VERSION)));
                return true;
            case "connect":
                return connect(args.getString(0), args.getJSONObject(1), callbackContext);
            case "connected_devices":
                return connectedDevices(callbackContext);
            case "subscribe":
                return subscribe(args.getString(0), callbackContext);
            case "disconnect":
                return disconnect(args.getString(0), callbackContext);
            case "pass":
                return pass(args.getString(0), args.getJSONObject(1), callbackContext);
            default:
                return false;
        }
    }

    /**
     * Shows the text as a long toast and echoes it back. A null or empty message is answered with
     * an error instead.
     */
    private boolean echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
            callbackContext.success(message);
        } else {
            callbackContext.error("Empty message!");
        }
        return true;
    }

    /**
     * The options are parsed before anything is reserved, so a bad config is reported with an
     * empty handle and leaves both maps untouched.
     */
    private boolean connect(final String address, JSONObject options, final CallbackContext callbackContext) {
        final int requestTimeout;
        final ConfigurableTransmissionConfig config;
        try {
            // Falls back to 5000 when the key is absent or not numeric. The value is then passed
            // to the RestClient config below.
            requestTimeout = options.optInt("requestTimeout", 5000);
            if (options.has("transmissionConfig")) {
                config = new ConfigurableTransmissionConfig(options.getJSONObject("transmissionConfig"));
            } else { 
                config = new ConfigurableTransmissionConfig();
            }
        } catch (JSONException ex) {
            // The JSONException message carries the failed validation rule from
            // ConfigurableTransmissionConfig.
            callbackContext.error(toJSONObject(new JsonObject()
                    .put("handle", "")
                    .put("reason", "INVALID_ARGUMENT")
                    .put("reason_message", "Parsing config: " + ex.getMessage())
                    .put("reason_string", "[INVALID_ARGUMENT]: Parsing config: " + ex.getMessage())
                ));
            return true;
        }
        final String handle;
        final ClientContext clientContext;
        // The address check and the handle reservation share one lock, so two concurrent connects
        // to the same address cannot both pass. A connection still in progress already counts as
        // connected, and the error returns its existing handle.
        synchronized (this) {
            if (deviceAddressMapping.containsKey(address)) {
                callbackContext.error(toJSONObject(new JsonObject()
                        .put("handle", deviceAddressMapping.get(address))
                        .put("reason", "ALREADY_CONNECTED")
                        .put("reason_message", "Device is already connected.")
                        .put("reason_string", "[ALREADY_CONNECTED]: Device is already connected.")
                ));
                return true;
            }
            handle = UUID.randomUUID().toString();
            clientContext = new ClientContext(address, handle);
            clients.put(handle, clientContext);
            deviceAddressMapping.put(address, handle);
        }
        // clientContext is registered as the RestClient callback receiver. Its onConnected and
        // onClosed calls update the client and the maps independently of this promise.
        BleByteStreamChannel.connect(
                context,
                address,
                BleConnectionPriorityManager.ConnectionPriority.HIGH,
                config, 
                "client:pjt", 
                new RestClient.Config() {

                    @Override
                    public int requestTimeout() {
                        return requestTimeout;
                    }
                },
                clientContext
        ).then(new ThenCallback<BleChannelAssets>() {
            @Override
            public void then(BleChannelAssets result) {
                // The reply carries only the handle. Events reach JavaScript only through
                // callbacks registered with subscribe.
                callbackContext.success(toJSONObject(new JsonObject()
                                .put("handle", handle)
                ));
            }
        }, new CatchCallback<ConnectFailInfo>() {
            @Override
            public void capture(ConnectFailInfo error) {
                // Releases the handle and address so the same device can be connected again.
                synchronized (ZalvorioFirmwareApiPlugin.this) {
                    clients.remove(handle);
                    deviceAddressMapping.remove(address);
                }
                callbackContext.error(toJSONObject(new JsonObject()
                        .put("handle", handle)
                        .put("reason", error.reason.toString())
                        .put("reason_message", error.reasonMessage)
                        .put("reason_string", error.toString())
                ));
            }

            @Override
            public ConnectFailInfo exception(RuntimeException ex) {
                synchronized (ZalvorioFirmwareApiPlugin.this) {
                    clients.remove(handle);
                    deviceAddressMapping.remove(address);
                }
                callbackContext.error(toJSONObject(new JsonObject()
                        .put("handle", handle)
                        .put("reason", "INTERNAL_ERROR")
                        .put("reason_message", ex.getMessage())
                        .put("reason_string", ex.getMessage())
                ));
                // Rethrown after reporting, so the promise chain still sees the exception.
                throw ex;
            }
        });
        return true;
    }

    /**
     * Lists every registered context, including ones whose connection has not finished.
     */
    private boolean connectedDevices(final CallbackContext callbackContext) {
        final JsonArray devices = new JsonArray();

        synchronized (this) {
            for (ClientContext clientContext : clients.values()) {
                devices.add(new JsonObject()
                        .put("handle", clientContext.handle)
                        .put("address", clientContext.address)
                );
            }
        }

        callbackContext.success(toJSONObject(new JsonObject().put("devices", devices)));
        return true;
    }

    /**
     * An unknown handle gets an error. A known one keeps the callback for repeated event results.
     */
    private boolean subscribe(String handle, final CallbackContext callbackContext) {
        final ClientContext clientContext;
        synchronized (this) {
            clientContext = clients.get(handle);
        }
        if (clientContext != null) {
            clientContext.subscribe(callbackContext);
        } else {
            callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "handle_not_found")));
        }
        return true;
    }

    /**
     * Delegates to the context. The success reply there does not wait for the close event.
     */
    private boolean disconnect(String handle, final CallbackContext callbackContext) {
        final ClientContext clientContext;
        synchronized (this) {
            clientContext = clients.get(handle);
        }
        if (clientContext != null) {
            clientContext.disconnect(callbackContext);
        } else {
            callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "handle_not_found")));
        }
        return true;
    }

    /**
     * Failures are returned with a data object holding status_code and status_message, the same
     * shape as request errors.
     */
    private boolean pass(String handle, JSONObject requestProps, final CallbackContext callbackContext) throws JSONException {
        final ClientContext clientContext;
        synchronized (this) {
            clientContext = clients.get(handle);
        }

        if (clientContext != null) {
            clientContext.pass(requestProps, callbackContext);
        } else {
            callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "handle_not_found").put("data", new JsonObject().put("status_code", 400).put("status_message", "Handle not found"))));
        }
        return true;
    }

    /**
     * The no-argument form keeps the superclass defaults without checks. The JSON form overrides
     * only the keys present, keeping the default for missing ones, and then validates the whole
     * set.
     */
    static class ConfigurableTransmissionConfig extends ZalvorioBleByteStreamTransmissionConfig {
        public ConfigurableTransmissionConfig() {
            super();
        }

        public ConfigurableTransmissionConfig(JSONObject config) throws JSONException {
            MAX_QUEUED_FRAMES = config.optInt("MAX_QUEUED_FRAMES", MAX_QUEUED_FRAMES);
            MAX_PENDING_BYTES = config.optInt("MAX_PENDING_BYTES", MAX_PENDING_BYTES);
            MAX_PENDING_FRAMES = config.optInt("MAX_PENDING_FRAMES", MAX_PENDING_FRAMES);
            MAX_TRANSMIT_RETRIES = config.optInt("MAX_TRANSMIT_RETRIES", MAX_TRANSMIT_RETRIES);
            ACKNOWLEDGE_TIMEOUT = config.optInt("ACKNOWLEDGE_TIMEOUT", ACKNOWLEDGE_TIMEOUT);
            MAX_PAYLOAD = config.optInt("MAX_PAYLOAD", MAX_PAYLOAD);
            SYNC_LENGTH = config.optInt("SYNC_LENGTH", SYNC_LENGTH);
            SYNC_THRESHOLD = config.optInt("SYNC_THRESHOLD", SYNC_THRESHOLD);
            OVERLOAD_PAUSE_DURATION = config.optInt("OVERLOAD_PAUSE_DURATION", OVERLOAD_PAUSE_DURATION);

            // Tied to the pending-frame limit. For example, MAX_PENDING_FRAMES 16 gives a history
            // length of 16.
            SEQ_NUM_HISTORY_LENGTH = MAX_PENDING_FRAMES;

            // A thrown JSONException is caught in connect and reported as INVALID_ARGUMENT.
            if (MAX_QUEUED_FRAMES <= 0) {
                throw new JSONException("MAX_QUEUED_FRAMES must be larger than 0");
            }
            // The accepted range is 257 to 30000 inclusive.
            if (MAX_PENDING_BYTES <= 256 || MAX_PENDING_BYTES > 30000) {
                throw new JSONException("MAX_PENDING_BYTES must be (<= 256) and (> 30000)");
            }
            // The accepted range is 1 to 32 inclusive.
            if (MAX_PENDING_FRAMES <= 0 || MAX_PENDING_FRAMES > 32) {
                throw new JSONException("MAX_PENDING_FRAMES must be (<= 0) and (> 32)");
            }
            if (MAX_TRANSMIT_RETRIES <= 0) {
                throw new JSONException("MAX_TRANSMIT_RETRIES must be larger than 0");
            }
            if (ACKNOWLEDGE_TIMEOUT <= 0) {
                throw new JSONException("ACKNOWLEDGE_TIMEOUT must be larger than 0");
            }
            // The accepted range is 9 to 249 inclusive.
            if (MAX_PAYLOAD <= 8 || MAX_PAYLOAD > 249) {
                throw new JSONException("MAX_PAYLOAD must be (<= 8) and (> 249)");
            }
            // Must lie above MAX_PAYLOAD + 6 and below 256. For example, MAX_PAYLOAD 100 allows
            // 107 to 255.
            if (SYNC_LENGTH <= MAX_PAYLOAD + 6 || SYNC_LENGTH >= 256) {
                throw new JSONException("SYNC_LENGTH must be (<= MAX_PAYLOAD + 6) and (>= 256=");
            }
            // Accepted from SYNC_LENGTH up to 255. With SYNC_LENGTH 107 that means 107 to 255.
            if (SYNC_THRESHOLD < SYNC_LENGTH || SYNC_THRESHOLD >= 256) {
                throw new JSONException("SYNC_THRESHOLD must be (< SYNC_LENGTH) and (>= 256)");
            }
            if (OVERLOAD_PAUSE_DURATION <= 0) {
                throw new JSONException("OVERLOAD_PAUSE_DURATION must be larger than 0");
            }
        }
    }

    /**
     * An inner class so it can lock the plugin instance and edit its maps in onClosed.
     */
    class ClientContext implements RestClient.Callbacks {
        public final String address;
        public final String handle;
        /**
         * Null until onConnected and again after onClosed. It is read and written only under this
         * context's lock.
         */
        private RestClient client;
        /**
         * Copy-on-write, so subscribe can add a callback while another thread is broadcasting.
         * Each loop walks a snapshot and never throws a concurrent-modification error.
         */
        final List<CallbackContext> cordovaCbs = new CopyOnWriteArrayList<>();

        public ClientContext(String address, String handle) {
            this.address = address;
            this.handle = handle;
            this.client = null;
        }

        synchronized RestClient getClient() {
            return client;
        }

        /**
         * A separate PluginResult is built for each callback. When keepCallback is false, as on
         * close, Cordova treats the result as the callback's last one.
         */
        void sendPluginResult(JsonObject data, boolean keepCallback) {
            JSONObject dataJson = toJSONObject(data);
            for (CallbackContext cordovaCb : cordovaCbs) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataJson);
                pluginResult.setKeepCallback(keepCallback);
                cordovaCb.sendPluginResult(pluginResult);
            }
        }

        public void subscribe(final CallbackContext callbackContext) {
            cordovaCbs.add(callbackContext);
        }

        /**
         * Stops the client and answers right away. The close event follows through onClosed. With
         * a null callback nothing is replied, but stop still runs.
         */
        public void disconnect(final CallbackContext callbackContext) {
            RestClient client = getClient();
            if (client != null) {
                client.stop();
                if (callbackContext != null) {
                    callbackContext.success(toJSONObject(new JsonObject().put("handle", handle)));
                }
            } else if (callbackContext != null) {
                callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "no_client")));
            }
        }

        /**
         * A missing method key throws a JSONException up to execute. Each other key a branch
         * needs, uri or value, fails the same way.
         */
        public void pass(JSONObject requestProps, final CallbackContext callbackContext) throws JSONException {
            final RestClient client = getClient();
            if (client != null) {
                String method = requestProps.getString("method");
                // One handler serves every method. A request error reports its own status code and
                // message, while an unexpected exception is reported as 500 and then rethrown.
                CatchCallback<RestRequestError> exceptionHandler = new CatchCallback<RestRequestError>() {

                    @Override
                    public void capture(RestRequestError exception) {
                        callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "request_error").put("data", new JsonObject().put("status_code", exception.statusCode.getCode()).put("status_message", exception.statusMessage))));
                    }

                    @Override
                    public RestRequestError exception(RuntimeException ex) {
                        callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "request_error").put("data", new JsonObject().put("status_code", 500).put("status_message", ex.getMessage()))));
                        throw ex;
                    }
                };
                switch (method) {
                    case "READ": {
                        // Answers with the response body as a string.
                        client.read_string(requestProps.getString("uri")).then(new ThenCallback<String>() {
                            @Override
                            public void then(String response) {
                                callbackContext.success(toJSONObject(new JsonObject().put("handle", handle).put("response", response)));
                            }
                        }, exceptionHandler);
                        break;
                    }
                    case "CREATE": {
                        // uri and value are mandatory
                        client.create(requestProps.getString("uri"), requestProps.getString("value")).then(new ThenCallback<String>() {
                            @Override
                            public void then(String createdUri) {
                                // Answers with the URI the device reports for the created item.
                                callbackContext.success(toJSONObject(new JsonObject().put("handle", handle).put("response", createdUri)));
                            }
                        }, exceptionHandler);
                        break;
                    }
                    // Answers with the status code and message only, not a body.
                    case "UPDATE": {
                        // uri and value are mandatory
                        client.update(requestProps.getString("uri"), requestProps.getString("value")).then(new ThenCallback<RestRequest.StatusCode>() {
                            @Override
                            public void then(RestRequest.StatusCode statusCode) {
                                callbackContext.success(toJSONObject(new JsonObject()
                                        .put("handle", handle)
                                        .put("status_code", statusCode.getCode())
                                        .put("status_message", statusCode.getMessage())));
                            }
                        }, exceptionHandler);
                        break;
                    }
                    case "DELETE": {
                        client.delete(requestProps.getString("uri")).then(new ThenCallback<RestRequest.StatusCode>() {
                            @Override
                            public void then(RestRequest.StatusCode statusCode) {
                                callbackContext.success(toJSONObject(new JsonObject()
                                        .put("handle", handle)
                                        .put("status_code", statusCode.getCode())
                                        .put("status_message", statusCode.getMessage())));
                            }
                        }, exceptionHandler);
                        break;
                    }
                    // An unrecognised method is answered with a 400 and sends nothing to the
                    // device.
                    default:
                        callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "unknown_method").put("data", new JsonObject().put("status_code", 400).put("status_message", "Unknown method"))));
                        break;
                }
            } else {
                // Reached before onConnected or after onClosed.
                callbackContext.error(toJSONObject(new JsonObject().put("handle", handle).put("reason", "no_client").put("data", new JsonObject().put("status_code", 400).put("status_message", "Client is not ready"))));
            }
        }

        /**
         * The client is stored before the connect event is broadcast, so a subscriber that calls
         * pass in response already finds it.
         */
        @Override
        public void onConnected(RestClient client) {
            synchronized (this) {
                this.client = client;
            }
            sendPluginResult(new JsonObject().put("handle", handle).put("event", "connect"), true);
        }

        @Override
        public void onDeviceLog(RestClient restClient, String level, Date dateTime, String datetimeStr, String message) {
            // time is the UTC formatting of the Date. time_str forwards the string supplied
            // alongside it unchanged.
            sendPluginResult(new JsonObject().put("handle", handle).put("event", "device_log").put("data", new JsonObject()
                            .put("level", level)
                            .put("time", iso8601.format(dateTime))
                            .put("time_str", datetimeStr)
                            .put("message", message)
                    ), true
            );
        }

        @Override
        public void onChangeNotification(RestClient restClient, String uri) {
            // Only the changed URI is sent. Subscribers must READ it to get the new value.
            sendPluginResult(new JsonObject().put("handle", handle).put("event", "data_change").put("data", new JsonObject().put("uri", uri)), true);
        }

        /**
         * The plugin lock and this context's lock are taken one after the other, never nested, as
         * everywhere else in the plugin. This order avoids a lock cycle with callers like
         * onDestroy.
         */
        @Override
        public void onClosed(RestClient client, StopReason reason) {
            synchronized (ZalvorioFirmwareApiPlugin.this) {
                clients.remove(handle);
                deviceAddressMapping.remove(address);
            }
            synchronized (this) {
                this.client = null;
            }
            // keepCallback false ends every subscriber's callback, and the reason text is taken
            // from StopReason's toString.
            sendPluginResult(new JsonObject().put("handle", handle).put("event", "close").put("data", new JsonObject().put("reason", reason.toString())), false);
        }
    }
}
