package ch.zalvorio.firmware.api.link;

/**
 * Checksums of the link frames: CRC-7 (polynomial 0x09, initial value 0) over the frame head and
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over the payload.
 */
public class Crc {

    public static byte CRC7Calc(byte[] data, int len) {
        return CRC7Calc(data, 0, len);
    }

    public static byte CRC7Calc(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (((crc & 0x80) != 0) ? (crc << 1) ^ (0x09 << 1) : crc << 1) & 0xFF;
            }
        }
        return (byte) ((crc >> 1) & 0x7F);
    }

    public static int CRC16Calc(byte[] data, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
