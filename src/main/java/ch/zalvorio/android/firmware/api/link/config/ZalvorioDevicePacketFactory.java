/*
 * Gives the packet factory a fresh packet object for each device packet type id it knows: data,
 * JSON transfer and log.
 */
package ch.zalvorio.android.firmware.api.link.config;

import static ch.zalvorio.firmware.api.link.LinkConstants.*;

import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketData;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;

public class ZalvorioDevicePacketFactory extends Packet.Factory {
    @Override
    protected Packet obtainNewPacketByType(int type) {
        // packet type ids as sent by the device
        switch(type) {
            case PACKETTYPE_DATA:
                return new PacketData();
            case PACKETTYPE_JSON_TRANSFER:
                return new PacketJsonTransfer();
            case PACKETTYPE_LOG:
                return new PacketLog();
            // Unrecognised type ids yield null rather than a packet.
            default:
                return null;
        }
    }
}
