/*
 * Native engine stand-in for MsdkTapjoyUtils: each native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.ads.MsdkTapjoyUtils;

@Implements(MsdkTapjoyUtils.class)
public class ShadowMsdkTapjoyUtils {

    @Implementation
    public static void AndroidTapjoyConnectCallback(boolean p_success) {
        EngineLog.record("AndroidTapjoyConnectCallback", p_success);
    }

    @Implementation
    public static void AndroidTapjoyCallback(int p_eventType, byte p_adId, long p_instancePointer, String p_message, Object p_data) {
        EngineLog.record("AndroidTapjoyCallback", p_eventType, p_adId, p_instancePointer, p_message, p_data);
    }
}
