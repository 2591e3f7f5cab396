package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;

/**
 * The UpdateRequest abstract class implements a {@link RestRequest} of type Update.
 *
 */
abstract public class UpdateRequest extends AbstractRestRequest
{
    /**
     * Constructs a new UpdateRequest object using the uri and value.
     * @param uri an absolute Rest uri including any query parameters
     * @param value the value to update with
     */
    public UpdateRequest(String uri, String value)
    {
        // The method is fixed to UPDATE, so a successful reply body is never passed back to this
        // request.
        super(RestRequest.Method.UPDATE, uri, value);
    }
}
