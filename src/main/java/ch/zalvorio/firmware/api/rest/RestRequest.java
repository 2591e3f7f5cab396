/*
 * Defines one request: its method, target URI and optional body, the StatusCode set it can end
 * with, and the queue and finish calls that move it to a terminal state before results can be
 * read.
 */
package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;

import com.google.gson.JsonParseException;

/**
 * A single REST client request.
 */
public interface RestRequest {

    enum Method {
        CREATE,
        READ,
        UPDATE,
        PATCH,
        DELETE
    }


    /**
     * Defines the status codes of this REST client. Each status code also
     * defines an appropriate HTTP status code which is represented by the
     * <code>code</code> member.
     *
     */
    enum StatusCode {
        /**
         * Each constant pairs an HTTP code with its default message text, used when finish gets no
         * message of its own.
         */
        OK(200, "200 OK"),
        BADREQ(400, "400 Bad Request"),
        UNAUTH(401, "401 Unauthorized"),
        FORBIDDEN(403, "403 Forbidden"),
        NOTFOUND(404, "404 Not Found"),
        INTERR(500, "500 Internal Server Error"),
        NOTIMPL(501, "501 Not Implemented"),
        BADGATE(502, "502 Bad Gateway"),
        UNAVAILABLE(503, "503 Service Unavailable"),
        GATEWAYTO(504, "504 Gateway Timeout");

        private final int code;
        private final String message;


        StatusCode(int code, String message) {
            this.code = code;
            this.message = message;
        }


        public int getCode() {
            return code;
        }


        public String getMessage() {
            return message;
        }


        /**
         * Only OK counts as success; every other constant, 4xx or 5xx, is a failure.
         */
        public boolean isOk() {
            return this == OK;
        }
    }


    String getUri();


    String getValue();


    Method getMethod();


    void setQueued();


    boolean isQueuedOrFinished();


    void throwIfNotQueuedOrFinished();


    void ensureProcessing();


    boolean isFinished();


    void finish(StatusCode statusCode, String statusMessage);


    /**
     * The three-argument form lets a READ or CREATE attach its response body.
     */
    void finish(StatusCode statusCode, String statusMessage, String response);


    StatusCode getStatusCode();


    String getStatusMessage();


    RestRequestError createRequestError();


    String getResponse();


    JsonObject getResponseJsonObject();


    JsonArray getResponseJsonArray() throws JsonParseException;


    String toString(boolean full);
}
