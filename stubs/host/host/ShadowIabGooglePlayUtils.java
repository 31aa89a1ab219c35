/*
 * Native engine stand-in for IabGooglePlayUtils: each native method records its call into EngineLog.
 */
package host;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.Iab.GooglePlay.IabGooglePlayUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;

@Implements(IabGooglePlayUtils.class)
public class ShadowIabGooglePlayUtils {

    @Implementation
    protected static void GooglePlayInitCallback(int response) {
        EngineLog.record("GooglePlayInitCallback", response);
    }

    @Implementation
    protected static void GooglePlayGetSkusCallback(int response, ArrayList<Sku> skus) {
        EngineLog.record("GooglePlayGetSkusCallback", response, skus);
    }

    @Implementation
    protected static void GooglePlayBuyCallback(int requestId, int response, Sku sku) {
        EngineLog.record("GooglePlayBuyCallback", requestId, response, sku);
    }

    @Implementation
    protected static void GooglePlayConsumeCallback(int requestId, int response, String skuToken) {
        EngineLog.record("GooglePlayConsumeCallback", requestId, response, skuToken);
    }

    @Implementation
    protected static void GooglePlayPurchasedSkusCallback(int response, ArrayList<Sku> skus) {
        EngineLog.record("GooglePlayPurchasedSkusCallback", response, skus);
    }
}
