/*
 * Native engine stand-in for MsdkAmzHandler: each native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIntentService;

import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkAmzHandler;

@Implements(MsdkAmzHandler.class)
public class ShadowMsdkAmzHandler extends ShadowIntentService {

    @Implementation
    public static void CallbackRegistration(String registrationId) {
        EngineLog.record("CallbackRegistration", registrationId);
    }

    @Implementation
    public static void PushNotificationCallback(String jsonData) {
        EngineLog.record("PushNotificationCallback", jsonData);
    }
}
