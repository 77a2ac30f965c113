/*
 * A stand-in for the analytics server at analytics.example, which can't be had here.
 * It checks every request's sign, answers bind data from a file and prints the events it gets.
 * Serves HTTPS on 127.0.0.1:443 with the certificate in javax.net.ssl.keyStore; see the README.
 */
package com.obtavel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class AnalyticsServer {

    // the key that libobtavel signs with
    private static final String SIGN_KEY = "obtavel-sdk-sign-key";

    private final HttpsServer server;
    // tc -> {tc, app_id, channel_id, data}
    private final Map<String, String[]> bindData = new HashMap<>();
    // params of the requests whose sign checked out
    public final List<Map<String, String>> bindDataRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static void main(String[] args) throws Exception {
        new AnalyticsServer(new File(args[0]));
        System.out.println("analytics stub listening on 127.0.0.1:443");
    }

    /**
     * Starts serving; bindDataFile has lines "tc app_id channel_id data".
     */
    public AnalyticsServer(File bindDataFile) throws Exception {
        for (String line : Files.readAllLines(bindDataFile.toPath())) {
            String[] fields = line.trim().split("\\s+", 4);
            if (fields.length == 4 && !fields[0].startsWith("#")) {
                bindData.put(fields[0], fields);
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/sdk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        String path = exchange.getRequestURI().getPath();
        if (!sign(params).equals(params.get("sign"))) {
            send(exchange, 401, "{\"error\":\"bad sign\"}");
        } else if (path.equals("/api/sdk/binddata")) {
            bindDataRequests.add(params);
            String[] record = params.containsKey("tc") ? bindData.get(params.get("tc")) : null;
            if (record == null) {
                send(exchange, 404, "{\"error\":\"no bind data\"}");
            } else {
                send(exchange, 200, "{\"app_id\":" + quote(record[1]) + ",\"channel_id\":" + quote(record[2])
                        + ",\"data\":" + quote(record[3]) + "}");
            }
        } else if (path.equals("/api/sdk/event") && params.containsKey("event_id")) {
            events.add(params);
            System.out.println("event_id=" + params.get("event_id") + " event_value=" + params.get("event_value")
                    + " channel_id=" + params.get("channel_id") + " app_id=" + params.get("app_id")
                    + " device_id=" + params.get("device_id"));
            send(exchange, 200, "{}");
        } else if (path.equals("/api/sdk/event")) {
            send(exchange, 400, "{\"error\":\"no event_id\"}");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    // form or query text to its raw values
    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // md5 hex of the other params sorted by key, "k=v" joined by "&", then "&key=" + SIGN_KEY
    private static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("sign")) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("key=").append(SIGN_KEY);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
