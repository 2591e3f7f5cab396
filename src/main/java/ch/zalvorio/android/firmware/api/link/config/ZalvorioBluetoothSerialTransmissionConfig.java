package ch.zalvorio.android.firmware.api.link.config;

import ch.zalvorio.android.firmware.api.link.StreamTransmission;

public class ZalvorioBluetoothSerialTransmissionConfig extends StreamTransmission.Config {
    public ZalvorioBluetoothSerialTransmissionConfig() {
        super();

        // keep maximum input queue length
        MAX_QUEUED_FRAMES = 8;

        // allow up to 512 bytes in receive buffer before dropping frames
        MAX_PENDING_BYTES = 512;

        // allow up to 8 received frames inpending ack before dropping new frames
        MAX_PENDING_FRAMES = 8;      // up to here stop sending NACKs, otherwise disconnect
        MAX_TRANSMIT_RETRIES = 2;

        // default acknowledge timeout
        ACKNOWLEDGE_TIMEOUT = 2000;
        // Acknowledge timeout is 2000 here against 1500 in the BLE byte stream config. All other
        // limits match.
        OVERLOAD_PAUSE_DURATION = 100;

        // allow to hold up to 8 past sequence numbers in history
        // history is used to detect duplicates and give them ack() callbacks
        // without repeating the action
        SEQ_NUM_HISTORY_LENGTH = 8;

        MAX_PAYLOAD = 230;

        SYNC_LENGTH = 245;             // use longer sync messages (255 max) to have a safe
        // The threshold sits 8 below SYNC_LENGTH (245 - 237).
        SYNC_THRESHOLD = 237;          // detection if the correct settings have been found
    }
}
