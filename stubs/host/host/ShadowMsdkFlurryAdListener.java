/*
 * Native engine stand-in for MsdkFlurryAdListener: each native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.MsdkFlurryAdListener;

@Implements(MsdkFlurryAdListener.class)
public class ShadowMsdkFlurryAdListener {

    @Implementation
    protected void AndroidFlurryCallback(String adSpaceName, int result) {
        EngineLog.record("AndroidFlurryCallback", adSpaceName, result);
    }

    @Implementation
    protected void AndroidFlurryEventCallback(int p_eventType, String p_adSpace) {
        EngineLog.record("AndroidFlurryEventCallback", p_eventType, p_adSpace);
    }
}
