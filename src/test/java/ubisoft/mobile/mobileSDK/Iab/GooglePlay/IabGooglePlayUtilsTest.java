package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class IabGooglePlayUtilsTest {

    private static final Intent UPDATES = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    private Activity activity;
    private ShadowApplication app;
    private InAppBillingService store;

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
        IabGooglePlayUtils.mService = null;
        IabGooglePlayUtils.mServiceConn = null;
        IabGooglePlayUtils.mBroadcastReceiver = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, 5);
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        store = new InAppBillingService(application);
        store.addProduct("gems", "inapp", "$1.99", "USD", "Gems", "A bag of gems");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
    }

    private void connect() throws Exception {
        IabGooglePlayUtils.Iab_Initialization();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EngineLog.Call await(String name) throws InterruptedException {
        for (int i = 0; i < 500 && EngineLog.last(name) == null; ++i) {
            Thread.sleep(10);
        }
        EngineLog.Call call = EngineLog.last(name);
        EngineLog.clear();
        return call;
    }

    private Sku buyPaidGems() throws Exception {
        store.pay("gems");
        assertEquals(0, IabGooglePlayUtils.Iab_PurchaseSku(7, "gems", "inapp").getInt("RESPONSE_CODE"));
        assertEquals(8004, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult result = store.buyResult();
        IabGooglePlayUtils.Iab_onActivityResult(8004, result.getResultCode(), result.getResultData());
        EngineLog.Call call = await("GooglePlayBuyCallback");
        assertEquals(0, call.args[0]);
        assertEquals(0, call.args[1]);
        return (Sku) call.args[2];
    }

    @Test
    public void initializationBindsOnceTellsTheEngineAndQuitUnbinds() throws Exception {
        connect();
        connect();
        assertEquals(List.of("GooglePlayInitCallback(0)"), EngineLog.lines());
        assertEquals(1, app.getBoundServiceConnections().size());

        IabGooglePlayUtils.IabOnQuit();
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void disconnectTellsTheEngineMinusOne() throws Exception {
        connect();
        EngineLog.clear();
        app.getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName("com.android.vending", "Billing"));
        assertEquals(List.of("GooglePlayInitCallback(-1)"), EngineLog.lines());
        assertNull(IabGooglePlayUtils.mService);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productsAreAskedInChunksAndHandedToTheEngine() throws Exception {
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < 24; ++i) {
            store.addProduct("item" + i, "inapp", "1,00 €", "EUR", "Item " + i, "Item number " + i);
            ids.add("item" + i);
        }
        store.addProduct("vip", "subs", "$4.99", "USD", "VIP", "Monthly pass");
        ids.add("gems");
        ids.add("vip");
        connect();
        EngineLog.clear();

        IabGooglePlayUtils.Iab_AsynchGetSkus(ids);
        EngineLog.Call call = await("GooglePlayGetSkusCallback");
        assertEquals(0, call.args[0]);
        ArrayList<Sku> skus = (ArrayList<Sku>) call.args[1];
        assertEquals(26, skus.size());
        Sku gems = skus.get(24);
        assertEquals("gems Gems A bag of gems $1.99 1.99 USD Managed",
                gems.id + " " + gems.title + " " + gems.description + " " + gems.formattedPrice + " " + gems.price + " " + gems.currency + " " + gems.type);
        assertEquals(Sku.SkuType.Subscription, skus.get(25).type);
        assertEquals(4.99, skus.get(25).price, 0);
    }

    @Test
    public void productErrorsReachTheEngine() throws Exception {
        IabGooglePlayUtils.Iab_AsynchGetSkus(null);
        assertEquals(List.of("GooglePlayGetSkusCallback(-2, null)"), EngineLog.lines());

        connect();
        store.setBillingAvailable(false);
        EngineLog.clear();
        IabGooglePlayUtils.Iab_AsynchGetSkus(new ArrayList<String>(List.of("gems")));
        assertEquals(3, await("GooglePlayGetSkusCallback").args[0]);
    }

    @Test
    public void paidPurchaseGivesTheSkuWithItsReceipt() throws Exception {
        connect();
        Sku sku = buyPaidGems();
        JSONObject receipt = new JSONObject(sku.completeReceipt);
        assertEquals("gems", sku.id);
        assertEquals(receipt.getString("purchaseToken"), sku.purchaseToken);
        assertEquals(receipt.getString("orderId"), sku.orderId);
        assertEquals("7", receipt.getString("developerPayload"));
        assertNull(sku.signature);

        Bundle again = IabGooglePlayUtils.Iab_PurchaseSku(8, "gems", "inapp");
        assertEquals(7, again.getInt("RESPONSE_CODE"));
        assertEquals(sku.completeReceipt, again.getString("INAPP_PURCHASE_DATA"));
    }

    @Test
    public void purchaseFailuresReachTheEngine() throws Exception {
        connect();
        EngineLog.clear();
        IabGooglePlayUtils.Iab_PurchaseSku(7, "gems", "inapp");
        Instrumentation.ActivityResult unpaid = store.buyResult();
        IabGooglePlayUtils.Iab_onActivityResult(8004, unpaid.getResultCode(), unpaid.getResultData());
        IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, null);
        Intent unreadable = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{broken");
        IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, unreadable);
        assertEquals(List.of("GooglePlayBuyCallback(0, -2, null)", "GooglePlayBuyCallback(0, -2, null)", "GooglePlayBuyCallback(0, -1, null)"),
                EngineLog.lines());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ownedSkusAreRestoredAndConsumedOnce() throws Exception {
        connect();
        Sku bought = buyPaidGems();

        IabGooglePlayUtils.Iab_purchasedSkus();
        EngineLog.Call owned = await("GooglePlayPurchasedSkusCallback");
        assertEquals(0, owned.args[0]);
        assertEquals(bought.purchaseToken, ((ArrayList<Sku>) owned.args[1]).get(0).purchaseToken);

        IabGooglePlayUtils.Iab_consumeSku(3, bought.purchaseToken);
        assertEquals("GooglePlayConsumeCallback(3, 0, " + bought.purchaseToken + ")", await("GooglePlayConsumeCallback").toString());
        IabGooglePlayUtils.Iab_consumeSku(3, bought.purchaseToken);
        assertEquals(8, await("GooglePlayConsumeCallback").args[1]);

        IabGooglePlayUtils.Iab_purchasedSkus();
        assertEquals("GooglePlayPurchasedSkusCallback(0, [])", await("GooglePlayPurchasedSkusCallback").toString());
        assertEquals(1, app.getReceiversForIntent(UPDATES).size());

        IabGooglePlayUtils.OnDestroy();
        assertTrue(app.getReceiversForIntent(UPDATES).isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void restoreErrorReachesTheEngine() throws Exception {
        connect();
        store.setBillingAvailable(false);
        IabGooglePlayUtils.Iab_purchasedSkus();
        assertEquals("GooglePlayPurchasedSkusCallback(3, null)", await("GooglePlayPurchasedSkusCallback").toString());
    }
}
