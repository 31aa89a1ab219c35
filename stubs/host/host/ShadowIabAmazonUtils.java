/*
 * Native engine stand-in for IabAmazonUtils: each native method records its call into EngineLog.
 */
package host;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.Iab.Amazon.IabAmazonUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;

@Implements(IabAmazonUtils.class)
public class ShadowIabAmazonUtils {

    @Implementation
    protected static void AmazonInitCallback(String userId) {
        EngineLog.record("AmazonInitCallback", userId);
    }

    @Implementation
    protected static void AmazonBuyCallback(int requestId, int status, Sku sku) {
        EngineLog.record("AmazonBuyCallback", requestId, status, sku);
    }

    @Implementation
    protected static void AmazonGetSkusCallback(int status, ArrayList<Sku> skus) {
        EngineLog.record("AmazonGetSkusCallback", status, skus);
    }

    @Implementation
    protected static void AmazonPurchasedSkusCallback(int status, ArrayList<Sku> sku) {
        EngineLog.record("AmazonPurchasedSkusCallback", status, sku);
    }
}
