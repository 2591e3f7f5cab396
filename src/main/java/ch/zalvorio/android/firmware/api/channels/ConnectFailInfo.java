/*
 * Immutable value describing why a connect attempt failed, as a Reason plus a readable message;
 * toString gives for example "[UNAVAILABLE_OFF]: Bluetooth is Off".
 */
package ch.zalvorio.android.firmware.api.channels;

public class ConnectFailInfo {

    public enum Reason {
        INVALID_ARGUMENT, UNAVAILABLE_OFF, UNAVAILABLE_MISSING, OUT_OF_RANGE, CONNECTION_FAILED
    }

    public final Reason reason;
    public final String reasonMessage;

    public ConnectFailInfo() {
        this(null, null);
    }

    public ConnectFailInfo(Reason reason, String reasonMessage) {
        this.reason = reason;
        this.reasonMessage = reasonMessage;
    }

    @Override
    public String toString() {
        return String.format("[%s]: %s", reason, reasonMessage);
    }
}
