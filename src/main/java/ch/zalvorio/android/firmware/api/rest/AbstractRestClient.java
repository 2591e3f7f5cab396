/*
 * Base REST client in which four string-level operations (read_string, update, create and delete)
 * each wrap a request object in a Deferred, hand it to pass, and settle the Deferred from the
 * request's onFinish. The typed read, update and create overloads turn their arguments into JSON
 * text, using toString or the shared Gson instance. They call one of those operations and parse
 * the returned text in a then transform. A listener stored by start or setCallbacks receives
 * device events through the protected callOn helpers, which do nothing while no listener is set.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.ThenTransform;
import ch.zalvorio.util.GsonSingleton;

import java.lang.reflect.Type;
import java.util.Date;

public abstract class AbstractRestClient implements RestClient {

    /**
     * Null until start or setCallbacks is called; every callOn helper checks it, so events that
     * arrive earlier are dropped.
     */
    private Callbacks callbacks = null;

    protected final Config config;

    public AbstractRestClient(Config config) {
        this.config = config;
    }

    @Override
    public void start(final Callbacks callbacks_) {
        // Only records the listener, exactly as setCallbacks does.
        this.callbacks = callbacks_;
    }

    @Override
    public void setCallbacks(final Callbacks callbacks_) {
        this.callbacks = callbacks_;
    }

    protected void callOnDeviceLog(final String level, final Date dateTime, final String datetimeStr, final String message) {
        if (callbacks == null) {
            return;
        }
        callbacks.onDeviceLog(this, level, dateTime, datetimeStr, message);
    }

    protected void callOnChangeNotification(final String restPath) {
        if (callbacks == null) {
            return;
        }
        callbacks.onChangeNotification(this, restPath);
    }

    protected void callOnConnected() {
        if (callbacks == null) {
            return;
        }
        callbacks.onConnected(this);
    }

    /**
     * Reports termination through the listener's onClosed, passing on the given stop reason.
     */
    protected void callOnTerminated(final Callbacks.StopReason stopReason) {
        if (callbacks == null) {
            return;
        }
        callbacks.onClosed(this, stopReason);
    }

    @Override
    public final Promise<JsonArray, RestRequestError, Void> read_array(final String restPath) {
        // The transform runs only on resolved text; a rejection keeps the RestRequestError from
        // read_string.
        return read_string(restPath).then(new ThenTransform<String, JsonArray>() {
            @Override
            public JsonArray then(final String content) {
                return new JsonArray(content);
            }
        });
    }

    @Override
    public final Promise<JsonObject, RestRequestError, Void> read(final String restPath) {
        return read_string(restPath).then(new ThenTransform<String, JsonObject>() {
            @Override
            public JsonObject then(final String content) {
                return new JsonObject(content);
            }
        });
    }

    @Override
    public final <T> Promise<T, RestRequestError, Void> read(final String restPath, final Type type) {
        return read_string(restPath).then(new ThenTransform<String, T>() {
            @Override
            public T then(final String content) {
                return GsonSingleton.gsonInstance.fromJson(content, type);
            }
        });
    }

    @Override
    public final Promise<RestRequest.StatusCode, RestRequestError, Void> update(final String restPath, final JsonObject request) {
        // The JsonObject and JsonArray overloads send their toString text, while the generic
        // overloads serialize through Gson.
        return update(restPath, request.toString());
    }

    @Override
    public final Promise<RestRequest.StatusCode, RestRequestError, Void> update(final String restPath, final JsonArray request) {
        return update(restPath, request.toString());
    }

    @Override
    public final <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update(final String restPath, final T request) {
        return update(restPath, GsonSingleton.gsonInstance.toJson(request));
    }

    /**
     * requestType lets Gson serialize generic values whose type parameters are erased, such as a
     * list of records.
     */
    @Override
    public final <T> Promise<RestRequest.StatusCode, RestRequestError, Void> update(final String restPath, final T request, final Type requestType) {
        return update(restPath, GsonSingleton.gsonInstance.toJson(request, requestType));
    }

    @Override
    public Promise<JsonObject, RestRequestError, Void> create(final String restPath) {
        // The cast selects the String overload; a bare null would be ambiguous among the
        // JsonObject, JsonArray, String and generic create overloads. The request therefore goes
        // out with a null body.
        return create(restPath, (String) null).then(new ThenTransform<String, JsonObject>() {
            @Override
            public JsonObject then(final String content) {
                return new JsonObject(content);
            }
        });
    }

    @Override
    public final Promise<JsonObject, RestRequestError, Void> create(final String restPath, final JsonObject request) {
        return create(restPath, request.toString()).then(new ThenTransform<String, JsonObject>() {
            @Override
            public JsonObject then(final String content) {
                return new JsonObject(content);
            }
        });
    }

    @Override
    public final Promise<JsonObject, RestRequestError, Void> create(final String restPath, final JsonArray request) {
        return create(restPath, request.toString()).then(new ThenTransform<String, JsonObject>() {
            @Override
            public JsonObject then(final String content) {
                return new JsonObject(content);
            }
        });
    }

    @Override
    public final <T> Promise<JsonObject, RestRequestError, Void> create(final String restPath, final T request) {
        return create(restPath, GsonSingleton.gsonInstance.toJson(request)).then(new ThenTransform<String, JsonObject>() {
            @Override
            public JsonObject then(final String content) {
                return new JsonObject(content);
            }
        });
    }

    @Override
    public final <T> Promise<JsonObject, RestRequestError, Void> create(final String restPath, final T request, final Type requestType) {
        return create(restPath, GsonSingleton.gsonInstance.toJson(request, requestType)).then(new ThenTransform<String, JsonObject>() {
            @Override
            public JsonObject then(final String content) {
                return new JsonObject(content);
            }
        });
    }

    /**
     * Typed on both sides: the request is serialized with requestType and the response text is
     * parsed with responseType.
     */
    @Override
    public final <T, R> Promise<R, RestRequestError, Void> create(final String restPath, final T request, final Type requestType, final Type responseType) {
        return create(restPath, GsonSingleton.gsonInstance.toJson(request, requestType)).then(new ThenTransform<String, R>() {
            @Override
            public R then(final String content) {
                return GsonSingleton.gsonInstance.fromJson(content, responseType);
            }
        });
    }

    @Override
    public Promise<String, RestRequestError, Void> read_string(final String restPath) {
        // Each call gets its own Deferred, which is returned at once as the Promise and settled
        // later from onFinish.
        final Deferred<String, RestRequestError, Void> deferred = new AndroidPromise<>(null);

        pass(new ReadRequest(restPath) {
            @Override
            protected void onFinish() {
                // Only an exact OK resolves; any other status rejects with the error built by
                // createRequestError.
                if (getStatusCode() == RestRequest.StatusCode.OK) {
                    deferred.resolve(getResponse());
                } else {
                    deferred.reject(createRequestError());
                }
            }
        });

        return deferred;
    }

    @Override
    public Promise<RestRequest.StatusCode, RestRequestError, Void> update(final String restPath, final String request_body) {
        final Deferred<RestRequest.StatusCode, RestRequestError, Void> deferred = new AndroidPromise<>(null);

        pass(new UpdateRequest(restPath, request_body) {
            @Override
            protected void onFinish() {
                // Unlike read, create and delete, update accepts any status that isOk reports as
                // success, and resolves with that status itself.
                if (getStatusCode().isOk()) {
                    deferred.resolve(getStatusCode());
                } else {
                    deferred.reject(createRequestError());
                }
            }
        });

        return deferred;
    }

    @Override
    public Promise<String, RestRequestError, Void> create(final String restPath, final String request_body) {
        final Deferred<String, RestRequestError, Void> deferred = new AndroidPromise<>(null);

        pass(new CreateRequest(restPath, request_body) {
            @Override
            protected void onFinish() {
                // Like read, create needs an exact OK and resolves with the response body text.
                if (getStatusCode() == RestRequest.StatusCode.OK) {
                    deferred.resolve(getResponse());
                } else {
                    deferred.reject(createRequestError());
                }
            }
        });

        return deferred;
    }

    @Override
    public Promise<RestRequest.StatusCode, RestRequestError, Void> delete(final String restPath) {
        final Deferred<RestRequest.StatusCode, RestRequestError, Void> deferred = new AndroidPromise<>(null);

        pass(new DeleteRequest(restPath) {
            @Override
            protected void onFinish() {
                // Resolves with the status code, which on this path is always OK.
                if (getStatusCode() == RestRequest.StatusCode.OK) {
                    deferred.resolve(getStatusCode());
                } else {
                    deferred.reject(createRequestError());
                }
            }
        });

        return deferred;
    }
}
