/*
 * Tests TrialPay with a faked Android ID. Init registers the offerwall and interstitial ids, and
 * each display shows a dialog naming the id and the Android ID. Each display reports 2 when shown
 * and 1 when dismissed. An id left null makes its display show nothing and report nothing.
 */
package ubisoft.mobile.mobileSDK.ads.trialpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class TrialPayTest {

    @Before
    public void setUp() {
        EngineLog.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, Utils.MSDK_LOG_DBG);
        // This Android ID is the device id each dialog's message ends with.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TrialPay.m_offerwallId = "wall-vic";
        TrialPay.m_intersticialId = "inter-vic";
    }

    @Test
    public void initRegistersBothIdsWithTheOpenUdidAndDisplaysReportOpenedAndClosed() {
        TrialPay.Init();
        TrialPay.DisplayOfferwall();
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offers wall-vic for 0123456789abcdef", shadowOf(wall).getMessage().toString());
        // Dismissing and idling the looper reports the close event 1 before the interstitial
        // opens.
        wall.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        TrialPay.DisplayIntersticial();
        AlertDialog inter = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offers inter-vic for 0123456789abcdef", shadowOf(inter).getMessage().toString());

        assertEquals(Arrays.asList("AndroidTrialpayEventCallback(2)", "AndroidTrialpayEventCallback(1)",
                "AndroidTrialpayEventCallback(2)"), EngineLog.lines());
    }

    @Test
    public void anUnsetIdOpensNothing() {
        // Nulling the id before Init leaves no interstitial registered, so the display below has
        // nothing to show.
        TrialPay.m_intersticialId = null;
        TrialPay.Init();
        TrialPay.DisplayIntersticial();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Collections.emptyList(), EngineLog.lines());
    }
}
