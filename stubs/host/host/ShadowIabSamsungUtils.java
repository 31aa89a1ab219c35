/*
 * Native engine stand-in for IabSamsungUtils: each native method records its call into EngineLog.
 */
package host;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.Iab.Samsung.IabSamsungUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;

@Implements(IabSamsungUtils.class)
public class ShadowIabSamsungUtils {

    @Implementation
    protected static void SamsungBuyCallback(int requestId, int result, Sku purchasedSku) {
        EngineLog.record("SamsungBuyCallback", requestId, result, purchasedSku);
    }

    @Implementation
    protected static void SamsungGetSkusCallback(int requestId, ArrayList<Sku> skus) {
        EngineLog.record("SamsungGetSkusCallback", requestId, skus);
    }

    @Implementation
    protected static void SamsungPurchasedSkusCallback(int requestId, ArrayList<Sku> skus) {
        EngineLog.record("SamsungPurchasedSkusCallback", requestId, skus);
    }

    @Implementation
    protected static void SamsungInitCallback(String result) {
        EngineLog.record("SamsungInitCallback", result);
    }
}
