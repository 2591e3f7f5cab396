/*
 * Declares the client contract: start with callbacks, stop, and the typed promise-returning CRUD
 * calls, each rejected with a RestRequestError. Callbacks carry device log lines, change
 * notifications on a URI, connection and close events.
 */
package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.Promise;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Defines the API of the REST client.
 */
public interface RestClient {


    /**
     * Supplies the request timeout; its unit is not fixed by this interface.
     */
    interface Config {
        int requestTimeout();
    }


    interface Callbacks {

        void onDeviceLog(RestClient client, String level, Date dateTime, String datetimeStr, String message);

        void onChangeNotification(RestClient client, String uri);

        void onConnected(RestClient client);

        void onClosed(RestClient client, StopReason reason);

        /**
         * The reason handed to onClosed: a broken link, a failed connect, or a deliberate stop.
         */
        enum StopReason {
            BROKEN,
            CONNECT_FAIL,
            STOP
        }
    }


    /**
     * Forwards each event to a wrapped Callbacks, doing nothing when that delegate is null; a
     * subclass can override single events and call super to keep forwarding the rest.
     */
    class DelegatingCallbacks implements Callbacks {

        private final Callbacks delegate;


        public DelegatingCallbacks(Callbacks callbacks) {
            delegate = callbacks;
        }


        @Override
        public void onDeviceLog(RestClient client, String level, Date dateTime, String datetimeStr, String message) {
            if (delegate != null) {
                delegate.onDeviceLog(client, level, dateTime, datetimeStr, message);
            }
        }


        @Override
        public void onChangeNotification(RestClient client, String uri) {
            if (delegate != null) {
                delegate.onChangeNotification(client, uri);
            }
        }


        @Override
        public void onConnected(RestClient client) {
            if (delegate != null) {
                delegate.onConnected(client);
            }
        }


        @Override
        public void onClosed(RestClient client, StopReason reason) {
            if (delegate != null) {
                delegate.onClosed(client, reason);
            }
        }
    }

    void start(Callbacks callbacks);


    void stop();


    void setCallbacks(Callbacks callbacks);


    /**
     * Takes an already built RestRequest; RestRequest's setQueued and ensureProcessing suggest the
     * client marks it queued or finished.
     */
    void pass(RestRequest request);


    // ===================
    // REST client methods
    // ===================
    Promise<String, RestRequestError, Void> read_string(String path);


    Promise<JsonObject, RestRequestError, Void> read(String path);


    Promise<JsonArray, RestRequestError, Void> read_array(String path);


    <T> Promise<T, RestRequestError, Void> read(String path, Type responseType);


    Promise<JsonObject, RestRequestError, Void> create(String path);


    Promise<JsonObject, RestRequestError, Void> create(String path, JsonObject value);


    Promise<JsonObject, RestRequestError, Void> create(String path, JsonArray value);


    <T> Promise<JsonObject, RestRequestError, Void> create(String path, T value);


    <T, R> Promise<R, RestRequestError, Void> create(String path, T value, Type valueType, Type responseType);


    <T> Promise<JsonObject, RestRequestError, Void> create(String path, T value, Type valueType);


    /**
     * Unlike the JSON overloads, a create with a raw string body resolves to a String rather than
     * a JsonObject.
     */
    Promise<String, RestRequestError, Void> create(String path, String value);


    /**
     * Updates resolve only to the final StatusCode, matching finish, which drops the response for
     * any method other than READ and CREATE.
     */
    Promise<RestRequest.StatusCode, RestRequestError, Void> update(String path, JsonObject value);


    Promise<RestRequest.StatusCode, RestRequestError, Void> update(String path, JsonArray value);


    <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update(String path, T value);


    <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update(String path, T value, Type valueType);


    Promise<RestRequest.StatusCode, RestRequestError, Void> update(String path, String value);


    Promise<RestRequest.StatusCode, RestRequestError, Void> delete(String path);
}
