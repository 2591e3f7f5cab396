/*
 * Abstract request bound to the CREATE method with a text body; the JsonObject constructor sends
 * the object's toString text.
 */
package ch.zalvorio.android.firmware.api.rest;

import ch.zalvorio.firmware.api.rest.AbstractRestRequest;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.json.JsonObject;

public abstract class CreateRequest extends AbstractRestRequest {
    public CreateRequest(final String restPath, final String content) {
        super(RestRequest.Method.CREATE, restPath, content);
    }

    public CreateRequest(final String restPath, final JsonObject requestBody) {
        this(restPath, requestBody.toString());
    }
}
