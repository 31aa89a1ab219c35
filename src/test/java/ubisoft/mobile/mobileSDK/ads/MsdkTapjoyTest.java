/*
 * Checks how the Tapjoy helpers turn ad, view, connect and currency events into engine callbacks,
 * and how ad views are placed in a RelativeLayout. Each AndroidTapjoyCallback line lists an event
 * code, a notifier id, an interface pointer, an integer argument and a view. In these tests codes
 * 0 to 3 are full-screen and display responses and failures, 5 and 7 are opened and closed views,
 * and 6 is a removal. Display and removal wait for the main looper, so the parent stays empty
 * until it idles.
 */
package ubisoft.mobile.mobileSDK.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class MsdkTapjoyTest {

    private Activity activity;

    @Before
    public void setUp() {
        EngineLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, Utils.MSDK_LOG_DBG);
    }

    @Test
    public void notifierHandsResponsesAndFailuresWithItsIdAndPointer() {
        // The notifier id 3 and pointer 77 are echoed in each callback it makes. The failure text
        // "no fill" is not passed on, while the failure code 5 is.
        MsdkTapjoyNotifier notifier = new MsdkTapjoyNotifier((byte) 3, 77L);
        View banner = new View(activity);
        notifier.getDisplayAdResponse(banner);
        notifier.getDisplayAdResponseFailed("no fill");
        notifier.getFullScreenAdResponse();
        notifier.getFullScreenAdResponseFailed(5);

        assertEquals(Arrays.asList("AndroidTapjoyCallback(2, 3, 77, null, " + banner + ")", "AndroidTapjoyCallback(3, 3, 77, null, null)",
                "AndroidTapjoyCallback(0, 3, 77, null, null)", "AndroidTapjoyCallback(1, 3, 77, 5, null)"), EngineLog.lines());
        // The integer argument reaches the engine as the string "5", not as an Integer.
        assertEquals("5", EngineLog.last("AndroidTapjoyCallback").args[3]);
    }

    @Test
    public void displayAddsByGravityOnTheMainThreadAndRemoveReportsOnlyAttachedViews() {
        RelativeLayout parent = new RelativeLayout(activity);
        View bottom = new View(activity);
        View top = new View(activity);
        View free = new View(activity);
        // Gravity 0 aligns to the parent's bottom, 1 to its top and 2 to neither. The null view is
        // skipped and reports nothing, so the four calls yield three children and three opened
        // callbacks with pointer 9.
        MsdkTapjoyUtils.TapjoyDisplayAd(parent, bottom, 0, 9L);
        MsdkTapjoyUtils.TapjoyDisplayAd(parent, top, 1, 9L);
        MsdkTapjoyUtils.TapjoyDisplayAd(parent, free, 2, 9L);
        MsdkTapjoyUtils.TapjoyDisplayAd(parent, null, 0, 9L);
        assertEquals(0, parent.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, parent.getChildCount());
        assertEquals(RelativeLayout.TRUE, rules(bottom)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, rules(bottom)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules(top)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(0, rules(free)[RelativeLayout.ALIGN_PARENT_TOP] + rules(free)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(Collections.nCopies(3, "AndroidTapjoyCallback(5, -1, 9, null, null)"), EngineLog.lines());

        EngineLog.clear();
        // Removal reports code 6 only for a view that is still attached, so the repeated removal
        // and the null view add nothing.
        MsdkTapjoyUtils.TapjoyRemoveAd(top, 9L);
        MsdkTapjoyUtils.TapjoyRemoveAd(top, 9L);
        MsdkTapjoyUtils.TapjoyRemoveAd(null, 9L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, parent.getChildCount());
        assertEquals(Arrays.asList("AndroidTapjoyCallback(6, -1, 9, null, null)"), EngineLog.lines());
    }

    @Test
    public void connectViewAndPointsNotifiersReportWhatTheEngineListensFor() {
        // Connect success and failure reach the engine as true and false.
        new MsdkTapjoyUtils.MsdkTapjoyConnectNotifier().connectSuccess();
        new MsdkTapjoyUtils.MsdkTapjoyConnectNotifier().connectFail();
        MsdkTapjoyViewNotifier views = new MsdkTapjoyViewNotifier();
        // With both pointers at zero, open and close events are not reported at all.
        MsdkTapjoyViewNotifier.FullScreenAdInterfacePointer = 0;
        MsdkTapjoyViewNotifier.OfferwallAdInterfacePointer = 0;
        views.viewDidOpen(1);
        views.viewDidClose(0);
        MsdkTapjoyViewNotifier.FullScreenAdInterfacePointer = 11;
        MsdkTapjoyViewNotifier.OfferwallAdInterfacePointer = 22;
        // viewWillOpen reports nothing, and view type 1 maps to the full-screen pointer 11 while
        // type 0 maps to the offerwall pointer 22. Type 2 reports nothing.
        views.viewWillOpen(1);
        views.viewDidOpen(1);
        views.viewDidClose(1);
        views.viewDidOpen(0);
        views.viewDidClose(0);
        views.viewDidOpen(2);
        // Earned points are only logged under MSDK, ending in the amount, and never sent to the
        // engine.
        new MsdkTapjoyVirtualCurrencyNotifier().earnedTapPoints(40);

        assertEquals(Arrays.asList("AndroidTapjoyConnectCallback(true)", "AndroidTapjoyConnectCallback(false)",
                "AndroidTapjoyCallback(5, -1, 11, null, null)", "AndroidTapjoyCallback(7, -1, 11, null, null)",
                "AndroidTapjoyCallback(5, -1, 22, null, null)", "AndroidTapjoyCallback(7, -1, 22, null, null)"), EngineLog.lines());
        assertTrue(ShadowLog.getLogsForTag("MSDK").stream().anyMatch(log -> log.msg.endsWith(" 40")));
    }

    /**
     * Reads the alignment rules of an added view; a set rule holds RelativeLayout.TRUE and an
     * unset one holds 0.
     */
    private static int[] rules(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
    }
}
