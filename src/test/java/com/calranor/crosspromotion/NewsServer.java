/*
 * Shared helpers for the cross-promotion tests. They provide a loopback HTTP server, PNG bytes of
 * a given size and reflective reads of private fields. They also provide a wait for a manager's
 * download thread and a DataTrackingListener that records events as text.
 */
package com.calranor.crosspromotion;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Test helper: a loopback HTTP server serving the bytes put under each path (404 otherwise), recording each path asked. */
final class NewsServer {

    /**
     * Concurrent because the server's handler thread reads it while a test may still be adding
     * paths; asked is synchronized for the same reason.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    NewsServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the bound one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 means no response body, since the 404 sends none.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Uses the port actually bound, so these URLs work only until stop().
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Stops at once without waiting for open exchanges; later requests to the same URL cannot
        // connect.
        server.stop(0);
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A private field of a manager, as the code left it. */
    static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's runtime class, not at inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the manager's timer has started its download thread, then until that thread ends. */
    static void awaitDownload(Object manager, String name) throws Exception {
        // Polls every 10 ms, at most 1000 times, while the field is null or holds a thread not yet
        // started. The field is read again on each pass, so a thread the timer assigns later is
        // picked up.
        for (int i = 0; i < 1000 && (field(manager, name) == null || ((Thread) field(manager, name)).getState() == Thread.State.NEW); ++i) {
            Thread.sleep(10);
        }
        ((Thread) field(manager, name)).join(20000);
    }

    /** Records what the library reports, one line per event. */
    static final class Events implements DataTrackingListener {
        final List<String> lines = new ArrayList<>();

        @Override
        public void onLogEvent(String eventName) {
            lines.add(eventName);
        }

        @Override
        public void onLogEvent(String eventName, HashMap<String, String> params) {
            lines.add(eventName + " " + params);
        }
    }
}
