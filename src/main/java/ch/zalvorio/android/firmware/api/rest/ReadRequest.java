/*
 * Abstract request bound to the READ method that carries only the path to read.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

public abstract class ReadRequest extends AbstractRestRequest {
    public ReadRequest(final String restPath) {
        super(RestRequest.Method.READ, restPath);
    }
}
