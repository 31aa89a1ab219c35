/*
 * Checks FacebookBindings, the engine's bridge to the Facebook Android SDK. FacebookHost supplies
 * the game activity, a login helper, a local server and main-looper idling, and EngineLog records
 * each callback the bindings make to the engine as a line of text. Tests cover login and
 * auto-connect, native share dialog results, and Graph API requests that fail or reach a local TLS
 * server. They also cover app event logging, read back from Robolectric's ShadowLog. Callbacks
 * made on a worker thread are waited for with EngineLog.await.
 */
package ubisoft.mobile.mobileSDK;

import static host.EngineLog.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ubisoft.mobile.mobileSDK.FacebookHost.APP;
import static ubisoft.mobile.mobileSDK.FacebookHost.dialogUrl;
import static ubisoft.mobile.mobileSDK.FacebookHost.idle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.facebook.widget.FacebookDialog;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookBindingsTest {

    /**
     * A fresh host for each test; tearDown stops its server.
     */
    FacebookHost host;

    @Before
    public void setUp() throws Exception {
        host = new FacebookHost();
    }

    @After
    public void tearDown() {
        host.server.stop(0);
    }

    /**
     * Every message logged so far, one per line, so asserts can search for text the SDK wrote.
     */
    static String log() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) all.append(item.msg).append('\n');
        return all.toString();
    }

    @Test
    public void authorizeLogsInThroughTheSdkAndAutoConnectReusesItsToken() {
        // Login goes through the SDK's LoginActivity with the requested permission in the dialog
        // URL. Success reports token TOKEN1; the last flag is false here and true on auto-connect.
        Intent login = host.login("email");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(dialogUrl().contains("scope=email"));
        assertEquals("[FacebookCallback(success, TOKEN1, false)]", EngineLog.lines().toString());
        assertEquals(Arrays.asList("email"), FacebookBindings.GetUserPermissions());

        EngineLog.clear();
        // Auto-connect reuses the saved token without starting any activity; idle() runs the work
        // posted to the main looper.
        FacebookBindings.FacebookAutoConnect(APP);
        idle();
        assertNull(shadowOf(host.game).getNextStartedActivityForResult());
        assertEquals("[FacebookCallback(success, TOKEN1, true)]", EngineLog.lines().toString());

        // After logout no token is left, so auto-connect fails with an empty token.
        FacebookBindings.FacebookLogout();
        EngineLog.clear();
        FacebookBindings.FacebookAutoConnect(APP);
        idle();
        assertEquals("[FacebookCallback(fail, , true)]", EngineLog.lines().toString());
    }

    @Test
    public void publishPermissionOpensForPublishAndACancelledLoginFails() {
        // Asking for publish_actions opens the session for publishing; the cancel URL ends the
        // login, which reports a failure.
        host.login("publish_actions", "fbconnect://cancel");
        assertTrue(dialogUrl().contains("scope=publish_actions"));
        assertEquals("[FacebookCallback(fail, , false)]", EngineLog.lines().toString());
    }

    @Test
    public void autoConnectFailsWithoutEarlierLoginAppIdOrActivity() throws Exception {
        // Three failing calls in turn: no game activity, then an activity but no earlier login,
        // then a null app id. Each reports fail with a null token.
        FacebookHost.setStatic(Utils.class, "s_activity", null);
        FacebookBindings.FacebookAutoConnect(APP);
        Utils.SetGameActivity(host.game, 5);
        FacebookBindings.FacebookAutoConnect(APP);
        FacebookBindings.FacebookAutoConnect(null);
        idle();
        // Exactly one callback for each of the three calls.
        assertEquals(3, EngineLog.lines().size());
        for (String line : EngineLog.lines()) assertEquals("FacebookCallback(fail, null, true)", line);
    }

    @Test
    public void nativeDialogOutcomesReachTheEngine() {
        host.login("email");
        // Each row holds an extra key, its value and the code the engine should get: 0 for a post
        // or completion, 1 for a cancel, 2 for an incomplete call or an error.
        String x = "com.facebook.platform.extra.";
        Object[][] outcomes = {{x + "COMPLETION_GESTURE", "post", 0}, {x + "COMPLETION_GESTURE", "cancel", 1},
            {x + "DID_COMPLETE", false, 2}, {"com.facebook.platform.status.ERROR_TYPE", "UnknownError", 2},
            {x + "DID_COMPLETE", true, 0}};
        for (Object[] outcome : outcomes) {
            EngineLog.clear();
            // What the share dialog tracks when it presents the Facebook app's dialog, and that app's answer.
            FacebookDialog.PendingCall call = new FacebookDialog.PendingCall(Utils.REQUEST_FACEBOOK_SHARE_DIALOG);
            // Registering the pending call lets onActivityResult match the answer to it by call id
            // and request code.
            FacebookBindings.uiHelper.trackPendingDialogCall(call);
            Bundle answer = new Bundle();
            answer.putString("com.facebook.platform.protocol.CALL_ID", call.getCallId().toString());
            // DID_COMPLETE true is set for every row, then the row's own extra is added, which
            // overrides it where the row sets DID_COMPLETE false.
            answer.putBoolean(x + "DID_COMPLETE", true);
            if (outcome[1] instanceof Boolean) answer.putBoolean((String) outcome[0], (Boolean) outcome[1]);
            else answer.putString((String) outcome[0], (String) outcome[1]);
            FacebookBindings.onActivityResult(call.getRequestCode(), Activity.RESULT_OK, new Intent().putExtras(answer));
            assertEquals("[FacebookRequestDialogCallback(" + outcome[2] + ")]", EngineLog.lines().toString());
        }
    }

    @Test
    public void graphRequestSendsImagesAsJpegAndAnswersFromItsThread() throws Exception {
        host.login("email");
        // A 4x4 PNG in the game's files directory, passed by path in the binary bundle.
        File png = new File(host.game.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle params = new Bundle();
        Bundle binary = new Bundle();
        binary.putString("source", png.getPath());
        // The file is re-encoded as JPEG into params under the same key, which the FF D8
        // start-of-image bytes confirm; the last argument is the request id the callback echoes.
        FacebookBindings.GraphAPIRequest("me/photos", params, binary, "POST", (byte) 7);
        byte[] jpeg = params.getByteArray("source");
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Facebook can't be reached: the request ends at this machine and fails.
        assertEquals("GraphAPICallback(false, , 7)", await("GraphAPICallback").toString());

        for (String method : new String[] {"GET", "DELETE"}) {
            EngineLog.clear();
            // GET and DELETE both fail the same way, and the SDK's request log shows the v2.2 path
            // and the method used.
            FacebookBindings.GraphAPIRequest("me", new Bundle(), null, method, (byte) 8);
            assertEquals("GraphAPICallback(false, , 8)", await("GraphAPICallback").toString());
            assertTrue(log().contains("/v2.2/me?access_token=ACCESS_TOKEN_REMOVED&format=json&sdk=android\n  Method:\t" + method));
        }
    }

    @Test
    public void aRequestMissingAPermissionOtherThanPublishFails() throws Exception {
        host.login("email");
        // Facebook's graph host, over TLS with a certificate made here.
        File keys = new File(host.game.getCacheDir(), "graph.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keystore", keys.getPath(),
                "-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer graph = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.setHttpsConfigurator(new HttpsConfigurator(tls));
        graph.createContext("/", exchange -> {
            // Every request is answered with 403 and a Graph API OAuth error naming a missing
            // permission.
            byte[] body = "{\"error\":{\"message\":\"(#200) Requires extended permission: user_games_activity\",\"type\":\"OAuthException\",\"code\":200}}".getBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        graph.start();
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The SDK's HTTPS connections must trust the local certificate, so the default socket
        // factory is replaced with one from this TLS context and restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Settings.setFacebookDomain("fb@127.0.0.1:" + graph.getAddress().getPort());
        try {
            FacebookBindings.GraphAPIRequest("me/scores", new Bundle(), null, "POST", (byte) 9);
            // The missing-permission error makes request 9 report failure.
            assertEquals("GraphAPICallback(false, , 9)", String.valueOf(await("GraphAPICallback")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            graph.stop(0);
        }
    }

    @Test
    public void eventsAreLoggedByNameWithTheirParametersOnTheMainLooper() throws Exception {
        // Parameters are collected per event id (5) by slot until trackEvent sends them: slot 0
        // from a string and slot 4 from an int, which the log shows as the string "3".
        FacebookBindings.addEventStringParam(5, 0, "lvl-7");
        FacebookBindings.addEventIntParam(5, 4, 3);
        FacebookBindings.trackEvent(5, APP);
        FacebookBindings.trackEventWithValue(8, 2.5f, APP);
        FacebookBindings.trackEvent(1, APP);
        // Events are posted to the main looper, so nothing is logged before idle().
        assertFalse(log().contains("fb_mobile_complete_registration"));
        idle();
        // Event 1 is logged as complete registration, event 5 carries its parameters with the
        // activity name, and event 8 carries 2.5 as its value to sum.
        assertTrue(log().contains("\"_eventName\":\"fb_mobile_complete_registration\",\"_logTime\""));
        assertTrue(log().contains("\"_ui\":\"OnyxActivity\",\"fb_content_id\":\"lvl-7\",\"fb_level\":\"3\"}"));
        assertTrue(log().contains("\"_ui\":\"OnyxActivity\",\"_valueToSum\":2.5}"));
        // The SDK logs the activation on its own thread.
        for (int i = 0; i < 100 && !log().contains("fb_mobile_activate_app"); i++) Thread.sleep(50);
        assertTrue(log().contains("fb_mobile_activate_app"));
        // Event 5's collected parameters are dropped once it has been tracked.
        assertFalse(FacebookBindings.eventParemeters.containsKey(5));
    }
}
