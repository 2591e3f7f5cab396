/*
 * Immutable snapshot of a finished request's outcome, used as the rejection value of RestClient
 * promises.
 */
package ch.zalvorio.firmware.api.rest;

/**
 * Contains <code>Method</code> and <code>StatusCode</code> of a failed request.
 */
public class RestRequestError {

    public final RestRequest.StatusCode statusCode;
    public final String statusMessage;
    public final String uri;
    public final RestRequest.Method method;


    /**
     * All fields become null, so toString yields "null null -> null".
     */
    public RestRequestError() {
        this(null, null, null, null);
    }


    public RestRequestError(RestRequest.StatusCode statusCode, String statusMessage, String uri, RestRequest.Method method) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.uri = uri;
        this.method = method;
    }


    @Override
    public String toString() {
        // Yields for example "READ /x -> 404 Not Found".
        return String.format("%s %s -> %s", method, uri, statusMessage);
    }

}
