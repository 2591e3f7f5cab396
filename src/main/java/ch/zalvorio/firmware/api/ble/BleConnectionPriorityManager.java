/*
 * Contract for requesting one of three BLE connection priorities, returning a boolean result.
 */
package ch.zalvorio.firmware.api.ble;

public interface BleConnectionPriorityManager {
    enum ConnectionPriority {HIGH, BALANCED, LOW}
    public boolean requestConnectionPriority(ConnectionPriority priority);
}
