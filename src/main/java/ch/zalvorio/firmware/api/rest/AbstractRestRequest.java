/*
 * Tracks one REST request's lifecycle: immutable method, URI and optional body set at
 * construction, then a queued flag and a single terminal finish that fixes status, message and
 * response. finish normalises its inputs, logs failures and then calls the subclass hook onFinish.
 * The result getters throw IllegalStateException until finish has run. ensureProcessing lets
 * callers force a terminal state on a request that was never queued.
 */
package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;

import com.google.gson.JsonParseException;

import java.security.InvalidParameterException;

/**
 * Implementation of some common {@link RestRequest} functions.
 */
 public abstract class AbstractRestRequest implements RestRequest {

    /**
     * Status, message and response stay null until finish assigns them together with finished.
     */
    private StatusCode statusCode = null;
    private String statusMessage = null;
    private String response = null;
    private boolean finished = false;
    private boolean queued = false;
    private final String uri;
    private final String value;
    private final Method method;

    
    public AbstractRestRequest(Method method, String uri) {
        this(method, uri, null);
    }
        
    public AbstractRestRequest(Method method, String uri, String value) {
        this.uri = uri;
        this.value = value;
        this.method = method;
        // A READ carries no body, so supplying a value fails fast; toString(true) is safe here
        // because all three final fields are already assigned.
        if ((method == Method.READ) && (value != null)) {
            throw new InvalidParameterException("READ with value is not allowed! " + toString(true));
        }
    }

    
    @Override
    public String getUri() {
        return uri;
    }

    
    @Override
    public String getValue() {
        return value;
    }
    
    
    @Override
    public Method getMethod() {
        return method;
    }
    
    
    @Override
    public void setQueued() {
        queued = true;
    }
    
    
    @Override
    public boolean isQueuedOrFinished() {
        return queued || finished;
    }
    
    
    @Override
    public void throwIfNotQueuedOrFinished() {
        if (!isQueuedOrFinished()) {
            throw new IllegalStateException("Request is not queued or finished!");
        }
    }
    
    
    @Override
    public void ensureProcessing() {
        // A request that was never queued would otherwise never complete; it is finished as INTERR
        // with message "500 Not queued or finished!".
        if (!isQueuedOrFinished()) {
            Log.e("Request is not queued or finished! " + toString(true));
            finish(StatusCode.INTERR, "Not queued or finished!");
        }
    }

    
    @Override
    public boolean isFinished() {
        return finished;
    }
    
    
    @Override
    public void finish(StatusCode statusCode, String statusMessage) {
        finish(statusCode, statusMessage, null);
    }
    
    
    @Override
    public void finish(StatusCode statusCode, String statusMessage, String response) {
        // finish may run only once per request; a second call throws instead of overwriting the
        // result.
        if (finished) {
            throw new IllegalStateException("Request has already been finished! " + toString(true));
        }
        if (statusCode == null) {
            statusCode = StatusCode.INTERR;
        }
        // Only a successful READ or CREATE keeps a response, and a null one downgrades the result
        // to INTERR; every other outcome, even an OK UPDATE or DELETE, drops the response to null.
        if (statusCode.isOk() && (method == Method.READ || method == Method.CREATE)) {
            if (response == null) {
                statusCode = StatusCode.INTERR;
            }
        } else {
            response = null;
        }
        // With no message the code's standard text is used, for example "404 Not Found"; otherwise
        // the numeric code is prefixed, so NOTFOUND with "no such key" gives "404 no such key".
        String message = (statusMessage == null) ?
                statusCode.getMessage() :
                Integer.valueOf(statusCode.getCode()).toString() + " " + statusMessage;
        if (!statusCode.isOk()) {
            Log.d(String.format("Request %s %s failed: %s", method, uri, message));
        }
        this.statusCode = statusCode;
        this.statusMessage = message;
        this.response = response;
        finished = true;
        // onFinish runs last, so the subclass sees the final status, message, response and
        // finished flag.
        onFinish();
    }
    
    
    protected abstract void onFinish();
    
    
    @Override
    public StatusCode getStatusCode() {
        if (!isFinished()) {
            throw new IllegalStateException("Request is not finished!");
        }
        return statusCode;
    }
    
    
    @Override
    public String getStatusMessage() {
        if (!isFinished()) {
            throw new IllegalStateException("Request is not finished!");
        }
        return statusMessage;
    }
    
    
    @Override
    public RestRequestError createRequestError() {
        if (!isFinished()) {
            throw new IllegalStateException("Request is not finished!");
        }
        return new RestRequestError(statusCode, statusMessage, uri, method);
    }

    
    @Override
    public String getResponse() {
        if (!isFinished()) {
            throw new IllegalStateException("Request is not finished!");
        }
        return response;
    }
    
    
    @Override
    public JsonObject getResponseJsonObject() throws JsonParseException {
        // Shares getResponse's finished precondition; after a failure or a non-READ/CREATE method
        // the response is null.
        return new JsonObject(getResponse());
    }
    
    
    @Override
    public JsonArray getResponseJsonArray() throws JsonParseException {
        return new JsonArray(getResponse());
    }
    
    
    @Override
    public String toString() {
        return toString(false);
    }
    
    
    @Override
    public String toString(boolean withValue) {
        if (!withValue) {
            return method.name() + " '" + getUri() + "'";
        }
        return method.name() + " '" + getUri() + "' " + getValue();
    }
}
