/*
 * Serializes packets into a byte array sized by getSize, parses it back with
 * ZalvorioDevicePacketFactory, and checks that the fields survive. The factory must also return
 * null for an unknown type, a mismatched length or a too-short buffer.
 */
package ch.zalvorio.firmware.api.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;

import org.junit.Test;

public class PacketTest {

    private static Packet roundTrip(Packet packet) {
        byte[] data = new byte[packet.getSize()];
        packet.toBuffer(data, 0);
        return new ZalvorioDevicePacketFactory().fromBuffer(data);
    }

    @Test
    public void jsonTransferSurvivesARoundTrip() {
        PacketJsonTransfer parsed = (PacketJsonTransfer) roundTrip(
                PacketJsonTransfer.newPutInstance(513, "/settings/näme", "{\"v\":\"ü\"}"));
        assertEquals(LinkCommands.LINK_PJT_RQ_PUT, parsed.getMethod());
        assertEquals("/settings/näme", parsed.getUri());
        assertEquals("{\"v\":\"ü\"}", parsed.getBody());
        assertEquals("DELETE", ((PacketJsonTransfer) roundTrip(PacketJsonTransfer.newDeleteInstance(1, "/x"))).getMethodAsString());
    }

    @Test
    public void logSurvivesARoundTripToTheSecond() {
        // 1700000000000 ms is a whole number of seconds, so the time can come back exactly even if
        // the packet keeps only seconds.
        PacketLog parsed = (PacketLog) roundTrip(new PacketLog(PacketLog.LEVEL_WARNING, "low battery", 1700000000000L));
        assertEquals("WARNING", parsed.getLevelString());
        assertEquals("low battery", parsed.getMessage());
        assertEquals(1700000000000L, parsed.getTime().getTime());
    }

    @Test
    public void factoryRefusesUnknownTypesAndBadLengths() {
        byte[] data = new byte[PacketJsonTransfer.newGetInstance(1, "/a").getSize()];
        PacketJsonTransfer.newGetInstance(1, "/a").toBuffer(data, 0);
        // Overwrites the type byte; the next check restores it with PACKETTYPE_JSON_TRANSFER.
        data[2] = 0x7F;
        assertNull("unknown type", new ZalvorioDevicePacketFactory().fromBuffer(data));
        data[2] = LinkConstants.PACKETTYPE_JSON_TRANSFER;
        // Raising the first byte makes the length disagree with the buffer, so parsing is refused.
        data[0]++;
        assertNull("length does not match", new ZalvorioDevicePacketFactory().fromBuffer(data));
        // A two-byte buffer is too short to parse and gives null.
        assertTrue(new ZalvorioDevicePacketFactory().fromBuffer(new byte[2]) == null);
    }
}
