/*
 * Carries a log entry (level, timestamp split into seconds and milliseconds, and UTF-8 text) as a
 * log-type packet and prints it as UTC HH:mm:ss.SSS, level and message. On the wire the payload is
 * a level byte, four spare zero bytes, 32-bit seconds, one byte holding milliseconds scaled to
 * 1/256 of a second, then the zero-terminated text.
 */
package ch.zalvorio.firmware.api.link;

import static ch.zalvorio.firmware.api.link.LinkConstants.PACKETTYPE_LOG;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PacketLog extends Packet {

    /**
     * Shared formatter set to UTC so times print without a local offset.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    static {
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final int LEVEL_FATAL   = 0;
    public static final int LEVEL_ERROR   = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_MESSAGE = 16;
    public static final int LEVEL_DEBUG   = 18;
    public static final int LEVEL_VERBOSE = 17;
    public static final int LEVEL_TIME    = 32;

    private int level;
    private long  time;
    private int ms;
    private String message;

    public String getLevelString() {
        switch (level) {
            case LEVEL_FATAL: return "FATAL";
            case LEVEL_ERROR: return "ERROR";
            case LEVEL_TIME: return "TIME";
            case LEVEL_WARNING: return "WARNING";
            case LEVEL_MESSAGE: return "MESSAGE";
            case LEVEL_DEBUG: return "DEBUG";
            case LEVEL_VERBOSE: return "VERBOSE";
            default: return "INVALID";
        }
    }

    public PacketLog() {
        super(PACKETTYPE_LOG);
        level = 0;
        time = 0;
        ms = 0;
        message = null;
    }

    public PacketLog(int level, String message) {
        this(level, message, System.currentTimeMillis());
    }

    public PacketLog(int level, String message, long time) {
        super(PACKETTYPE_LOG);
        this.level = level;
        this.message = message;
        // Splits epoch milliseconds: 1234567 gives time 1234 and ms 567, and getTime joins them
        // back.
        this.time = time / 1000;
        this.ms = (int)((time) % 1000);
    }

    public Date getTime() {
        return new Date(time*1000 + ms);
    }

    public String getTimeString() {
        Date d = getTime();
        return SDF.format(d);
    }

    public String getMessage() {
        // A null message, as left by the no-arg constructor, reads as empty here, while toString
        // prints it as null.
        return message != null ? message : "" ;
    }

    @Override
    public String toString() {
        Date d = getTime();
        return SDF.format(d) + " " + getLevelString() + ": " + message;
    }

    // Packet implementations below

    @Override
    protected int getPayloadSize() {
        // uint8_t type;
        // uint32_t spare;
        // uint32_t sec;
        // uint8_t ms;
        // char[] msg;
        return  1 +
                4 +
                4 +
                1 +
                message.getBytes(Charset.forName("UTF-8")).length + 1;
    }

    @Override
    protected void payloadToBuffer(ByteBuffer dst) {
        // uint8_t type;
        // uint32_t spare;
        // uint32_t sec;
        // uint8_t ms;
        // char[] msg;
        dst.put((byte)level);
        dst.putInt(0);
        // Only the low 32 bits of the seconds are sent.
        dst.putInt((int)time);
        // Rescales 0 to 999 ms to 0 to 255: 500 becomes 16384 >> 7 = 128 and 999 becomes 255;
        // parsing maps 128 back to 500 and 255 to 996.
        dst.put((byte)((ms * 128 * 256 / 1000) >> 7));
        dst.put(message.getBytes(Charset.forName("UTF-8")));
        dst.put((byte)0);

    }

    @Override
    protected boolean parseBuffer(final int payloadSize, final ByteBuffer src) {
        if (payloadSize < 11 || src.remaining() < payloadSize) {
            return false;
        }
        // Text length including its terminator, after the 10 fixed bytes; the 11-byte minimum
        // leaves at least the terminator.
        int str_len = payloadSize - 10;
        byte[] txtData = new byte[str_len];

        // uint8_t type;
        // uint32_t spare;
        // uint32_t sec;
        // uint8_t ms;
        // char[] msg;
        this.level = src.get();
        src.getInt(); // spare
        this.time = src.getInt();
        this.ms = (src.get() & 0xFF) * 1000 / 256;
        src.get(txtData);

        // Drops the last byte as the terminator without checking its value.
        this.message = new String(txtData, 0, str_len-1, Charset.forName("UTF-8"));

        return true;
    }
}
