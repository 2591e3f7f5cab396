/*
 * Connects to a device over BLE, wraps the link in a JSON REST client and hands both back through
 * promises; a scan helper finds candidate devices first. Every connect overload fills in defaults
 * and ends in the seven-argument connect. That method checks the adapter, builds a byte-stream
 * transmission to the remote device and starts the JSON transfer over it. Its promise resolves
 * when the client reports a connection, and rejects with a ConnectFailInfo if the client closes
 * first or an argument is refused. Overloads that return RestClient reduce the resolved assets to
 * their client.
 */
package ch.zalvorio.android.firmware.api.channels;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import ch.zalvorio.android.firmware.api.ble.BleScanner;
import ch.zalvorio.android.firmware.api.link.BleByteStreamTransmission;
import ch.zalvorio.android.firmware.api.link.StreamTransmission;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;
import ch.zalvorio.android.firmware.api.rest.RestClientJsonTransfer;
import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.ble.BleChannelAssets;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.promise.DefaultCatchCallback;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.promise.ThenTransform;

import java.util.Collections;
import java.util.List;

/**
 * Only static entry points and no fields, so each call creates its own scanner or transmission.
 */
public class BleByteStreamChannel {


    /**
     * Default scan that filters on a single fixed service UUID; time is passed to BleScanner
     * unchanged.
     */
    public static Promise<List<BleScannedDevice>, BleError, BleScannedDevice> scan(Context context, int time) {
        return scan(context, time,
                Collections.singletonList("00004200-F366-40B2-AC37-70CCE0AA83B1"));
    }

    public static Promise<List<BleScannedDevice>, BleError, BleScannedDevice> scan(Context context, int time, List<String> uuids) {
        // Each call builds a fresh BleScanner and returns the promise from its start. Its progress
        // type carries single devices and its result type a list.
        return new BleScanner(context, time, uuids).start();
    }

    /**
     * Uses BALANCED priority and the only accepted client name, then keeps just the RestClient
     * from the assets, so the caller gets no priority manager.
     */
    public static Promise<RestClient, ConnectFailInfo, Void> connect(final Context context, final String address, StreamTransmission.Config transmissionSettings, RestClient.Callbacks clientCallbacks) {
        return connect(context, address, BleConnectionPriorityManager.ConnectionPriority.BALANCED, transmissionSettings, "client:pjt", clientCallbacks)
                .then(new ThenTransform<BleChannelAssets, RestClient>() {
                    @Override
                    public RestClient then(BleChannelAssets bleChannelAssets) {
                        return bleChannelAssets.client;
                    }
                });
    }

    /**
     * Same defaults for client name and timeout as the overload it calls, but keeps the full
     * assets, including the priority manager.
     */
    public static Promise<BleChannelAssets, ConnectFailInfo, Void> connect(final Context context, final String address, BleConnectionPriorityManager.ConnectionPriority connectionPriority, StreamTransmission.Config transmissionSettings, RestClient.Callbacks clientCallbacks) {
        return connect(context, address, connectionPriority, transmissionSettings, "client:pjt", clientCallbacks);
    }

    public static Promise<RestClient, ConnectFailInfo, Void> connect(final Context context, final String address, StreamTransmission.Config transmissionSettings, String client, final RestClient.Callbacks clientCallbacks) {
        // Supplies a RestClient.Config that overrides only the request timeout, setting it to
        // 5000.
        return connect(context, address, BleConnectionPriorityManager.ConnectionPriority.BALANCED, transmissionSettings, client, new RestClient.Config() {
                    @Override
                    public int requestTimeout() {
                        return 5000;
                    }
                }, clientCallbacks)
                .then(new ThenTransform<BleChannelAssets, RestClient>() {
                    @Override
                    public RestClient then(BleChannelAssets bleChannelAssets) {
                        return bleChannelAssets.client;
                    }
                });
    }

    /**
     * Adds the same 5000 timeout config but lets the caller pick the priority, and keeps the full
     * assets.
     */
    public static Promise<BleChannelAssets, ConnectFailInfo, Void> connect(final Context context, final String address, BleConnectionPriorityManager.ConnectionPriority connectionPriority, StreamTransmission.Config transmissionSettings, String client, final RestClient.Callbacks clientCallbacks) {
        return connect(context, address, connectionPriority, transmissionSettings, client, new RestClient.Config() {
                    @Override
                    public int requestTimeout() {
                        return 5000;
                    }
                }, clientCallbacks);
    }

    /**
     * Takes a caller-supplied client config, defaults the priority to BALANCED, and maps the
     * result to the client alone.
     */
    public static Promise<RestClient, ConnectFailInfo, Void> connect(final Context context, final String address, StreamTransmission.Config transmissionSettings, String client, RestClient.Config clientConfig, final RestClient.Callbacks clientCallbacks) {
        return connect(context, address, BleConnectionPriorityManager.ConnectionPriority.BALANCED, transmissionSettings, client, clientConfig, clientCallbacks)
                .then(new ThenTransform<BleChannelAssets, RestClient>() {
                    @Override
                    public RestClient then(BleChannelAssets bleChannelAssets) {
                        return bleChannelAssets.client;
                    }
                });
    }

    public static Promise<BleChannelAssets, ConnectFailInfo, Void> connect(final Context context, final String address, final BleConnectionPriorityManager.ConnectionPriority priority, final StreamTransmission.Config transmissionSettings, String client, RestClient.Config clientConfig, final RestClient.Callbacks clientCallbacks) {
        // The start callback runs inside AndroidPromise. The catch handler attached below turns an
        // IllegalArgumentException thrown here into an INVALID_ARGUMENT rejection and rethrows any
        // other runtime error.
        return new AndroidPromise<>(new StartCallback<BleChannelAssets, ConnectFailInfo, Void>() {
            @Override
            public void start(final Deferred<BleChannelAssets, ConnectFailInfo, Void> deferred) {
                // A null default adapter means the device has no Bluetooth hardware; that case
                // rejects with UNAVAILABLE_MISSING in the else branch.
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    // Checked before touching the device, so a switched-off radio yields
                    // UNAVAILABLE_OFF rather than a connection error.
                    if (!bluetoothAdapter.isEnabled()) {
                        deferred.reject(new ConnectFailInfo(ConnectFailInfo.Reason.UNAVAILABLE_OFF, "Bluetooth is Off"));
                        return;
                    }
                    // getRemoteDevice throws IllegalArgumentException for a malformed address such
                    // as "12:34", which the catch handler reports as INVALID_ARGUMENT.
                    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

                    // Only one client name is accepted. Any other, for example "client:xyz",
                    // throws here and becomes an INVALID_ARGUMENT rejection carrying the formatted
                    // message.
                    if (!"client:pjt".equals(client)) {
                        throw new IllegalArgumentException(String.format("Client '%s' is not supported.", client));
                    }
                    // The transmission is shared: the JSON transfer runs over it, and onConnected
                    // later puts its priority manager into the assets.
                    final BleByteStreamTransmission transmission = new BleByteStreamTransmission(context, device, priority, transmissionSettings, new ZalvorioDevicePacketFactory());

                    // The delegating wrapper forwards events to the caller's callbacks and also
                    // settles the deferred.
                    new RestClientJsonTransfer(transmission, clientConfig).start(new RestClient.DelegatingCallbacks(clientCallbacks) {
                        @Override
                        public void onConnected(RestClient client) {
                            BleChannelAssets assets = new BleChannelAssets(client, transmission.getBleConnectionPriorityManager());
                            deferred.resolve(assets);
                            // After resolving, the caller's own callbacks are installed on the
                            // client, so later closes no longer pass through the rejection switch
                            // in onClosed.
                            client.setCallbacks(clientCallbacks);
                            super.onConnected(client);
                        }

                        @Override
                        public void onClosed(RestClient client, RestClient.Callbacks.StopReason reason) {
                            // The caller is notified first, then the reason selects the failure:
                            // STOP and BROKEN map to CONNECTION_FAILED, and CONNECT_FAIL maps to
                            // OUT_OF_RANGE.
                            super.onClosed(client, reason);
                            switch (reason) {
                                case STOP:
                                    deferred.reject(new ConnectFailInfo(ConnectFailInfo.Reason.CONNECTION_FAILED, "Client has been requested to stop."));
                                    break;
                                case BROKEN:
                                    deferred.reject(new ConnectFailInfo(ConnectFailInfo.Reason.CONNECTION_FAILED, "Connection failed."));
                                    break;
                                case CONNECT_FAIL:
                                    deferred.reject(new ConnectFailInfo(ConnectFailInfo.Reason.OUT_OF_RANGE, "Connection could not be established."));
                                    break;
                            }
                        }
                    });
                } else {
                    deferred.reject(new ConnectFailInfo(ConnectFailInfo.Reason.UNAVAILABLE_MISSING, "No Bluetooth Adapter"));
                }
            }
        }).then(null, new DefaultCatchCallback<ConnectFailInfo>() {
            @Override
            public ConnectFailInfo exception(RuntimeException error) {
                // Only IllegalArgumentException, from the client-name check or a bad address,
                // becomes a ConnectFailInfo; other runtime errors are rethrown.
                if (error instanceof IllegalArgumentException) {
                    return new ConnectFailInfo(ConnectFailInfo.Reason.INVALID_ARGUMENT, error.getMessage());
                }
                throw error;
            }

            @Override
            public void capture(ConnectFailInfo info) {
            }
        });
    }


}
