/*
 * Tests MsdkAdmob's interstitial flow with the shadowed active network set online or offline.
 * Results reach the engine log only after the main looper runs.
 */
package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import host.EngineLog;
import host.Gestures;

@RunWith(RobolectricTestRunner.class)
public class MsdkAdmobTest {

    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        // The log is cleared after the activity is built, so calls made during setup are not
        // counted.
        OnyxActivity activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        EngineLog.clear();
    }

    @Test
    public void interstitialLoadsOnlineAndIsShown() {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MsdkAdmob.initAdmob();
        // Shown before any load, it reports nothing.
        MsdkAdmob.showInterstitial();
        MsdkAdmob.loadInterstitial();
        // Nothing is logged yet, because the load result waits on the main looper until idle runs
        // it.
        assertTrue(EngineLog.calls().isEmpty());
        Gestures.idle(0);
        assertEquals(Arrays.asList("onInterstitial(5)"), EngineLog.lines());
        MsdkAdmob.showInterstitial();
        // Once loaded, showing adds exactly one engine call.
        assertEquals(1, EngineLog.calls().size());
    }

    @Test
    public void interstitialFailsOffline() {
        // With no active network, the load reports code 3 instead of 5.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MsdkAdmob.initAdmob();
        MsdkAdmob.loadInterstitial();
        Gestures.idle(0);
        assertEquals(Arrays.asList("onInterstitial(3)"), EngineLog.lines());
    }
}
