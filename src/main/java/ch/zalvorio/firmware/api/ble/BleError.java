/*
 * Wraps one of five BLE failure codes, each carrying a fixed readable message, and prints a code
 * as its name followed by that message.
 */
package ch.zalvorio.firmware.api.ble;

public class BleError {
    public enum ErrorCode {
        NO_BLE("No BLE Adapter"),
        BLE_OFF("BLE Off"),
        NO_COARSE_LOCATION_PERM("Need access to COARSE_LOCATION"),
        ALREADY_STARTED("Already Started"),
        INTERNAL_ERROR("Internal Error");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public final ErrorCode code;

    public BleError() {
        this(null);
    }

    public BleError(ErrorCode code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // For BLE_OFF this gives "BLE_OFF: BLE Off".
        return String.format("%s: %s",code.name(),code.getMessage());
    }
}
