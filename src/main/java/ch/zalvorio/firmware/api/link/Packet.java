/*
 * Frames link packets as a 16-bit little-endian total length, an 8-bit type and a subclass-defined
 * payload. Subclasses report, write and parse their payload; toBuffer and getSize add the 3-byte
 * header, and Factory turns a received array into a fresh subclass instance chosen by type.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Packet {

    protected final int type;

    protected Packet(int type) {
        this.type = type;
    }

    public int getType() { return type; }

    public void toBuffer(final byte[] dst, int offset) {
        int totalLen = getSize();

        // The view is limited to getSize() bytes from offset, so dst needs that much room and a
        // payload writing more than it reported overflows.
        ByteBuffer buf = ByteBuffer.wrap(dst, offset, totalLen).order(ByteOrder.LITTLE_ENDIAN);

        buf.putShort((short)totalLen);
        buf.put((byte)type);

        payloadToBuffer(buf);
    }

    public int getSize() {
        return getPayloadSize() + 3;   // 2: 16LE len.; 1: 8LE type; 3 + payload
    }

    abstract protected int getPayloadSize();

    abstract protected boolean parseBuffer(final int payloadSize, final ByteBuffer src);

    abstract protected void payloadToBuffer(ByteBuffer dst);

    public abstract static class Factory {
        //
        // if parsing fails, return null!!!
        //
        public Packet fromBuffer(final byte[] data) {
            if (data == null || data.length < 3)
                return null;

            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            short len = buf.getShort();
            // The length counts the header, so the array must hold exactly one packet: 13 bytes
            // for a 10-byte payload.
            if (len != data.length)
                return null;

            int type = (int)buf.get() & 0xFF;

            Packet p = obtainNewPacketByType(type);
            if (p == null) {
                return null;
            }

            if (p.parseBuffer(buf.limit() - buf.position(), buf)) {
                return p;
            }

            return null;
        }

        abstract protected Packet obtainNewPacketByType(int type);
    }
}
