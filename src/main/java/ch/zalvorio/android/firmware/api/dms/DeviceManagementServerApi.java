/*
 * Asks a device-management HTTP server for firmware and downloads the chosen image into a
 * temporary file, returning each download as a promise. Both download methods build request
 * parameters, replace the single shared deferred field and start an AsyncTask. The task's
 * doInBackground makes a metadata request, picks a matching download URL and streams the image to
 * disk, and its onPostExecute then settles the promise. Starting a new download rejects any
 * still-pending one. Each task keeps its own deferred, so a superseded task neither settles nor
 * clears the newer one. Every request carries a token Authorization header built from the
 * constructor argument.
 */
package ch.zalvorio.android.firmware.api.dms;

import android.os.AsyncTask;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.util.DefaultError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DeviceManagementServerApi {

    /**
     * The download in flight, or null when none is pending. Tasks capture it when they are
     * constructed and clear it only if it is still theirs.
     */
    private Deferred<File, DefaultError, Float> deferred;


    private String dms_token = null;

    public DeviceManagementServerApi(String dms_token) {
        super();
        this.dms_token = dms_token;
    }

    /**
     * Builds the header value as "Token " plus the stored token, so token abc gives "Token abc".
     * It is wrapped in a JsonObject that callers read back by key.
     */
    private JsonObject getAuthKwargs() {
        JsonObject auth_kwargs = new JsonObject();
        auth_kwargs.put("Authorization", "Token " + this.dms_token);
        return auth_kwargs;
    }

    /**
     * Delegates with an empty filter object.
     */
    public Promise<File, DefaultError, Float> downloadFirmwareImage(final String model_id, final String channel_tid, final String output_tid) {
        return downloadFirmwareImage(model_id, channel_tid, output_tid, new JsonObject());
    }

    public Promise<File, DefaultError, Float> downloadFirmwareImage(final String model_id, final String channel_tid, final String output_tid, JsonObject filter) {

        // A still-set deferred belongs to an unfinished download, so it is rejected with code
        // "100" before being replaced. The old task then finds it no longer pending and leaves it
        // alone.
        if (this.deferred != null) {
            this.deferred.reject(new DefaultError("100", "Current firmeware download was aborted since a new download was started"));
        }
        // Created without a start callback; only the task's onPostExecute or a later download call
        // settles it.
        this.deferred = new AndroidPromise<>(null);

        // These three values become the query string. output_tid is also read in the background
        // task to choose the delivery output.
        Map<String, String> params = new HashMap<>();
        params.put("model_id", model_id);
        params.put("channel_tid", channel_tid);
        params.put("output_tid", output_tid);

        try {
            // The task's field initializer captures this.deferred here, which is why the new
            // deferred must be assigned above first.
            new DownloadFirmwareImageOperation().execute(params);
        } catch (Exception exc) {
            // If the task cannot be started, an already-rejected promise is returned in place of
            // the shared deferred.
            return AndroidPromise.rejected(new DefaultError(exc.toString(), exc.getMessage()));
        }

        return this.deferred;

    }

    public Promise<File, DefaultError, Float> downloadUpdateFirmwareImage(final String target_id, final String method_id, final String device_id, final String channel_id, final String model_id, final String firmware_hash, final String firmware_version, final String target_firmware_channel, final JsonObject firmware_get_params) {
        // Defaults output_tid to "encrypted" and need_new to true.
        return downloadUpdateFirmwareImage(target_id, method_id, device_id, channel_id, model_id, firmware_hash, firmware_version, target_firmware_channel, firmware_get_params, "encrypted", true);
    }

    public Promise<File, DefaultError, Float> downloadUpdateFirmwareImage(final String target_id, final String method_id, final String device_id, final String channel_id, final String model_id, final String firmware_hash, final String firmware_version, final String target_firmware_channel, final JsonObject firmware_get_params, final boolean need_new) {
        // Same output_tid default; the caller chooses need_new.
        return downloadUpdateFirmwareImage(target_id, method_id, device_id, channel_id, model_id, firmware_hash, firmware_version, target_firmware_channel, firmware_get_params, "encrypted", need_new);
    }

    public Promise<File, DefaultError, Float> downloadUpdateFirmwareImage(final String target_id, final String method_id, final String device_id, final String channel_id, final String model_id, final String firmware_hash, final String firmware_version, final String target_firmware_channel, final JsonObject firmware_get_params, final String output_tid, final boolean need_new) {

        if (this.deferred != null) {
            this.deferred.reject(new DefaultError("100", "Current firmeware download was aborted since a new download was started"));
        }
        this.deferred = new AndroidPromise<>(null);

        // The whole object is posted as the JSON body. The task also reads it back for the output
        // tid, need_new, the target channel and the extra download parameters.
        JsonObject params = new JsonObject();
        params.put("target_id", target_id);
        params.put("method_id", method_id);
        params.put("device_id", device_id);
        params.put("channel_id", channel_id);
        params.put("model_id", model_id);

        // The current firmware hash and version go under a nested firmware key.
        JsonObject hashInfo = new JsonObject();
        hashInfo.put("hash", firmware_hash);
        hashInfo.put("version", firmware_version);

        params.put("firmware", hashInfo);

        JsonObject filter = new JsonObject();
        filter.put("output_tid", output_tid);
        params.put("extra_output_filter", filter);

        params.put("need_new", Boolean.valueOf(need_new));

        params.put("target_firmware_channel", target_firmware_channel);
        params.put("firmware_get_params", firmware_get_params);

        try {
            new DownloadUpdateFirmwareImageOperation().execute(params);
        } catch (Exception exc) {
            return AndroidPromise.rejected(new DefaultError(exc.toString(), exc.getMessage()));
        }

        return this.deferred;

    }



    /**
     * Lists firmware for the given model, channel and output, then downloads the first matching
     * image.
     */
    private class DownloadFirmwareImageOperation extends AsyncTask<Map<String, String>, Void, File> {

        /**
         * The field initializer runs when the task is constructed, binding it to the deferred
         * current at that moment.
         */
        private final Deferred<File, DefaultError, Float> own = deferred;
        private Exception error;

        @Override
        protected File doInBackground(Map<String, String>... params) {

            URL get_url = null;
            try {
                // The query string comes from getParamsString; parameter order follows the HashMap
                // and is not fixed.
                get_url = new URL("https://device.example/api/firmware/firmware/?"+getParamsString(params[0]));
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                return null;
            }

            try {
                // Query the firmware list
                HttpURLConnection get_connection = (HttpURLConnection) get_url.openConnection();
                get_connection.setRequestMethod("GET");
                get_connection.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));

                StringBuilder result;
                try {
                    // Response lines are joined without newlines before parsing. The finally block
                    // disconnects even if reading fails.
                    InputStream in = new BufferedInputStream(get_connection.getInputStream());
                    result = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        result.append(line);
                    }
                    in.close();
                } finally {
                    get_connection.disconnect();
                }

                JsonObject json_response = new JsonObject(result.toString());

                JsonArray results = json_response.getArray("results");

                // An empty results list throws; the catch below records it and the promise is
                // rejected with this message.
                if(results.length() == 0) throw new IllegalArgumentException("No matching firmware found.");

                // Only the first result is examined.
                JsonArray delivery_outputs = results.get(0).getArray("delivery_outputs");

                JsonObject output = null;
                // Find correct output
                for (int i = 0; i < delivery_outputs.length(); i++) {
                    JsonObject candidate = delivery_outputs.get(i);
                    // Deprecated outputs are skipped even if their tid matches, and the first
                    // remaining output whose tid equals output_tid wins. For example, outputs
                    // [plain, encrypted (deprecated), encrypted] with output_tid encrypted select
                    // the third.
                    if(candidate.getBoolean("deprecated")) continue;
                    if(candidate.getString("tid").equals(params[0].get("output_tid"))) {
                        output = candidate;
                        break;
                    }
                }
                if(output == null) throw new IllegalArgumentException("No matching delivery outputs.");

                String download_url = output.get("download").getString("url");

                System.out.println("Downloading Firmware Image... ");

                URL url;

                url = new URL(download_url);

                HttpURLConnection connect = (HttpURLConnection) url.openConnection();

                connect.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                connect.setRequestProperty("Content-Type", "application/octet-stream");

                connect.setRequestMethod("GET");
                connect.setDoOutput(false);

                // Get Input Stream !
                InputStream input = connect.getInputStream();
                int read = -1;
                byte[] buffer = new byte[4096];

                // The image is streamed in chunks of up to 4096 bytes into a new temp file named
                // firmware_temp…bin, and that File becomes the result.
                File f_out = File.createTempFile("firmware_temp", ".bin");


                OutputStream outStream = new FileOutputStream(f_out);

                while ((read = input.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }

                outStream.close();

                return f_out;

            } catch (Exception ex) {
                // Any failure rejects the download
                error = ex;
            }

            // Reached only after an exception has been recorded in error, which onPostExecute
            // turns into a rejection.
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            // Only a still-pending deferred is settled, so a download aborted by a newer call
            // stays rejected with code 100 instead of being resolved late.
            if(own.state() == Promise.State.PENDING) {
                if(error != null) own.reject(new DefaultError(error.toString(), error.getMessage()));
                else own.resolve(file);
            }
            // The shared field is cleared only while it still holds this task's deferred, so a
            // newer download stays tracked.
            if(deferred == own) deferred = null;
        }
    }

    /**
     * Joins entries as URL-encoded key=value pairs separated by &, then drops the trailing &. For
     * example, {model_id: "A B", output_tid: "x"} could give "model_id=A+B&output_tid=x",
     * depending on map order. An empty map gives an empty string.
     */
    public static String getParamsString(Map<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            result.append("&");
        }

        String resultString = result.toString();
        return resultString.length() > 0
                ? resultString.substring(0, resultString.length() - 1)
                : resultString;
    }

    /**
     * Posts the device and firmware description to the server, picks an update for the target
     * channel and output, and downloads it.
     */
    private class DownloadUpdateFirmwareImageOperation extends AsyncTask<JsonObject, Void, File> {

        private final Deferred<File, DefaultError, Float> own = deferred;
        private Exception error;

        @Override
        protected void onPostExecute(File file) {
            // Same settle-and-clear rule as the list download task.
            if(own.state() == Promise.State.PENDING) {
                if(error != null) own.reject(new DefaultError(error.toString(), error.getMessage()));
                else own.resolve(file);
            }
            if(deferred == own) deferred = null;
        }

        @Override
        protected File doInBackground(JsonObject... params) {

            URL post_url = null;
            HttpURLConnection post_connection = null;

            try {
                post_url = new URL("https://device.example/api/firmware/easy-update-info/");
            } catch (MalformedURLException e) {
                return null;
            }

            try {
                post_connection = (HttpURLConnection) post_url.openConnection();
                post_connection.setRequestMethod("POST");
                post_connection.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                post_connection.setRequestProperty("Content-Type", "application/json");
                post_connection.setRequestProperty("Accept", "application/json");
                post_connection.setDoInput(true);
                // Output is enabled so the JSON body can be written to the connection.
                post_connection.setDoOutput(true);


                JsonObject json_response;


                // Issue the POST request
                OutputStreamWriter wr = new OutputStreamWriter(post_connection.getOutputStream());
                wr.write(params[0].toString());
                wr.flush();
                // Read the response
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(post_connection.getInputStream(), "utf-8"));
                String line = null;
                // Read Server Response
                while ((line = br.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                }

                br.close();
                post_connection.disconnect();

                json_response = new JsonObject(sb.toString());

                // A response without available_firmware throws and ends as a rejection.
                if (!json_response.has("available_firmware")) throw new IllegalArgumentException("Cannot retrieve update information from server.");

                JsonArray available_firmware = json_response.getArray("available_firmware");

                String target_firmware = null;

                // The output tid comes from the nested extra_output_filter, which is "encrypted"
                // unless the caller chose another.
                String target_output = params[0].get("extra_output_filter").getString("output_tid");

                for (int i = 0; i < available_firmware.length(); i++) {
                    JsonObject channel_info = available_firmware.get(i);

                    // Skips an entry only when all of these hold: it is not new, need_new was
                    // requested or its version matches, it is the current channel, and the
                    // response has a top-level firmware key. For example, new=false, need_new=true
                    // and current_channel=true with firmware present is skipped, while any entry
                    // with new=true passes this test.
                    if (!channel_info.getBoolean("new") && (params[0].getBoolean("need_new") || channel_info.getBoolean("version_match")) && channel_info.getBoolean("current_channel") && json_response.has("firmware")) continue;
                    // Entries on channels other than target_firmware_channel are ignored.
                    if(!channel_info.get("channel").getString("tid").equals(params[0].getString("target_firmware_channel"))) continue;

                    JsonArray delivery_outputs = channel_info.get("firmware").getArray("delivery_outputs");

                    // There is no break, so if several non-deprecated outputs share the tid, the
                    // last one's URL is kept.
                    for (int k = 0; k < delivery_outputs.length(); k++) {
                        JsonObject output = delivery_outputs.get(k);
                        if(output.getBoolean("deprecated")) continue;
                        if(output.getString("tid").equals(target_output)) target_firmware = output.get("download").getString("url");
                    }

                    // target_firmware is not reset for each entry, so a URL found on an earlier
                    // entry carries over to later ones.
                    if (target_firmware != null) {

                        String channel_name = channel_info.get("channel").getString("name");
                        String fw_version = channel_info.get("firmware").getString("version");

                        Log.i(String.format("A new firmware on channel '%s' is available!", channel_name));
                        Log.i(String.format("Firmware version: %s", fw_version));
                    }

                }

                // When no matching update is found, error stays unset, so the promise resolves
                // with a null File rather than rejecting.
                if (target_firmware == null) return null;

                Log.i("Downloading Firmware Update ...");

                JsonObject fw_get_params = params[0].get("firmware_get_params");

                // key_id and device_id from firmware_get_params are appended as they are, without
                // URL encoding.
                URL url = new URL(target_firmware + "?key_id=" + fw_get_params.getString("key_id") + "&device_id=" + fw_get_params.getString("device_id"));

                HttpURLConnection connect = (HttpURLConnection) url.openConnection();

                connect.setRequestProperty("Authorization", getAuthKwargs().getString("Authorization"));
                connect.setRequestProperty("Content-Type", "application/octet-stream");

                connect.setRequestMethod("GET");
                connect.setDoOutput(false);

                // Get Input Stream !
                InputStream input = connect.getInputStream();
                int read = -1;
                byte[] buffer = new byte[4096];

                // Same temp-file streaming as the list download, with chunks of up to 4096 bytes.
                File f_out = File.createTempFile("firmware_temp", ".bin");


                OutputStream outStream = new FileOutputStream(f_out);

                while ((read = input.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }

                outStream.close();

                return f_out;

            } catch (Exception e) {
                System.out.println(e);
                error = e;
            }

            // Reached after a caught exception has been recorded in error.
            return null;
        }
    }

}
