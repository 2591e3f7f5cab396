/*
 * Checks the byte layout of StreamTransmission.Frame and the Crc helpers it uses: CRC7 over the
 * head, CRC16 over the payload, the length limits a head must meet, and the ack and nack frames.
 */
package ch.zalvorio.android.firmware.api.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.android.firmware.api.link.StreamTransmission.Frame;
import ch.zalvorio.firmware.api.link.Crc;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FrameTest {

    @Test
    public void crcsGiveTheirCheckValues() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // These are check values for the customary input 123456789. The offset overload is given
        // two leading bytes and reads 9 bytes from index 2, so it must give the same 0x75.
        assertEquals(0x75, Crc.CRC7Calc(check, check.length));
        assertEquals(0x75, Crc.CRC7Calc(("xx" + "123456789").getBytes(StandardCharsets.US_ASCII), 2, 9));
        assertEquals(0x29B1, Crc.CRC16Calc(check, 0, check.length));
    }

    @Test
    public void dataFrameCarriesItsPayloadUnderCheckedHeadAndCrc() {
        byte[] payload = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Frame frame = new Frame(42, payload, 230);
        // A 10-byte payload makes a 16-byte frame: byte 1 holds the total length, the payload
        // fills bytes 4 to 13, and the CRC16 follows low byte first in bytes 14 and 15.
        assertEquals(16, frame.data.length);
        assertEquals(16, frame.data[1]);
        assertEquals(42, frame.getSeqNum());
        assertEquals(Frame.TYPE_DATA, frame.getType());
        assertTrue(frame.isValidDataFrame(230));
        assertArrayEquals(payload, frame.getPayload());
        int crc = Crc.CRC16Calc(payload, 0, payload.length);
        assertEquals((byte) crc, frame.data[14]);
        assertEquals((byte) (crc >> 8), frame.data[15]);

        // Byte 6 is payload byte 2, outside the CRC7, so only the CRC16 catches the flip.
        frame.data[6] ^= 0x40;
        assertTrue("the head is still valid", frame.isHeadValid(230));
        assertFalse("a payload bit flip breaks the CRC16", frame.isValidDataFrame(230));

        Frame corruptHead = new Frame(42, payload, 230);
        corruptHead.data[2] = 43;
        assertFalse("the CRC7 covers the sequence number", corruptHead.isHeadValid(230));
    }

    @Test
    public void headLengthMustFitBetweenEmptyAndMaxPayload() {
        assertTrue(new Frame(1, new byte[0], 9).isHeadValid(9));
        assertTrue(new Frame(1, new byte[9], 9).isHeadValid(9));
        // A 9-byte payload makes a 15-byte frame, over the 8 + 6 = 14 allowed.
        assertFalse("longer than max_payload + 6", new Frame(1, new byte[9], 9).isHeadValid(8));
        // Declares a length of 5, one under the 6 bytes of an empty frame, so the head is refused
        // even though its CRC7 is correct.
        byte[] tooShort = {Frame.HEAD_DATA, 5, 1, 0};
        tooShort[3] = Crc.CRC7Calc(tooShort, 3);
        assertFalse(Frame.checkHead(tooShort, 0, false, 9));
        Frame oversized = new Frame(1, new byte[20], 9);
        assertEquals("the payload is cut to max_payload", 9, oversized.getSize());
    }

    @Test
    public void ackFramesCarryTheirKind() {
        Frame ack = new Frame(7, true);
        Frame nack = new Frame(7, false);
        assertTrue(ack.isHeadValid(230) && ack.isAck() && !ack.isNack());
        assertTrue(nack.isHeadValid(230) && nack.isNack() && !nack.isNackOverload());
        assertEquals(0, ack.getSize());
        assertEquals(7, nack.getSeqNum());
    }
}
