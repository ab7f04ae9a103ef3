/*
 * Shared helpers for the Robolectric tests: a local HTTP server for fixed responses, a JSON file
 * of Remote Config values whose path goes into a system property, and a poll loop that keeps the
 * main looper running while it waits.
 */
package com.renbetro.nonton.bola;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The device's and the servers' part in the tests: pages served from this machine, Remote Config values, waiting. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Serves each body (a String, or byte[] for an image) at its path on 127.0.0.1 and returns the
     * base URL, e.g. http://127.0.0.1:PORT.
     */
    public static String serve(Map<String, ?> bodies) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, ?> entry : bodies.entrySet()) {
            // Each path becomes its own context; the JDK server routes a request to the context
            // with the longest matching path prefix.
            server.createContext(entry.getKey(), exchange -> {
                Object value = entry.getValue();
                byte[] body = value instanceof byte[] ? (byte[]) value
                        : value.toString().getBytes(StandardCharsets.UTF_8);
                // Any body that is not a byte array is sent as its toString text, labelled JSON.
                exchange.getResponseHeaders().add("Content-Type",
                        value instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
                // The exact length is announced; an empty body gives 0, which this server treats
                // as a chunked response of unknown length.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Remote Config values that fetchAndActivate applies (the stand-in reads the file this names). */
    public static void remoteConfig(Map<String, String> values) throws IOException {
        File file = File.createTempFile("remote-config", ".json");
        // The file lives until the JVM exits, so the property stays valid for the rest of the run.
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new JSONObject(values).toString());
        }
        System.setProperty("firebase.remoteconfig.file", file.getAbsolutePath());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets queued main-thread work run, so the condition can
            // change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
