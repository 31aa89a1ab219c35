/*
 * Native engine stand-in for OfferwallActivity: the native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import ubisoft.mobile.mobileSDK.ads.trialpay.OfferwallActivity;

@Implements(OfferwallActivity.class)
public class ShadowOfferwallActivity extends ShadowActivity {

    @Implementation
    public static void AndroidTrialpayEventCallback(int event_type) {
        EngineLog.record("AndroidTrialpayEventCallback", event_type);
    }
}
