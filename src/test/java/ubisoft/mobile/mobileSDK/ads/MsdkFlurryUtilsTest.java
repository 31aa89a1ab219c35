/*
 * Drives the Flurry ad flow and checks the engine callbacks that the listener installed in setUp
 * reports. The flow fetches an ad for a named space into a container, displays it, then clicks its
 * two child views. The first test shows that fetching waits for the main looper, and that a
 * displayed ad reports received, opened, clicked and closed in that order. The second shows that
 * with no active network the fetch reports failure and display adds nothing.
 */
package ubisoft.mobile.mobileSDK.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.MsdkFlurryAdListener;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class MsdkFlurryUtilsTest {

    private Activity activity;
    private FrameLayout group;

    @Before
    public void setUp() {
        EngineLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, Utils.MSDK_LOG_DBG);
        group = new FrameLayout(activity);
        // The listener is installed before every fetch so that received, failed and ad events
        // reach the engine.
        FlurryAds.setAdListener(new MsdkFlurryAdListener());
    }

    @Test
    public void fetchAndDisplayOnTheMainThreadReportReceivedOpenedClickedClosed() {
        MsdkFlurryUtils.FlurryFetchAd(activity, "menu", group, FlurryAdSize.BANNER_BOTTOM);
        // Nothing is reported before the looper idles, because the fetch work runs on the main
        // thread.
        assertEquals(Collections.emptyList(), EngineLog.lines());
        shadowOf(Looper.getMainLooper()).idle();
        MsdkFlurryAdListener.displayFlurryAd("menu", group);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup ad = (ViewGroup) group.getChildAt(0);
        // The first child reports event 0 when clicked, and the second reports event 1 and removes
        // the ad, which leaves the container empty; event 2 was reported on display.
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        assertEquals(0, group.getChildCount());
        assertEquals(Arrays.asList("AndroidFlurryCallback(menu, 1)", "AndroidFlurryEventCallback(2, menu)",
                "AndroidFlurryEventCallback(0, menu)", "AndroidFlurryEventCallback(1, menu)"), EngineLog.lines());
    }

    @Test
    public void fetchWithoutNetworkReportsFailureAndShowsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection, so the fetch reports 0 instead of 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MsdkFlurryUtils.FlurryFetchAd(activity, "menu", group, FlurryAdSize.BANNER_TOP);
        MsdkFlurryAdListener.displayFlurryAd("menu", group);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, group.getChildCount());
        assertEquals(Arrays.asList("AndroidFlurryCallback(menu, 0)"), EngineLog.lines());
    }
}
