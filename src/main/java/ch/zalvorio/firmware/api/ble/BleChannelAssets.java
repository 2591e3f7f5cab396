/*
 * Bundles a REST client with a connection-priority manager in two final fields so both travel
 * together.
 */
package ch.zalvorio.firmware.api.ble;

import ch.zalvorio.firmware.api.rest.RestClient;

public class BleChannelAssets {
    public final RestClient client;
    public final BleConnectionPriorityManager priorityManager;

    public BleChannelAssets(RestClient client, BleConnectionPriorityManager priorityManager) {
        this.client = client;
        this.priorityManager = priorityManager;
    }
}
