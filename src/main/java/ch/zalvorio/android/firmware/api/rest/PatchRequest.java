/*
 * Abstract request bound to the PATCH method, carrying a path and a text body to send.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class PatchRequest extends AbstractRestRequest {
    public PatchRequest(final String restPath, final String content) {
        super(RestRequest.Method.PATCH, restPath, content);
    }
}
