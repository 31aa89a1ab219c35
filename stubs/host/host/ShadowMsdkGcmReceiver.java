/*
 * Native engine stand-in for MsdkGcmReceiver: the native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

@Implements(MsdkGcmReceiver.class)
public class ShadowMsdkGcmReceiver extends ShadowBroadcastReceiver {

    @Implementation
    public static void PushNotificationCallback(String jsonData) {
        EngineLog.record("PushNotificationCallback", jsonData);
    }
}
