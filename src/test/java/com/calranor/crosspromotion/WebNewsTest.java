/*
 * Checks WebNews, which loads a page into a WebView on its update timer, learns the page's version
 * through a JavaScript bridge and launches WebNewsActivity to show it. Robolectric loads no page,
 * so the test plays the WebView's part: it calls the registered WebViewClient's callbacks and
 * receiveVersionFromJs by hand. A second test checks that nothing is created when memory is low.
 */
package com.calranor.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class WebNewsTest {

    /**
     * Never fetched; Robolectric's WebView only records the URL it was asked to load.
     */
    private static final String PAGE = "http://localhost/webnews.html";

    /**
     * Each call recreates the singleton for the activity and starts its timer.
     */
    private static WebNews start(Activity activity) {
        WebNews.createInstance(activity, "com.test.game");
        WebNews news = WebNews.getInstance();
        news.setURL(PAGE);
        news.setMinimumUpdateIntervalSeconds(3600000);
        news.startComponent();
        return news;
    }

    @Test
    public void loadsThePageOnTheTimerTracksItsVersionAndShowsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewsServer.Events events = new NewsServer.Events();
        WebNews news = start(activity);
        WebView webView = (WebView) NewsServer.field(news, "mWebView");
        // Polls at most 1000 times, idling the main looper each pass so a load posted there can
        // run.
        for (int i = 0; i < 1000 && shadowOf(webView).getLastLoadedUrl() == null; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // A load alone does not make news available; onPageStarted does.
        assertFalse(news.isNewsAvailable());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        assertTrue(news.isNewsAvailable());
        // Setting the listener after the page has started leaves the news available.
        news.setDataTrackingListener(events);
        assertTrue(news.isNewsAvailable());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        // When the page finishes, it is asked for its version through a javascript: URL that calls
        // the MY_JS bridge.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.MY_JS.receiveVersionFromJs("));
        assertTrue(WebNews.class.getMethod("receiveVersionFromJs", String.class).isAnnotationPresent(JavascriptInterface.class));
        // A version counts as new until the news is shown. Showing records it, so version 3 is not
        // new again, but 4 is.
        news.receiveVersionFromJs("3");
        assertTrue(news.hasNewWebNews());

        news.showWebNewsDialog();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("CrossPromotion : WebNews loaded", "CrossPromotion : WebNews shown"), events.lines);
        assertFalse(news.hasNewWebNews());
        news.receiveVersionFromJs("3");
        assertFalse(news.hasNewWebNews());
        news.receiveVersionFromJs("4");
        assertTrue(news.hasNewWebNews());
        // A recreated instance has no new news until a version arrives.
        assertFalse(start(activity).hasNewWebNews());

        // The activity loads the same page URL into its own WebView.
        WebNewsActivity shown = Robolectric.buildActivity(WebNewsActivity.class, started).setup().get();
        assertEquals(PAGE, shadowOf((WebView) shown.findViewById(R.id.webView1)).getLastLoadedUrl());
        shown.findViewById(R.id.btnClose).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void lowMemoryStartsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the activity manager reporting low memory, startComponent creates no WebView at
        // all.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.lowMemory = true;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setMemoryInfo(memoryInfo);
        assertNull(NewsServer.field(start(activity), "mWebView"));
    }
}
