package ubisoft.mobile.mobileSDK;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calranor.OnyxEngine.OnyxActivity;
import com.facebook.LoggingBehavior;
import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import host.EngineLog;

/** The game as the engine starts it, with the Facebook SDK's hosts pointed at this machine. */
public class FacebookHost {

    /**
     * The app id every login in these tests is made for.
     */
    public static final String APP = "100000000000001";
    public Activity game;
    public HttpServer server;

    public FacebookHost() throws Exception {
        // Clear the log first so engine calls from an earlier test don't show up in this one's
        // checks.
        EngineLog.clear();
        game = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        Utils.SetGameActivity(game, 5);
        // Normal permissions are granted on install.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The SDK keeps the first application it saw, and its token cache there.
        setStatic(com.facebook.Session.class, "staticContext", null);
        // Start with no cached token, so login goes through the dialog rather than reusing a
        // previous test's session.
        new SharedPreferencesTokenCachingStrategy(game).clear();
        game.getSharedPreferences("msdk_facebook", 0).edit().clear().commit();
        // Reset so FacebookBindings runs its initialization again for this test.
        setStatic(FacebookBindings.class, "alreadyInit", false);
        FacebookBindings.s_session = null;
        FacebookBindings.logger = null;
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The port is read back here because it is only known once the server is bound.
        Settings.setFacebookDomain("fb@127.0.0.1:" + server.getAddress().getPort());
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view of the latest dialog the SDK showed. */
    public static WebView webView() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    static WebView find(View v) {
        WebView w = v instanceof WebView ? (WebView) v : null;
        for (int i = 0; w == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            w = find(((ViewGroup) v).getChildAt(i));
        return w;
    }

    /** The URL the SDK's web dialog would load from Facebook. */
    public static String dialogUrl() {
        // Decoded so tests can compare the query text as plain characters.
        return android.net.Uri.decode(shadowOf(webView()).getLastLoadedUrl());
    }

    /** What Facebook's page does at the end of a web dialog: it redirects to this URL. */
    public static void redirect(String url) {
        WebView w = webView();
        // Calling the client directly stands in for the page's navigation. The idle then runs what
        // the SDK posts in response.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        idle();
    }

    /** Signs in through the SDK's LoginActivity and its web dialog, which Facebook's page ends with
     *  the answer; returns the login intent. */
    public Intent login(String permissions) {
        // By default the answer grants exactly the permissions asked for, with a 3600 s expiry.
        return login(permissions, "fbconnect://success#access_token=TOKEN1&expires_in=3600&granted_scopes=" + permissions);
    }

    public Intent login(String permissions, String answer) {
        FacebookBindings.FacebookAuthorize(APP, permissions);
        idle();
        // The SDK starts LoginActivity for a result. The same request code must go back through
        // onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // Set before setup so the activity already sees the game as its caller when it is created.
        shadowOf(c.get()).setCallingPackage(game.getPackageName());
        c.setup();
        idle();
        redirect(answer);
        ShadowActivity login = shadowOf(c.get());
        // Hand back the result the way the game's activity would.
        FacebookBindings.onActivityResult(started.requestCode, login.getResultCode(), login.getResultIntent());
        idle();
        return started.intent;
    }
}
