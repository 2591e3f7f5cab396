package ch.zalvorio.firmware.api.link;

public class LinkConstants {

    public final static int PACKETTYPE_INVALID = 0;

    // Standard packet formats
    public final static int PACKETTYPE_STANDARD = 0x01;

    // Boot loader protocol and data
    public final static int PACKETTYPE_BL_REQUEST = 0x10;
    public final static int PACKETTYPE_BL_DATA    = 0x11;

    // Safe packet formats
    public final static int PACKETTYPE_SAFE = 0x20;
    public final static int PACKETTYPE_DATA = 0x25;

    // User packet formats
    public final static int PACKETTYPE_KEY_VALUE     = 0x31;
    public final static int PACKETTYPE_JSON_TRANSFER = 0x32;

    // Debug packet formats
    public final static int PACKETTYPE_LOG = 0x50;

}
