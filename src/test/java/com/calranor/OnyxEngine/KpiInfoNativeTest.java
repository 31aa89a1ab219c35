/*
 * Checks that KpiInfoNative and OnyxActivity report device, locale, display, manifest and network
 * facts from a Robolectric activity. The first test sets the default locale and the secure Android
 * id, then compares each getter with the value it should come from. The second test switches the
 * shadowed active network between connected, connecting and none.
 */
package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KpiInfoNativeTest {

    @Test
    public void deviceFactsComeFromTheDeviceAndTheManifest() {
        // Canadian French makes language come out as "fr" and country as "CA" below.
        Locale.setDefault(Locale.CANADA_FRENCH);
        OnyxActivity activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        // Written after setup, so the test expects deviceID to read the setting when called rather
        // than at creation.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals(Build.BRAND + " " + Build.MODEL + "@" + Build.DEVICE, KpiInfoNative.brand());
        assertEquals(Build.VERSION.RELEASE, KpiInfoNative.systemVersion());
        // The expected form is a four-digit year, month and day, a T, a time with milliseconds and
        // a signed four-digit zone offset; on failure, the message shows the actual value.
        assertTrue(KpiInfoNative.currentDate(), KpiInfoNative.currentDate().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        assertEquals("fr", KpiInfoNative.language());
        assertEquals("fr", OnyxActivity.GetSystemLanguage());
        assertEquals("CA", KpiInfoNative.country());
        assertEquals("9774d56d682e549c", KpiInfoNative.deviceID());
        assertEquals("invalid", KpiInfoNative.idsUserId());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The resolution is width by height in pixels, taken from the display metrics.
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, KpiInfoNative.screenResolution());
        assertEquals("msdk_branch", KpiInfoNative.channelID());
        assertEquals("true", KpiInfoNative.isRelease());
        assertEquals("1", KpiInfoNative.appVersionCode());
        assertEquals("1.0", KpiInfoNative.appVersionName());
    }

    @Test
    public void networkAvailabilityFollowsTheActiveNetwork() {
        OnyxActivity activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only a network in the CONNECTED state counts as available; CONNECTING and no active
        // network both give false.
        assertTrue(OnyxActivity.IsNetworkAvailable());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(OnyxActivity.IsNetworkAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(OnyxActivity.IsNetworkAvailable());
    }
}
