package ch.zalvorio.android.firmware.api.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.promise.DefaultCatchCallback;
import ch.zalvorio.promise.ProgressCallback;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.standin.StandInDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BleByteStreamChannel.scan over stand-in devices that advertise.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetoothLeReady() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void runScanTime() {
        // Advances the main looper three seconds, running every task due by then; the scans here
        // end within that time, so their promises settle before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void scanReportsOnlyDevicesThatOfferTheService() {
        new StandInDevice("C0:FF:EE:00:30:01", "Pump").inRange();
        // Only Pump is expected: the device advertising just 0000180F is skipped, and Pump, given
        // no service here, is reported with the service UUID asserted below.
        new StandInDevice("C0:FF:EE:00:30:02", "Scale").advertising(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB")).inRange();
        final List<String> progress = new ArrayList<>();
        Promise<List<BleScannedDevice>, BleError, BleScannedDevice> scan = BleByteStreamChannel.scan(app, 2);
        scan.then(null, null, new ProgressCallback<BleScannedDevice>() {
            @Override
            public void progress(BleScannedDevice device) {
                progress.add(device.name);
            }
        });
        runScanTime();
        assertEquals(List.of("Pump"), progress);
        List<BleScannedDevice> found = scan.value();
        assertEquals(1, found.size());
        assertEquals("C0:FF:EE:00:30:01", found.get(0).address);
        assertEquals("Pump", found.get(0).name);
        assertEquals(List.of("00004200-f366-40b2-ac37-70cce0aa83b1"), found.get(0).services);
    }

    private String refusal() {
        final List<String> codes = new ArrayList<>();
        BleByteStreamChannel.scan(app, 1).then(null, new DefaultCatchCallback<BleError>() {
            @Override
            public void capture(BleError error) {
                codes.add(error.code.name());
            }
        });
        runScanTime();
        // The list's text shows how many errors were captured, so "[BLE_OFF]" also proves there
        // was exactly one.
        return codes.toString();
    }

    @Test
    public void scanRefusals() {
        // Each step adds a further refusal while the earlier ones stay, so the codes pin the
        // precedence: a missing BLE feature is reported over a disabled adapter, and a disabled
        // adapter over a missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("[NO_COARSE_LOCATION_PERM]", refusal());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("[BLE_OFF]", refusal());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("[NO_BLE]", refusal());
    }

    @Test
    public void aScanStartedAgainAfterAFailureRunsItsWholeTime() {
        BleScanner scanner = new BleScanner(app, 2, null);
        scanner.start();
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Promise<List<BleScannedDevice>, BleError, BleScannedDevice> again = scanner.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The second scan is restarted at 1 s and checked at 2.5 s and 3.5 s. Pending at 2.5 s but
        // fulfilled by 3.5 s puts its own run between 1.5 and 2.5 seconds, past the point where a
        // timer from the first start, made at 0 s, would already have fired.
        assertEquals("the failed scan's timer is gone", Promise.State.PENDING, again.state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Promise.State.FULFILLED, again.state());
    }
}
