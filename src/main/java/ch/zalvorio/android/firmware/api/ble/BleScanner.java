/*
 * Scans for Bluetooth LE advertisers for a fixed number of seconds and delivers them through a
 * promise that reports progress and then resolves with the final device list. start runs the
 * availability and permission checks, stores the deferred, then starts either the
 * BluetoothLeScanner API or the older BluetoothAdapter.startLeScan API, depending on the SDK
 * level. Both paths feed each advertisement into handleScanResult, which merges it into a map
 * keyed by device address and emits progress only when a device is new or has changed. A timeout
 * posted on a Handler stops the scan and calls finish, which resolves the deferred with the
 * devices that pass the service filter and then clears it. handleScanResult and finish are
 * synchronized because they share the device map and the deferred.
 */
package ch.zalvorio.android.firmware.api.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleError.ErrorCode;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.util.CollectionHelpers;
import ch.zalvorio.util.Function;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//__________________________________________________________________________________________________

public class BleScanner
{
    //______________________________________________________________________________________________

    //@formatter:off

    // Constants
    private static final int LEADV_DATA_TYPE_FLAGS                           = 0x01;
    /**
     * AD type codes, matched against the type byte of each advertising field in the legacy parser.
     * Types that have no case in the switch, such as flags or TX power, fall through and have
     * their payload skipped by the discard step.
     */
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL    = 0x02;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE   = 0x03;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL    = 0x04;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE   = 0x05;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL   = 0x06;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE  = 0x07;
    private static final int LEADV_DATA_TYPE_LOCAL_NAME_SHORT                = 0x08;
    private static final int LEADV_DATA_TYPE_LOCAL_NAME_COMPLETE             = 0x09;
    private static final int LEADV_DATA_TYPE_TX_POWER_LEVEL                  = 0x0A;
    private static final int LEADV_DATA_TYPE_SERVICE_DATA                    = 0x16;
    private static final int LEADV_DATA_TYPE_MANUFACTURER_SPECIFIC_DATA      = 0xFF;

    //@formatter:on


    //______________________________________________________________________________________________

    // Members
    private final Context                                  context;
    /**
     * Scan duration in seconds; both timeout posts multiply it by 1000 to get milliseconds.
     */
    private final int                                      scanTime;
    /**
     * Passed to BleScannedDevice.filter to decide which devices are reported as progress and which
     * are included in the resolved list. Every device is still stored in the map, whether it
     * passes or not.
     */
    private final List<String>                             serviceFilter;
    /**
     * Non-null only between a successful start and the next finish. handleScanResult reports
     * progress only while it is set.
     */
    private       Deferred<List<BleScannedDevice>,
            BleError,
            BleScannedDevice>    deferred  = null;
    /**
     * Created in start on the calling thread and used to run the scan timeout there. Stays null if
     * start rejects before reaching that point.
     */
    private       Handler                                  scanHandler;
    /**
     * Keyed by device address. finish does not clear it, so its entries remain after a scan ends.
     */
    private       Map<String, BleScannedDevice>            devices   = new HashMap<>();


    //______________________________________________________________________________________________

    public BleScanner(
            Context context,
            int scanTime,
            List<String> serviceFilter
    )
    {
        this.scanHandler = null;
        this.context = context;
        this.scanTime = scanTime;
        this.serviceFilter = serviceFilter;
    }

    //______________________________________________________________________________________________

    final synchronized void handleScanResult(
            BluetoothDevice device,
            String name,
            List<String> services
    )
    {
        // The address is the identity of a device, so repeated advertisements from one radio
        // update a single entry.
        String key = device.getAddress();
        BleScannedDevice previous = devices.get(key);
        BleScannedDevice current = previous;
        boolean updated = false;

        // First sighting: the advertised services are copied and sorted so that the stored list
        // has a stable order independent of advertisement order.
        if (previous == null)
        {
            // complete new device
            List<String> servicesList = new ArrayList<>(services);
            Collections.sort(servicesList);
            current = new BleScannedDevice(key, name, servicesList);
            updated = true;
        }
        else
        {
            // check for changes
            Set<String> currentServices = new HashSet<>(previous.services);
            currentServices.addAll(services);
            List<String> currentServicesList = new ArrayList<>(currentServices);
            Collections.sort(currentServicesList);

            // A null name in this advertisement keeps the earlier name, because legacy packets and
            // scan records often omit the name field.
            current = new BleScannedDevice(
                    previous.address,
                    name != null ? name : previous.name,
                    currentServicesList
            );

            Set<String> servicesAdded = new HashSet<>(current.services);
            servicesAdded.removeAll(previous.services);

            Set<String> servicesRemoved = new HashSet<>(previous.services);
            servicesRemoved.removeAll(current.services);

            // A name change counts only when the resulting name is non-null and differs from the
            // stored one, so packets without a name never trigger an update.
            updated = (current.name != null && !current.name.equals(previous.name))
                    || (servicesAdded.size() > 0)
                    || (servicesRemoved.size() > 0);
        }

        // Only new or changed devices are stored and reported, so a device that advertises
        // repeatedly produces one progress event instead of one per packet.
        if (updated)
        {
            devices.put(key, current);

            // Progress is sent only while a scan is active and only for devices that pass the
            // filter.
            if (deferred != null && current.filter(serviceFilter))
            {
                deferred.progress(current);
            }
        }
    }

    /**
     * Ends a scan. A true argument resolves the deferred; a false argument only tears down the
     * scan, because onScanFailed has already rejected.
     */
    final synchronized void finish(boolean success)
    {
        if (deferred != null && success)
        {
            // Builds the result from every device collected in the map. Each device is mapped to
            // itself when it passes the filter, and to null otherwise.
            deferred.resolve(CollectionHelpers.transform(
                    devices.values(),
                    new Function<BleScannedDevice, BleScannedDevice>()
                    {
                        @Override
                        public BleScannedDevice apply(BleScannedDevice device)
                        {
                            return device.filter(serviceFilter) ? device : null;
                        }
                    },
                    new ArrayList<BleScannedDevice>(devices.size())
            ));
        }

        // Clearing the deferred means callbacks that arrive after the scan has ended produce no
        // progress, and a second finish call cannot resolve the same deferred again.
        deferred = null;
        if (scanHandler != null)
        {
            // Removes pending runnables posted with this instance as token. In the newer API path
            // this is the timeout, so a failed scan does not later call finish(true).
            scanHandler.removeCallbacksAndMessages(this);
        }
    }

    /**
     * Returns a promise whose StartCallback performs the checks in a fixed order. A missing
     * adapter or missing LE feature gives NO_BLE, a disabled adapter gives BLE_OFF, and missing
     * coarse location permission on M or later gives NO_COARSE_LOCATION_PERM. Each rejection
     * returns before the deferred is stored and before any scan starts.
     */
    public Promise<List<BleScannedDevice>, BleError, BleScannedDevice> start()
    {
        return new AndroidPromise<List<BleScannedDevice>,
                BleError,
                BleScannedDevice>(
                new StartCallback<List<BleScannedDevice>,
                        BleError,
                        BleScannedDevice>()
                {
                    // Permits the M-only checkSelfPermission call, which the runtime SDK check
                    // below guards.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void start(Deferred<List<BleScannedDevice>, BleError, BleScannedDevice> d)
                    {
                        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        PackageManager pm = context.getPackageManager();

                        // check for bluetooth availability
                        if (adapter == null || !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                        {
                            d.reject(new BleError(ErrorCode.NO_BLE));
                            return;
                        }

                        // check for bluetooth on
                        if (!adapter.isEnabled())
                        {
                            d.reject(new BleError(ErrorCode.BLE_OFF));
                            return;
                        }

                        // ready to use
                        scanHandler = new Handler();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED)
                            {
                                d.reject(new BleError(ErrorCode.NO_COARSE_LOCATION_PERM));
                                return;
                            }
                        }

                        // Stored only after every check has passed, so handleScanResult and finish
                        // act only on a scan that has really started.
                        deferred = d;

                        // LOLLIPOP and later get parsed ScanRecords from BluetoothLeScanner. Older
                        // releases deliver raw advertisement bytes, which are parsed by hand in
                        // the other branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            // Bluetooth LE Scanner
                            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                            final ScanCallback listener = new ScanCallback()
                            {
                                @Override
                                public void onScanResult(int callbackType, ScanResult result)
                                {
                                    // Results without a scan record carry no name or services, so
                                    // they are logged and dropped instead of creating an empty
                                    // device entry.
                                    if (result.getScanRecord() != null)
                                    {
                                        // getServiceUuids can return null when nothing is
                                        // advertised, so null is replaced by an empty list before
                                        // the UUIDs are converted to strings.
                                        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                                        handleScanResult(
                                                result.getDevice(),
                                                result.getScanRecord().getDeviceName(),
                                                CollectionHelpers.transform(
                                                        uuids != null ? uuids : Collections.<ParcelUuid>emptyList(),
                                                        new Function<ParcelUuid, String>()
                                                        {
                                                            @Override
                                                            public String apply(ParcelUuid uuid)
                                                            {
                                                                return uuid.toString();
                                                            }
                                                        },
                                                        new ArrayList<String>()
                                                )
                                        );
                                    }
                                    else
                                    {
                                        Log.d(String.format(
                                                "discarding %s due to missing ScanRecord",
                                                result.getDevice().getAddress()
                                        ));
                                    }
                                }

                                @Override
                                public void onBatchScanResults(List<ScanResult> results)
                                {
                                    // Batched results are replayed through onScanResult one at a
                                    // time, with callbackType 0, so both delivery modes share the
                                    // same handling.
                                    for (ScanResult result : results)
                                    {
                                        onScanResult(0, result);
                                    }
                                }

                                @Override
                                public void onScanFailed(int errorCode)
                                {
                                    // SCAN_FAILED_ALREADY_STARTED maps to its own error code, and
                                    // every other failure code becomes INTERNAL_ERROR.
                                    // finish(false) then clears the deferred and cancels the
                                    // pending timeout without resolving.
                                    if (errorCode == SCAN_FAILED_ALREADY_STARTED)
                                    {
                                        deferred.reject(new BleError(ErrorCode.ALREADY_STARTED));
                                    }
                                    else
                                    {
                                        deferred.reject(new BleError(ErrorCode.INTERNAL_ERROR));
                                    }
                                    finish(false);
                                }
                            };

                            // scan without filter
                            scanner.startScan
                                    (
                                            null,
                                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                                            listener
                                    );

                            // With no filter list, every advertiser is reported and filtering
                            // happens later through serviceFilter. The stop runnable is tagged
                            // with this instance so finish can cancel it. For example, scanTime 10
                            // schedules it 10000 ms after the current uptime. scanTime * 1000 is
                            // int arithmetic, so values above 2147483 overflow.
                            scanHandler.postAtTime(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The scan is stopped before finishing so that the
                                            // radio stops delivering results once the list is
                                            // resolved.
                                            scanner.stopScan(listener);
                                            finish(true);
                                        }
                                    },
                                    BleScanner.this,
                                    SystemClock.uptimeMillis() + scanTime * 1000
                            );
                        }
                        else
                        {
                            // old impl for BluetoothAdapter
                            // TODO: error handling
                            final BluetoothAdapter.LeScanCallback listener = new BluetoothAdapter.LeScanCallback()
                            {
                                @Override
                                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                                {
                                    // Holds the raw advertisement payload. Each loop pass below
                                    // consumes exactly one length-type-data field, leaving the
                                    // buffer positioned at the next length byte.
                                    ByteBuffer data = ByteBuffer.wrap(scanRecord);
                                    ArrayList<String> uuids = new ArrayList<>();
                                    // Stays null when the packet has no name field. If several
                                    // name fields appear, the last one wins.
                                    String name = null;

                                    // A field whose length claims more bytes than remain makes a
                                    // get throw BufferUnderflowException. The catch ends parsing
                                    // and keeps whatever name and UUIDs were read before the
                                    // truncated field.
                                    try
                                    {
                                        while (data.hasRemaining())
                                        {
                                            // Each AD field starts with a length byte that counts
                                            // the type byte plus the payload, so the payload is
                                            // one shorter. For example, the bytes 03 03 0F 18 give
                                            // fieldLen 3, type 0x03 and entryLen 2, which yields
                                            // one 16-bit UUID 0x180F, sent least significant byte
                                            // first. UUIDs are written in the full form of the
                                            // scanner path, here
                                            // "0000180F-0000-1000-8000-00805F9B34FB". The mask
                                            // reads the length as unsigned, 0 to 255.
                                            int fieldLen = 0xFF & data.get();
                                            if (fieldLen == 0)
                                            {
                                                // a zero length field ends the significant part
                                                break;
                                            }
                                            int entryLen = fieldLen - 1;

                                            // Masked so that 0xFF, the manufacturer data type,
                                            // compares as 255 rather than as a negative byte.
                                            int type = 0xFF & data.get();
                                            switch (type)
                                            {
                                                // convert as specified by SIG

                                                case LEADV_DATA_TYPE_LOCAL_NAME_SHORT:
                                                case LEADV_DATA_TYPE_LOCAL_NAME_COMPLETE:
                                                    // The whole payload is the name. Setting entryLen to
                                                    // 0 tells the discard step that nothing is left to
                                                    // skip in this field.
                                                    byte nameBytes[] = new byte[entryLen];
                                                    data.get(nameBytes);
                                                    entryLen = 0;
                                                    try
                                                    {
                                                        // UTF-8 is a charset every Java platform must
                                                        // support, so the catch only satisfies the checked
                                                        // exception.
                                                        name = new String(nameBytes, "utf-8");
                                                    }
                                                    catch (UnsupportedEncodingException ex)
                                                    {
                                                    }
                                                    break;

                                                case LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                                                case LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:

                                                    // Reads two-byte UUIDs while at least two payload
                                                    // bytes remain. With entryLen 5, two UUIDs are read
                                                    // and the odd remaining byte is skipped by the
                                                    // discard step.
                                                    byte u16bytes[] = new byte[2];
                                                    while (entryLen >= 2)
                                                    {
                                                        data.get(u16bytes);
                                                        uuids.add(
                                                                String.format(
                                                                        "0000%02X%02X-0000-1000-8000-00805F9B34FB",
                                                                        0xFF & u16bytes[1],
                                                                        0xFF & u16bytes[0]
                                                                )
                                                        );
                                                        entryLen -= 2;
                                                    }
                                                    break;

                                                case LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                                                case LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:

                                                    // Bytes arrive least significant first and are
                                                    // printed in reverse. For example, 78 56 34 12
                                                    // becomes "12345678-0000-1000-8000-00805F9B34FB".
                                                    byte u32bytes[] = new byte[4];
                                                    while (entryLen >= 4)
                                                    {
                                                        data.get(u32bytes);
                                                        uuids.add(
                                                                String.format(
                                                                        "%02X%02X%02X%02X-0000-1000-8000-00805F9B34FB",
                                                                        0xFF & u32bytes[3],
                                                                        0xFF & u32bytes[2],
                                                                        0xFF & u32bytes[1],
                                                                        0xFF & u32bytes[0]
                                                                )
                                                        );
                                                        entryLen -= 4;
                                                    }
                                                    break;

                                                case LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                                                case LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:

                                                    // All sixteen bytes are reversed, with byte 15
                                                    // printed first, and grouped as 8-4-4-4-12 hex
                                                    // digits to match the string form produced by the
                                                    // scanner path.
                                                    byte u128bytes[] = new byte[16];
                                                    while (entryLen >= 16)
                                                    {
                                                        data.get(u128bytes);
                                                        uuids.add(
                                                                String.format(
                                                                        "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                                                                        0xFF & u128bytes[15],
                                                                        0xFF & u128bytes[14],
                                                                        0xFF & u128bytes[13],
                                                                        0xFF & u128bytes[12],
                                                                        0xFF & u128bytes[11],
                                                                        0xFF & u128bytes[10],
                                                                        0xFF & u128bytes[9],
                                                                        0xFF & u128bytes[8],
                                                                        0xFF & u128bytes[7],
                                                                        0xFF & u128bytes[6],
                                                                        0xFF & u128bytes[5],
                                                                        0xFF & u128bytes[4],
                                                                        0xFF & u128bytes[3],
                                                                        0xFF & u128bytes[2],
                                                                        0xFF & u128bytes[1],
                                                                        0xFF & u128bytes[0]
                                                                )
                                                        );
                                                        entryLen -= 16;
                                                    }
                                                    break;
                                            }

                                            // Skips whatever the cases above did not consume: the
                                            // entire payload of unhandled types, or leftover bytes
                                            // shorter than one UUID. This keeps the buffer aligned
                                            // on the next length byte.
                                            if (entryLen > 0)
                                            {
                                                byte discard[] = new byte[entryLen];
                                                data.get(discard);
                                            }
                                        }
                                    }
                                    catch (BufferUnderflowException x)
                                    {
                                    }

                                    // Called for every legacy callback, even when nothing was
                                    // parsed, so the device is still recorded by address.
                                    handleScanResult(device, name, uuids);
                                }
                            };
                            // The older API has no failure callback, so in this path the scan
                            // always ends through the delayed runnable below.
                            adapter.startLeScan(listener);
                            // Posted without a token. In this path only this runnable calls
                            // finish, and it fires scanTime * 1000 ms after posting.
                            scanHandler.postDelayed
                                    (
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // The scan is stopped before resolving, as in the
                                                    // newer path, so no further advertisements arrive
                                                    // for a finished scan.
                                                    adapter.stopLeScan(listener);
                                                    finish(true);
                                                }
                                            },
                                            scanTime * 1000
                                    );
                        }
                    }
                }
        );
    }
}
