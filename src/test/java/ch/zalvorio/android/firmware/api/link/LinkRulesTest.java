/*
 * Drives StreamTransmission over two piped streams, with the test acting as the device: it writes
 * frames into toApp and reads what the app sends from fromApp. Setup starts the transmission with
 * a connect that does nothing, acknowledges the app's eight empty warm-up frames and waits for
 * STATUS_CONNECTED. Each test then checks one link rule: a duplicate is delivered once, a corrupt
 * frame gets a nack, a nacked frame is sent again, and end of stream breaks the link.
 */
package ch.zalvorio.android.firmware.api.link;

import static ch.zalvorio.cordova.firmware.api.CordovaHostExample.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.android.firmware.api.link.StreamTransmission.Frame;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBluetoothSerialTransmissionConfig;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The link rules of StreamTransmission, with the test as the peer at the end of a byte stream.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    /**
     * toApp feeds the app's input pipe and appOut receives its output; each pipe buffers 4096
     * bytes.
     */
    private final PipedOutputStream toApp = new PipedOutputStream();
    private final PipedOutputStream appOut = new PipedOutputStream();
    private DataInputStream fromApp;
    /**
     * Concurrent lists, since the transmission's callbacks may add to them from another thread
     * while the test reads them.
     */
    private final List<Packet> packets = new CopyOnWriteArrayList<>();
    private final List<String> outcomes = new CopyOnWriteArrayList<>();
    private StreamTransmission transmission;

    @Before
    public void connect() throws Exception {
        final InputStream appIn = new PipedInputStream(toApp, 4096);
        fromApp = new DataInputStream(new PipedInputStream(appOut, 4096));
        // closeStreams is overridden empty so that closing the transmission leaves the pipes as
        // they are.
        transmission = new StreamTransmission(new ZalvorioBluetoothSerialTransmissionConfig(), new ZalvorioDevicePacketFactory()) {
            @Override
            protected void closeStreams() {
            }
        };
        transmission.start(new StreamTransmission.ConnectRunnable() {
            @Override
            public void connect() {
            }

            @Override
            public OutputStream getOutputStream() {
                return appOut;
            }

            @Override
            public InputStream getInputStream() {
                return appIn;
            }
        }, new Transmission.Callbacks() {
            @Override
            public void onStatusChange(int newStatus) {
            }

            @Override
            public void onPacket(Packet packet) {
                packets.add(packet);
            }
        });
        // The app opens with eight empty frames, and each one is acked with its own sequence
        // number before the test waits for STATUS_CONNECTED.
        for (int i = 0; i < 8; i++) {
            Frame warmup = nextFrame();
            assertEquals("warm-up frames are empty", 0, warmup.getSize());
            toApp.write(new Frame(warmup.getSeqNum(), true).data);
        }
        assertTrue(runUntil(() -> transmission.getStatus() == Transmission.STATUS_CONNECTED, 2000));
    }

    /**
     * Reads one whole frame: it waits for HEAD_LENGTH bytes, takes the total length from the head
     * with determineLength, then waits for the rest, so readFully does not block on bytes not yet
     * written.
     */
    private Frame nextFrame() throws Exception {
        assertTrue("the app writes a frame", runUntil(() -> available() >= Frame.HEAD_LENGTH, 3000));
        byte[] head = new byte[Frame.HEAD_LENGTH];
        fromApp.readFully(head);
        int length = Frame.determineLength(head, 0);
        byte[] frame = new byte[length];
        System.arraycopy(head, 0, frame, 0, head.length);
        assertTrue(runUntil(() -> available() >= length - head.length, 3000));
        fromApp.readFully(frame, head.length, length - head.length);
        return new Frame(frame, 0, length);
    }

    /**
     * An IOException, such as one from a broken pipe, counts as zero bytes, so runUntil keeps
     * polling until its timeout.
     */
    private int available() {
        try {
            return fromApp.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void aRepeatedFrameIsAcknowledgedAgainButDeliveredOnce() throws Exception {
        byte[] frame = new Frame(40, new PacketLog(PacketLog.LEVEL_ERROR, "overheated"), 230).data;
        toApp.write(frame);
        // The same frame with sequence 40 is written twice: both copies get an ack carrying 40,
        // but onPacket fires once.
        toApp.write(frame);
        assertTrue(nextFrame().isAck());
        Frame second = nextFrame();
        assertTrue(second.isAck());
        assertEquals(40, second.getSeqNum());
        assertEquals(1, packets.size());
        assertEquals("overheated", ((PacketLog) packets.get(0)).getMessage());
    }

    @Test
    public void aCorruptFrameIsRefusedWithANack() throws Exception {
        byte[] frame = new Frame(41, new PacketLog(PacketLog.LEVEL_ERROR, "overheated"), 230).data;
        // Byte 8 lies in the payload, so the head stays valid and only the CRC16 fails; the answer
        // is a nack carrying the frame's own sequence number 41, and nothing is delivered.
        frame[8] ^= 1;
        toApp.write(frame);
        Frame answer = nextFrame();
        assertTrue(answer.isNack());
        assertEquals(41, answer.getSeqNum());
        assertTrue(packets.isEmpty());
    }

    @Test
    public void aNackedFrameIsSentAgainUntilAcknowledged() throws Exception {
        int seq = transmission.pushPacket(PacketJsonTransfer.newGetInstance(1, "/info"), new Transmission.PacketCallback() {
            @Override
            public void success(int packet) {
                outcomes.add("success " + packet);
            }

            @Override
            public void error(int packet, int cause) {
                outcomes.add("error " + cause);
            }
        });
        Frame sent = nextFrame();
        assertEquals(seq, sent.getSeqNum());
        // After the nack the app sends the byte-identical frame again; only the ack that follows
        // completes the PacketCallback, with success and the pushed sequence number.
        toApp.write(new Frame(seq, false).data);
        assertArrayEquals(sent.data, nextFrame().data);
        toApp.write(new Frame(seq, true).data);
        assertTrue(runUntil(() -> !outcomes.isEmpty(), 2000));
        assertEquals(List.of("success " + seq), outcomes);
    }

    @Test
    public void thePeerEndingTheStreamClosesTheLink() throws Exception {
        // Closing the write end ends the app's input stream, which must move the link to
        // STATUS_BROKEN.
        toApp.close();
        assertTrue(runUntil(() -> transmission.getStatus() == Transmission.STATUS_BROKEN, 3000));
    }
}
