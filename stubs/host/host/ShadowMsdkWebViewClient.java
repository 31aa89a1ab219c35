/*
 * Native engine stand-in for the SDK's web view client: each native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.webview.WebviewUtils;

@Implements(WebviewUtils.MsdkWebViewClient.class)
public class ShadowMsdkWebViewClient {

    @Implementation
    public void CallbackUrlLoading(long instance, String url) {
        EngineLog.record("CallbackUrlLoading", instance, url);
    }

    @Implementation
    public void CallbackUrlLoaded(long instance, String url) {
        EngineLog.record("CallbackUrlLoaded", instance, url);
    }
}
