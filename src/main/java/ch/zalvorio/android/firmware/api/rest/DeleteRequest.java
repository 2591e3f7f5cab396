/*
 * Abstract request bound to the DELETE method that carries only a path and no body.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class DeleteRequest extends AbstractRestRequest {
    public DeleteRequest(final String restPath) {
        super(RestRequest.Method.DELETE, restPath);
    }
}
