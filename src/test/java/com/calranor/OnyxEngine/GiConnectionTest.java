/*
 * Tests GiConnection.sendLog against a JDK HttpServer on loopback. Each request to /log is
 * recorded as one line of method, Content-Type, Authorization and body, and is answered with the
 * status the test chose. Each test sets the address and credentials with initServerSetting, sends
 * through the engine path and checks the code reported back, including -1 when no server answers.
 */
package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class GiConnectionTest {

    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
        // Port 0 lets the system pick a free port, which site() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            // The body is decoded as UTF-8 so that non-ASCII text can be compared whole.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String site() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    /** Sends the log as the engine does and waits for the answer handed back on the main looper. */
    private String send(String log) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        new GiConnection().sendLog(log, context);
        EngineLog.await("onResponse");
        // Returns the logged calls as text, for example "[onResponse(200)]".
        return EngineLog.lines().toString();
    }

    @Test
    public void sendLogPostsJsonWithBasicAuthenticationAndReportsTheStatus() throws Exception {
        GiConnection.initServerSetting(site(), "monkey", "peach");
        assertEquals("[onResponse(200)]", send("{\"event\":\"start\"}"));
        // Basic authentication is "Basic " followed by the Base64 of the user and password joined
        // by a colon.
        String auth = "Basic " + Base64.getEncoder().encodeToString("monkey:peach".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST application/json " + auth + " {\"event\":\"start\"}", received.get(0));
    }

    @Test
    public void aNonAsciiLogReachesTheServerWhole() throws Exception {
        GiConnection.initServerSetting(site(), "monkey", "peach");
        String log = "{\"player\":\"\u609f\u7a7a\",\"level\":3}";
        assertEquals("[onResponse(200)]", send(log));
        assertTrue(received.get(0).endsWith(" " + log));
    }

    @Test
    public void anErrorStatusIsHandedOnAndNoAnswerGivesMinusOne() throws Exception {
        GiConnection.initServerSetting(site(), "monkey", "peach");
        // The handler reads this field on each request, so changing it changes the next answer.
        status = 503;
        assertEquals("[onResponse(503)]", send("{}"));

        EngineLog.clear();
        // With the server stopped the request cannot connect, and the engine is told -1.
        server.stop(0);
        assertEquals("[onResponse(-1)]", send("{}"));
    }
}
