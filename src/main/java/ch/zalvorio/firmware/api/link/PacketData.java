/*
 * Carries an opaque byte payload that is written and read back unchanged as a data-type packet.
 */
package ch.zalvorio.firmware.api.link;

import static ch.zalvorio.firmware.api.link.LinkConstants.PACKETTYPE_DATA;

import java.nio.ByteBuffer;

public class PacketData extends Packet {

    private byte[] payload;

    public PacketData() {
        super(PACKETTYPE_DATA);
        payload = null;
    }

    public PacketData(final String data) {
        // Encodes with the platform default charset.
        this(data.getBytes());
    }

    public PacketData(final byte[] data) {
        super(PACKETTYPE_DATA);
        payload = data;
    }

    @Override
    protected int getPayloadSize() {
        return payload.length;
    }

    @Override
    protected void payloadToBuffer(ByteBuffer dst) {
        dst.put(payload);
    }

    @Override
    protected boolean parseBuffer(final int payloadSize, final ByteBuffer src) {
        // Takes every byte after the header as the payload, so parsing never fails.
        payload = new byte[payloadSize];
        src.get(payload);
        return true;
    }
}
