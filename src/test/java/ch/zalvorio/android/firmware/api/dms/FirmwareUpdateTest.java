/*
 * Tests FirmwareUpdate and DeviceManagementServerApi against a StandInDms and a newly connected
 * StandInDevice per case. Before each test the plugin host is started and the DMS is given a
 * catalogue for model P1 on channel stable with versions 1.0.0 and 1.1.0; after each test it is
 * stopped. connect builds a device whose /fw answer is an identity JSON and whose running image is
 * RUNNING. The tests check the version decision, the bytes written to the device, the output
 * chosen for download, the rejection of superseded downloads and the refusal of devices this path
 * does not update.
 */
package ch.zalvorio.android.firmware.api.dms;

import static ch.zalvorio.android.firmware.api.channels.BleByteStreamChannelTest.await;
import static ch.zalvorio.cordova.firmware.api.CordovaHostExample.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.cordova.firmware.api.CordovaHostExample;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.promise.DefaultCatchCallback;
import ch.zalvorio.promise.ProgressCallback;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.standin.StandInDevice;
import ch.zalvorio.standin.StandInDms;
import ch.zalvorio.util.DefaultError;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firmware update of a stand-in device through the stand-in DMS.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * The DMS is started with this token; a client built with any other token is refused with a
     * 401.
     */
    private static final String TOKEN = "secret-token";
    /**
     * RUNNING is the image every connected device starts with and also the bytes of the deprecated
     * 1.1.0 output. Finding it after an update therefore means that nothing was written or that
     * the deprecated output was taken.
     */
    private static final byte[] RUNNING = "firmware 1.0.0".getBytes();
    /**
     * Filled by the static block below, so byte i holds the low eight bits of i*7, e.g. byte 40 is
     * 280 & 0xFF = 24.
     */
    private static final byte[] NEWER = new byte[1000];
    private StandInDms dms;
    /**
     * Static, so it keeps counting across the tests of one run: each connect gives its device a
     * new address ending in the next number, e.g. 01 then 02.
     */
    private static int address = 0;
    private StandInDevice device;

    static {
        for (int i = 0; i < NEWER.length; i++) {
            NEWER[i] = (byte) (i * 7);
        }
    }

    /**
     * Builds one catalogue entry for model P1 on channel stable with a single output of kind
     * encrypted that carries the image as base64. The download test expects an output marked
     * deprecated to be passed over.
     */
    private static StandInDms.Firmware firmware(String version, String hash, byte[] image, boolean deprecated) {
        StandInDms.Firmware firmware = new StandInDms.Firmware();
        firmware.model = "P1";
        firmware.channelTid = "stable";
        firmware.channelName = "Stable";
        firmware.version = version;
        firmware.hash = hash;
        StandInDms.Output output = new StandInDms.Output();
        output.tid = "encrypted";
        output.deprecated = deprecated;
        output.image = Base64.getEncoder().encodeToString(image);
        firmware.outputs.add(output);
        return firmware;
    }

    @Before
    public void startDms() throws Exception {
        CordovaHostExample.startPlugin();
        StandInDms.Firmware newer = firmware("1.1.0", "h110", NEWER, false);
        // 1.1.0 gets a second output: the deprecated one holding RUNNING is inserted at index 0,
        // ahead of the NEWER output, so a download that took the first output would return the
        // wrong bytes.
        newer.outputs.add(0, firmware("1.1.0", "h110", RUNNING, true).outputs.get(0));
        dms = StandInDms.start(TOKEN, List.of(firmware("1.0.0", "h100", RUNNING, false), newer));
    }

    @After
    public void stopDms() {
        dms.stop();
    }

    /**
     * Each call replaces the device field, so device.firmware() in a test refers to the device of
     * the latest connect; the BLE connect is awaited before FirmwareUpdate wraps the client.
     */
    private FirmwareUpdate connect(String identity) throws Exception {
        device = new StandInDevice("C0:FF:EE:00:40:0" + (++address), "P1").inRange()
                .put("/fw", identity).firmware(RUNNING);
        RestClient client = await(BleByteStreamChannel.connect(RuntimeEnvironment.getApplication(), device.address,
                new ZalvorioBleByteStreamTransmissionConfig(), new RestClient.DelegatingCallbacks(null)));
        return new FirmwareUpdate(client, TOKEN);
    }

    /**
     * Builds the /fw JSON a device returns. version and hash say what the device runs, e.g. 1.0.0
     * with h100 matches the older catalogue entry, and info and factory are the two flags the
     * refusal test varies.
     */
    private static String identity(String version, String hash, boolean info, boolean factory) {
        return "{\"info\":" + info + ",\"factory\":" + factory + ",\"key\":\"k1\",\"devid\":\"d1\",\"target\":\"t1\","
                + "\"bl\":\"b1\",\"channel\":\"stable\",\"model\":\"P1\",\"hash\":\"" + hash + "\",\"version\":\"" + version + "\"}";
    }

    @Test
    public void checkFindsANewerImageForTheDevice() throws Exception {
        // A device on 1.0.0 has 1.1.0 available; a device already on 1.1.0 has nothing newer.
        assertTrue(await(connect(identity("1.0.0", "h100", true, false)).checkFirmwareUpdate("stable", true)));
        assertFalse(await(connect(identity("1.1.0", "h110", true, false)).checkFirmwareUpdate("stable", true)));
    }

    @Test
    public void updateWritesTheDmsImageToTheDevice() throws Exception {
        final List<Float> progress = new ArrayList<>();
        Promise<Boolean, DefaultError, Float> update = connect(identity("1.0.0", "h100", true, false)).updateFirmware("stable", true);
        update.then(null, null, new ProgressCallback<Float>() {
            @Override
            public void progress(Float p) {
                progress.add(p);
            }
        });
        // The looper is idled for up to 20 s until the update settles; the device must then hold
        // NEWER, and -1.0 must be among the reported progress values.
        assertTrue(runUntil(update::isSettled, 20000));
        assertTrue(update.value());
        assertArrayEquals(NEWER, device.firmware());
        assertTrue(progress.toString(), progress.contains(-1.0f));
    }

    @Test
    public void downloadsTheRequestedOutputOrNothing() throws Exception {
        DeviceManagementServerApi api = new DeviceManagementServerApi(TOKEN);
        File image = await(api.downloadFirmwareImage("P1", "stable", "encrypted"));
        assertArrayEquals("the deprecated output is skipped", NEWER, Files.readAllBytes(image.toPath()));
        JsonObject keys = new JsonObject().put("key_id", "k1").put("device_id", "d1");
        // A request for channel beta, which the catalogue lacks, resolves to null rather than
        // rejecting; the same request made with the wrong token is rejected with a message
        // containing 401.
        assertNull(await(api.downloadUpdateFirmwareImage("t1", "b1", "d1", "stable", "P1", "h100", "1.0.0", "beta", keys)));
        assertTrue("the DMS refuses the token", refusal(new DeviceManagementServerApi("wrong-token")
                .downloadUpdateFirmwareImage("t1", "b1", "d1", "stable", "P1", "h100", "1.0.0", "stable", keys)).contains("401"));
    }

    @Test
    public void aNewDownloadRejectsTheRunningOneAndGetsOnlyItsOwnResult() throws Exception {
        DeviceManagementServerApi api = new DeviceManagementServerApi(TOKEN);
        Promise<File, DefaultError, Float> first = api.downloadFirmwareImage("P1", "stable", "encrypted");
        // The second download starts before the first one settles and is rejected because there is
        // no P9 entry; by then the first has been rejected as well, so it does not settle with the
        // later download's result.
        Promise<File, DefaultError, Float> second = api.downloadFirmwareImage("P9", "stable", "encrypted");
        assertEquals("No matching firmware found.", refusal(second));
        assertEquals(Promise.State.REJECTED, first.state());
    }

    @Test
    public void anImageSmallerThanOneChunkIsWrittenToo() throws Exception {
        dms.stop();
        // Only the first 100 bytes of NEWER, which the test name places under one chunk.
        byte[] small = Arrays.copyOf(NEWER, 100);
        dms = StandInDms.start(TOKEN, List.of(firmware("1.1.0", "h110", small, false)));
        Promise<Boolean, DefaultError, Float> update = connect(identity("1.0.0", "h100", true, false)).updateFirmware("stable", true);
        assertTrue(runUntil(update::isSettled, 10000));
        assertTrue(update.value());
        assertArrayEquals(small, device.firmware());
    }

    @Test
    public void anImageGoneBeforeItsUploadFailsTheUpdate() throws Exception {
        Promise<Boolean, DefaultError, Float> update = connect(identity("1.0.0", "h100", true, false)).updateFirmware("stable", true);
        update.then(null, null, new ProgressCallback<Float>() {
            @Override
            public void progress(Float p) {
                // the image is downloaded and the erase has begun
                for (File image : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("firmware_temp"))) {
                    image.delete();
                }
            }
        });
        assertTrue(runUntil(update::isSettled, 10000));
        // Deleting the downloaded temporary file during the update makes the update reject, and
        // the device keeps RUNNING.
        assertEquals(Promise.State.REJECTED, update.state());
        assertArrayEquals(RUNNING, device.firmware());
    }

    /**
     * Attaches a catch callback and returns the message of the first DefaultError seen within 5 s
     * of looper time; the assert fails the test if the promise is fulfilled instead or stays
     * pending.
     */
    private static <T, P> String refusal(Promise<T, DefaultError, P> promise) throws Exception {
        final List<String> messages = new ArrayList<>();
        promise.then(null, new DefaultCatchCallback<DefaultError>() {
            @Override
            public void capture(DefaultError error) {
                messages.add(error.message);
            }
        });
        assertTrue(runUntil(() -> !messages.isEmpty(), 5000));
        return messages.get(0);
    }

    @Test
    public void devicesThisPathCannotUpdateAreRefused() throws Exception {
        // Both a device reporting info false and a device reporting factory true are refused with
        // these messages; the last device still holds RUNNING, so the refusal comes before any
        // write.
        assertEquals("The device firmware needs to be updated manually", refusal(connect(identity("1.0.0", "h100", false, false)).updateFirmware("stable", true)));
        assertEquals("This function cannot upgrade factory programmed firmware", refusal(connect(identity("1.0.0", "h100", true, true)).updateFirmware("stable", true)));
        assertArrayEquals(RUNNING, device.firmware());
    }
}
