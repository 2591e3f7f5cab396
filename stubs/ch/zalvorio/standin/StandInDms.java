/*
 * STAND-IN for the device management server (DMS) at https://device.example/, not the real
 * service. A small HTTPS server on 127.0.0.1:443 (the JVM settings in pom.xml point the name at
 * this machine and trust stubs/dms-keystore.p12) that answers the requests of
 * DeviceManagementServerApi from a firmware catalogue it is given.
 */
package ch.zalvorio.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInDms {

    /** One firmware of the catalogue. */
    public static class Firmware {
        public String model;
        public String channelTid;
        public String channelName;
        public String version;
        public String hash;
        public List<Output> outputs = new ArrayList<>();
    }

    /** A delivery output of a firmware, with its image bytes in Base64. */
    public static class Output {
        public String tid;
        public boolean deprecated;
        public String image;
    }

    private static final char[] PASSWORD = "standin".toCharArray();
    private final String token;
    private final List<Firmware> catalogue;
    private final HttpsServer server;

    /** Starts the server; the catalogue is a JSON array of Firmware. */
    public static StandInDms start(String token, Reader catalogue) throws Exception {
        return start(token, List.of(new Gson().fromJson(catalogue, Firmware[].class)));
    }

    public static StandInDms start(String token, List<Firmware> catalogue) throws Exception {
        return new StandInDms(token, catalogue);
    }

    private StandInDms(String token, List<Firmware> catalogue) throws Exception {
        this.token = token;
        this.catalogue = catalogue;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"detail\":\"" + e + "\"}");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"detail\":\"Invalid token.\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api/firmware/firmware/") && exchange.getRequestMethod().equals("GET")) {
            JsonArray results = new JsonArray();
            for (Firmware firmware : newestFirst()) {
                if (firmware.model.equals(query.get("model_id")) && firmware.channelTid.equals(query.get("channel_tid"))) {
                    results.add(json(firmware));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("results", results);
            send(exchange, 200, answer.toString());
        } else if (path.equals("/api/firmware/easy-update-info/") && exchange.getRequestMethod().equals("POST")) {
            JsonObject device;
            try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                device = JsonParser.parseReader(body).getAsJsonObject();
            }
            send(exchange, 200, updateInfo(device).toString());
        } else if (path.startsWith("/download/") && exchange.getRequestMethod().equals("GET")) {
            String[] parts = path.split("/");
            byte[] image = Base64.getDecoder().decode(
                    catalogue.get(Integer.parseInt(parts[2])).outputs.get(Integer.parseInt(parts[3])).image);
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        } else {
            send(exchange, 404, "{\"detail\":\"Not found.\"}");
        }
    }

    /** For each channel of the device's model its newest firmware, compared with what the device runs. */
    private JsonObject updateInfo(JsonObject device) {
        String model = device.get("model_id").getAsString();
        JsonObject running = device.getAsJsonObject("firmware");
        JsonObject answer = new JsonObject();
        JsonArray available = new JsonArray();
        List<String> channels = new ArrayList<>();
        for (Firmware firmware : newestFirst()) {
            if (!firmware.model.equals(model)) {
                continue;
            }
            if (firmware.hash.equals(running.get("hash").getAsString())) {
                answer.add("firmware", json(firmware));
            }
            if (channels.contains(firmware.channelTid)) {
                continue;
            }
            channels.add(firmware.channelTid);
            int compared = compareVersions(firmware.version, running.get("version").getAsString());
            JsonObject info = new JsonObject();
            info.add("channel", json(firmware).getAsJsonObject("channel"));
            info.add("firmware", json(firmware));
            info.addProperty("new", compared > 0);
            info.addProperty("version_match", compared == 0);
            info.addProperty("current_channel", firmware.channelTid.equals(device.get("channel_id").getAsString()));
            available.add(info);
        }
        answer.add("available_firmware", available);
        return answer;
    }

    private List<Firmware> newestFirst() {
        List<Firmware> sorted = new ArrayList<>(catalogue);
        sorted.sort((a, b) -> compareVersions(b.version, a.version));
        return sorted;
    }

    private JsonObject json(Firmware firmware) {
        JsonObject json = new JsonObject();
        json.addProperty("version", firmware.version);
        json.addProperty("hash", firmware.hash);
        JsonObject channel = new JsonObject();
        channel.addProperty("tid", firmware.channelTid);
        channel.addProperty("name", firmware.channelName);
        json.add("channel", channel);
        JsonArray outputs = new JsonArray();
        for (Output output : firmware.outputs) {
            JsonObject item = new JsonObject();
            item.addProperty("tid", output.tid);
            item.addProperty("deprecated", output.deprecated);
            JsonObject download = new JsonObject();
            download.addProperty("url", "https://device.example/download/" + catalogue.indexOf(firmware) + "/" + firmware.outputs.indexOf(output));
            item.add("download", download);
            outputs.add(item);
        }
        json.add("delivery_outputs", outputs);
        return json;
    }

    /** Dotted versions compared number by number: 1.10.0 is newer than 1.9.2. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
