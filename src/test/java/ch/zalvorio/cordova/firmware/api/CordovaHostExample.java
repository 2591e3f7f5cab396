/*
 * Hosts ZalvorioFirmwareApiPlugin under Robolectric with real Cordova objects and offers
 * startPlugin and runUntil to the other tests. run reads a calls file line by line and turns each
 * line into an execute call with a new Results callback. It then drives the main looper until the
 * call is done, plus a short extra wait, and prints every PluginResult and any new toast. Three
 * things carry over between lines: the addresses put in range, the handle from the last successful
 * connect and the counter used in callback ids.
 */
package ch.zalvorio.cordova.firmware.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import ch.zalvorio.standin.StandInDevice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Example: does Cordova's part and no more. It builds the real Cordova objects, initializes
 * ZalvorioFirmwareApiPlugin as Cordova's PluginManager does, then executes each line
 * {@code ACTION JSON-ARGS} of a calls file (-Dcalls=FILE, default sample-calls.txt) and prints
 * every PluginResult as it comes. {@code device ADDRESS} puts a stand-in device in range;
 * {@code $handle} stands for the handle the last connect returned.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

    static final String SERVICE = "ZalvorioFirmwareApi";

    /** Bluetooth on, permissions granted, and the plugin initialized as Cordova does. */
    public static ZalvorioFirmwareApiPlugin startPlugin() {
        // Both the newer Bluetooth permissions and the location permissions are granted, so the
        // plugin finds whichever of them it checks already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppCompatActivity activity;
        try {
            activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        } catch (NoClassDefFoundError missingAppCompatResources) {
            // the AARs hold no R classes: the first activity fails to preload its drawables
            activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        }
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaWebView webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences));
        ZalvorioFirmwareApiPlugin plugin = new ZalvorioFirmwareApiPlugin();
        plugin.privateInitialize(SERVICE, new CordovaInterfaceImpl(activity), webView, preferences);
        return plugin;
    }

    /** Cordova's callback for one call, keeping every result it gets. */
    static class Results extends CallbackContext {
        /**
         * Results are kept in arrival order in a concurrent list, since the plugin may send them
         * from other threads.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();
        private final boolean print;

        Results(String callbackId, CordovaWebView webView, boolean print) {
            super(callbackId, webView);
            this.print = print;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            if (print) {
                // getStatus returns an ordinal, which is mapped back to the enum name for
                // printing.
                System.out.println("  <- " + getCallbackId() + " " + PluginResult.Status.values()[result.getStatus()]
                        + " " + result.getMessage() + (result.getKeepCallback() ? " (keepCallback)" : ""));
            }
        }

        /**
         * A call is done once any result arrives without keepCallback. Results that keep the
         * callback do not count, and an empty list means not done.
         */
        boolean done() {
            for (PluginResult result : results) {
                if (!result.getKeepCallback()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Parses the newest result's message as a JSON object, e.g. the connect answer that holds
         * handle; it throws if no result has arrived.
         */
        JSONObject last() throws Exception {
            return new JSONObject(results.get(results.size() - 1).getMessage());
        }
    }

    /** Runs the main looper with its clock following real time until done or timeout. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // The condition is checked before each step, so one that is already true returns at once.
        // Each step sleeps 5 ms of real time and advances the looper clock by 5 ms, running tasks
        // that fall due, so delays posted to the looper elapse roughly as in real time. A
        // condition that is always false turns it into a plain wait that keeps the looper running.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        BufferedReader reader = calls == null || calls.isEmpty()
                ? new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/sample-calls.txt"), "UTF-8"))
                : new BufferedReader(new FileReader(calls));
        ZalvorioFirmwareApiPlugin plugin = startPlugin();
        String handle = "";
        String toast = null;
        Set<String> inRange = new HashSet<>();
        int id = 0;
        // Blank lines and lines starting with # are skipped. The rest are split once on whitespace
        // into an action and its JSON arguments, and an action with no arguments gets [].
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            System.out.println("-> " + line);
            if (parts[0].equals("device")) {
                // A device line puts a StandInDevice in range and remembers the address for later
                // connects.
                new StandInDevice(parts[1], "Stand-in " + parts[1]).inRange();
                inRange.add(parts[1]);
                continue;
            }
            // $handle is replaced by the handle returned by the last successful connect.
            JSONArray args = new JSONArray(parts.length > 1 ? parts[1].replace("$handle", handle) : "[]");
            // A connect to an address that no earlier device line named is first registered
            // through StandInDevice.noDeviceAt.
            if (parts[0].equals("connect") && !inRange.contains(args.getString(0))) {
                StandInDevice.noDeviceAt(args.getString(0));
            }
            // Callback ids read action#n, with n counting every call executed, e.g. connect#3.
            final Results results = new Results(parts[0] + "#" + (++id), plugin.webView, true);
            if (!plugin.execute(parts[0], args, results)) {
                System.out.println("  <- unknown action");
            }
            runUntil(results::done, 3000);
            runUntil(() -> false, 300); // as in an app, the looper runs on: events that follow a result come now
            // The handle is taken only when a connect's first result is OK, and it is read from
            // the JSON of the last result.
            if (parts[0].equals("connect") && !results.results.isEmpty()
                    && results.results.get(0).getStatus() == PluginResult.Status.OK.ordinal()) {
                handle = results.last().getString("handle");
            }
            // ShadowToast keeps returning the latest toast, so a toast is printed only when its
            // text differs from the last one printed.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("  Toast: " + toast);
            }
        }
        System.out.println("-> onDestroy");
        // After onDestroy the looper runs for 500 ms so that the events of closing get printed.
        plugin.onDestroy();
        runUntil(() -> false, 500);
    }
}
