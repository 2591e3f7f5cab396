/*
 * Runs the whole firmware-update path under Robolectric and prints what each step returns. It
 * reads a JSON input, starts a StandInDevice and a StandInDms from it, then scans over BLE,
 * connects to the first device found, reads its /fw resource, asks FirmwareUpdate whether the
 * channel has a newer image and runs the update. Every promise is awaited through settled, which
 * drives the main looper, so the steps run strictly one after another.
 */
package ch.zalvorio.android.firmware.api.dms;

import static ch.zalvorio.cordova.firmware.api.CordovaHostExample.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.ProgressCallback;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.standin.StandInDevice;
import ch.zalvorio.standin.StandInDms;
import ch.zalvorio.util.DefaultError;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: what an app does with the library. With the stand-ins up (device, DMS) it scans,
 * connects to the device found, checks for a firmware update and runs it, printing what comes
 * back. Inputs from -Dexample=FILE, default firmware-example.json: token, channel, device and
 * catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateExample {

    /**
     * Waits up to 60 s of real time, idling the main looper, and returns the value when the
     * promise is fulfilled; a rejected promise, or one still pending at the timeout, ends in
     * IllegalStateException, so the example stops at the first failed step.
     */
    private static <T, C> T settled(Promise<T, C, ?> promise, final String what) throws Exception {
        runUntil(promise::isSettled, 60000);
        if (promise.state() == Promise.State.FULFILLED) {
            return promise.value();
        }
        // A catch callback is attached only to print the reason: a DefaultError shows its errorId
        // and message, any other reason its toString.
        promise.then(null, new CatchCallback<C>() {
            @Override
            public void capture(C reason) {
                System.out.println(what + " failed: " + (reason instanceof DefaultError
                        ? ((DefaultError) reason).errorId + " " + ((DefaultError) reason).message : reason));
            }

            @Override
            public C exception(RuntimeException e) {
                System.out.println(what + " failed: " + e);
                return null;
            }
        });
        // A condition that is never true makes this a plain 100 ms wait that keeps the looper
        // running, so a catch callback delivered through the looper prints before the throw.
        runUntil(() -> false, 100);
        throw new IllegalStateException(what + " failed");
    }

    @Test
    public void run() throws Exception {
        // An unset or empty -Dexample property selects the bundled firmware-example.json resource,
        // read as UTF-8; anything else is opened as a file path.
        String file = System.getProperty("example");
        JsonObject input;
        try (Reader reader = file == null || file.isEmpty()
                ? new InputStreamReader(getClass().getResourceAsStream("/firmware-example.json"), "UTF-8")
                : new FileReader(file)) {
            input = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Application app = RuntimeEnvironment.getApplication();
        // The shadows report Bluetooth LE present, the location and connect permissions granted
        // and the adapter on before any scan or connect runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String token = input.get("token").getAsString();
        String channel = input.get("channel").getAsString();
        JsonObject spec = input.getAsJsonObject("device");
        // The device answers /fw with the JSON text of the input's fw value, holds the
        // base64-decoded bytes as its running image and is put in range so the scan can find it.
        StandInDevice device = new StandInDevice(spec.get("address").getAsString(), spec.get("name").getAsString())
                .put("/fw", spec.get("fw").toString())
                .firmware(Base64.getDecoder().decode(spec.get("firmware").getAsString()))
                .inRange();
        // The catalogue object reaches the DMS as its JSON text.
        StandInDms dms = StandInDms.start(token, new StringReader(input.get("catalogue").toString()));
        try {
            System.out.println("scan 2 s:");
            Promise<List<BleScannedDevice>, BleError, BleScannedDevice> scan = BleByteStreamChannel.scan(app, 2);
            scan.then(null, null, new ProgressCallback<BleScannedDevice>() {
                @Override
                public void progress(BleScannedDevice found) {
                    System.out.println("  found " + found.address + " " + found.name + " " + found.services);
                }
            });
            List<BleScannedDevice> devices = settled(scan, "scan");
            System.out.println("devices: " + devices.size());
            // The first scanned device is used, so an empty scan fails here with
            // IndexOutOfBoundsException.
            String address = devices.get(0).address;
            RestClient client = settled(BleByteStreamChannel.connect(app, address,
                    new ZalvorioBleByteStreamTransmissionConfig(), new RestClient.DelegatingCallbacks(null)), "connect");
            System.out.println("connected to " + address + ", /fw: " + settled(client.read("/fw"), "read /fw"));
            FirmwareUpdate update = new FirmwareUpdate(client, token);
            System.out.println("checkFirmwareUpdate(" + channel + "): " + settled(update.checkFirmwareUpdate(channel, true), "check"));
            Promise<Boolean, DefaultError, Float> updating = update.updateFirmware(channel, true);
            updating.then(null, null, new ProgressCallback<Float>() {
                @Override
                public void progress(Float progress) {
                    // Null progress values are skipped when printing.
                    if (progress != null) {
                        System.out.println("  progress " + progress);
                    }
                }
            });
            System.out.println("updateFirmware(" + channel + "): " + settled(updating, "update"));
            // The image is read back from the device and at most its first 40 bytes are printed,
            // e.g. all 14 bytes of a 14-byte image but 40 of a 1000-byte one.
            byte[] image = device.firmware();
            System.out.println("device now runs " + image.length + " bytes: \""
                    + new String(Arrays.copyOf(image, Math.min(40, image.length)), "UTF-8") + "...\"");
            client.stop();
        } finally {
            // In finally, so the DMS is stopped even when a step above throws.
            dms.stop();
        }
    }
}
