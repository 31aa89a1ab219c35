/*
 * Tests the TrialPay offerwall: a static WebView preloaded with a dispatch URL built from the
 * campaign and device identifiers, and an activity that shows it beneath a bar with an icon, a
 * title and an X button. Back and X either step through the page history or close the wall. Static
 * state survives between tests, so setUp deletes any preloaded ad, clears the held device id, sets
 * campaign camp7 and fakes the Android ID and IMEI. The engine events checked are 1 closed, 2
 * opened, 3 base page finished and 4 load error.
 */
package ubisoft.mobile.mobileSDK.ads.trialpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class OfferwallActivityTest {

    /**
     * This is the page the wall treats as its start: a finished load here is reported, and X or
     * back while on it closes the wall.
     */
    private static final String BASE_PAGE = "https://offers.test/wall?tp_base_page=1";

    private Activity game;

    @Before
    public void setUp() {
        EngineLog.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(game, Utils.MSDK_LOG_DBG);
        OfferwallActivity.DeleteAd();
        // Clearing the held device id makes each Preload read the faked identifiers set just
        // below.
        ReflectionHelpers.setStaticField(OfferwallActivity.class, "m_deviceId", null);
        OfferwallActivity.m_campaignID = "camp7";
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "aid9");
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei5");
    }

    @Test
    public void preloadLoadsTheDispatchUrlAndReportsFinishOrFail() {
        // The URL joins the camp7 dispatch path with sid from the argument, the app version, the
        // Android ID and the IMEI. It adds a mac parameter only when the address, lowercase hex
        // with no separators, is non-empty.
        OfferwallActivity.Preload("dev1");
        WebView web = ReflectionHelpers.getStaticField(OfferwallActivity.class, "m_offerWallWebView");
        String mac = OfferwallActivity.getMacAddress();
        assertTrue(mac, mac.matches("([0-9a-f]{2})*"));
        assertEquals("https://www.trialpay.com/dispatch/camp7?sid=dev1&appver=1.0&androidid=aid9&imei=imei5"
                + (mac.isEmpty() ? "" : "&mac=" + mac), shadowOf(web).getLastLoadedUrl());

        // Only the base page's finish is reported, as 3; the offer page's finish is silent, and
        // the load error reports 4.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://offers.test/offer/3");
        shadowOf(web).getWebViewClient().onPageFinished(web, BASE_PAGE);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", BASE_PAGE);
        assertEquals(Arrays.asList("AndroidTrialpayEventCallback(3)", "AndroidTrialpayEventCallback(4)"), EngineLog.lines());

        // A link that no installed app opens is dropped.
        shadowOf(game.getApplication()).checkActivities(true);
        // With activity checks on, this link resolves to no app, and returning true tells the
        // WebView not to load it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tpbowmarket://details?id=x"));
    }

    @Test
    public void aSecondWallTakesTheWebViewFromTheFirst() {
        // The WebView is static, so a second wall shows the very same instance instead of a new
        // one.
        WebView web = webIn(open());
        OfferwallActivity.StartActivity();
        OfferwallActivity again = Robolectric.buildActivity(OfferwallActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertSame(web, webIn(again));
    }

    @Test
    public void startOpensTheWallOnlyAfterPreloadAndXClosesOnTheBasePage() {
        // Without a prior Preload, StartActivity starts nothing.
        OfferwallActivity.StartActivity();
        assertNull(shadowOf(game).getNextStartedActivity());
        OfferwallActivity wall = open();

        // The main layout holds the bar at index 0 and the WebView at index 1, which the helpers
        // below rely on.
        ViewGroup bar = (ViewGroup) mainLayout(wall).getChildAt(0);
        assertTrue(bar.getChildAt(0) instanceof ImageView);
        assertEquals("MonkeyKing", ((TextView) bar.getChildAt(1)).getText().toString());
        Button x = (Button) bar.getChildAt(2);
        assertEquals("X", x.getText().toString());

        ShadowWebView web = shadowOf(webIn(wall));
        web.pushEntryToHistory("https://offers.test/offer/3");
        // Off the base page, X clears the history and reloads the dispatch URL while the wall
        // stays open. On the base page X finishes the wall and reports 1, after the 2 reported
        // when it opened.
        x.performClick();
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(web.getLastLoadedUrl().startsWith("https://www.trialpay.com/dispatch/camp7?sid=dev1&"));
        assertFalse(wall.isFinishing());
        web.pushEntryToHistory(BASE_PAGE);
        x.performClick();
        assertTrue(wall.isFinishing());
        assertEquals(Arrays.asList("AndroidTrialpayEventCallback(2)", "AndroidTrialpayEventCallback(1)"), EngineLog.lines());
    }

    @Test
    public void backGoesBackInHistoryThenClosesAndDeleteAdDropsTheWebView() {
        OfferwallActivity wall = open();
        WebView web = webIn(wall);
        shadowOf(web).pushEntryToHistory(BASE_PAGE);
        shadowOf(web).pushEntryToHistory("https://offers.test/offer/3");
        EngineLog.clear();
        // While there is history, back steps to the previous page without reporting; once on the
        // base page a second back finishes the wall with event 1.
        pressBack(wall);
        assertEquals(BASE_PAGE, web.getUrl());
        assertEquals(Collections.emptyList(), EngineLog.lines());
        pressBack(wall);
        assertTrue(wall.isFinishing());
        assertEquals(Arrays.asList("AndroidTrialpayEventCallback(1)"), EngineLog.lines());

        // DeleteAd detaches the WebView from its parent and destroys it.
        OfferwallActivity.DeleteAd();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void otherKeysLeaveTheWallOpenAndReportNothing() {
        OfferwallActivity wall = open();
        EngineLog.clear();
        // A key other than back is not handled by the wall and reports nothing.
        wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(wall.isFinishing());
        assertEquals(Collections.emptyList(), EngineLog.lines());
        pressBack(wall);
        assertTrue(wall.isFinishing());
        assertEquals(Arrays.asList("AndroidTrialpayEventCallback(1)"), EngineLog.lines());
    }

    /**
     * Preloads, starts the wall from the game activity, checks that the intent targets
     * OfferwallActivity and builds that activity from it so its lifecycle runs.
     */
    private OfferwallActivity open() {
        OfferwallActivity.Preload("dev1");
        OfferwallActivity.StartActivity();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(OfferwallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OfferwallActivity.class, started).setup().get();
    }

    private static ViewGroup mainLayout(OfferwallActivity wall) {
        return (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webIn(OfferwallActivity wall) {
        return (WebView) mainLayout(wall).getChildAt(1);
    }

    private static void pressBack(Activity activity) {
        // A full press is sent, down then up, as a real back key produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
