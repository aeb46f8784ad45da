package com.evrivio.sdanalytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's analytics collection server, on loopback: it takes the gzipped JSON
 * POST, answers 200 SUCCESS for a batch of the shape the upload sends and 400 otherwise, and keeps
 * each batch it accepted.
 */
public class AnalyticsCollectionServer {
    private final HttpServer server;
    private final List<JSONObject> batches = new CopyOnWriteArrayList<>();

    public AnalyticsCollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<JSONObject> batches() {
        return batches;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = "ERROR";
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod())
                && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                JSONObject batch = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (isBatch(batch)) {
                    batches.add(batch);
                    answer = "SUCCESS";
                    status = 200;
                }
            } catch (JSONException | IOException e) {
                // not a gzipped JSON batch: answered with the error
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isBatch(JSONObject batch) throws JSONException {
        for (String key : new String[] {"v", "os", "uuid", "channel", "t", "events"}) {
            if (!batch.has(key)) {
                return false;
            }
        }
        JSONArray events = batch.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            int size = events.getJSONArray(i).length();
            if (size != 4 && size != 5) {
                return false;
            }
        }
        return true;
    }
}
