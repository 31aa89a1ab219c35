/*
 * Native engine stand-in for TrialPay: the native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.ads.trialpay.TrialPay;

@Implements(TrialPay.class)
public class ShadowTrialPay {

    @Implementation
    public static void AndroidTrialpayEventCallback(int event_type) {
        EngineLog.record("AndroidTrialpayEventCallback", event_type);
    }
}
