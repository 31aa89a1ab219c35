/*
 * Tests IabGooglePlayUtils against an in-process InAppBillingService fake that Robolectric hands
 * back for the Play Store's billing bind intent. Each test resets the static service and broadcast
 * receiver, then registers the fake with one product, "gems". connect initializes and runs the
 * main looper so the service connection is delivered before any request; requests before that fail
 * at once. Purchases go out as an intent sender with request code 8004, and the fake's result is
 * fed back through Iab_onActivityResult, as the activity would. The await helper clears the log
 * after each match so the next await cannot find an older call.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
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

    private Activity activity;
    private ShadowApplication app;
    private InAppBillingService store;

    @Before
    public void setUp() {
        EngineLog.clear();
        // Both fields are static; a service or receiver left from a previous test would skip
        // binding and registration.
        IabGooglePlayUtils.mService = null;
        IabGooglePlayUtils.mBroadcastReceiver = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, 5);
        app = shadowOf(RuntimeEnvironment.getApplication());
        store = new InAppBillingService(activity);
        store.addProduct("gems", "inapp", "$1.99", "USD", "Gems", "Bag");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding is only answered for this exact action and package, so the utils must build the
        // same intent to reach the fake.
        app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
    }

    private void connect() throws Exception {
        IabGooglePlayUtils.Iab_Initialization();
        // The service connection callback is posted to the main looper and has not run until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EngineLog.Call await(String name) throws InterruptedException {
        EngineLog.Call call = EngineLog.await(name);
        EngineLog.clear();
        return call;
    }

    /**
     * The fake is told to accept payment first; the purchase then returns RESPONSE_CODE 0,
     * launches request 8004, and its result yields a buy callback "0 0" whose third argument is
     * the bought sku.
     */
    private Sku buyPaidGems() throws Exception {
        store.pay("gems");
        assertEquals(0, IabGooglePlayUtils.Iab_PurchaseSku(7, "gems", "inapp").getInt("RESPONSE_CODE"));
        assertEquals(8004, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult result = store.buyResult();
        IabGooglePlayUtils.Iab_onActivityResult(8004, result.getResultCode(), result.getResultData());
        EngineLog.Call call = await("GooglePlayBuyCallback");
        assertEquals("0 0", call.args[0] + " " + call.args[1]);
        return (Sku) call.args[2];
    }

    @Test
    public void initializationBindsWhileDisconnectedOnlyAndQuitUnbinds() throws Exception {
        // The second connect while still bound answers -1; after the simulated disconnect, the
        // third binds again and answers 0, leaving two bound connections.
        connect();
        connect();
        app.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        connect();
        assertEquals(List.of("GooglePlayInitCallback(0)", "GooglePlayInitCallback(-1)", "GooglePlayInitCallback(0)"), EngineLog.lines());
        assertEquals(2, app.getBoundServiceConnections().size());
        IabGooglePlayUtils.IabOnQuit();
        // Quitting unbinds only the current connection.
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void productsAreAskedInChunksAndHandedToTheEngine() throws Exception {
        ArrayList<String> ids = new ArrayList<String>();
        // 24 filler products plus "gems" and "vip" make 26 ids in one request.
        for (int i = 0; i < 24; ++i) {
            store.addProduct("item" + i, "inapp", "1,00 €", "EUR", "Item", "");
            ids.add("item" + i);
        }
        store.addProduct("vip", "subs", "$4.99", "USD", "VIP", "");
        ids.addAll(List.of("gems", "vip"));
        connect();
        IabGooglePlayUtils.Iab_AsynchGetSkus(ids);
        EngineLog.Call call = await("GooglePlayGetSkusCallback");

        assertEquals(0, call.args[0]);
        ArrayList<?> skus = (ArrayList<?>) call.args[1];
        // All 26 come back in the order asked: "gems" at index 24, "vip" at 25.
        assertEquals(26, skus.size());
        Sku gems = (Sku) skus.get(24);
        // An "inapp" product is typed Managed, and "$1.99" splits into price 1.99 and currency
        // USD.
        assertEquals("gems Gems Bag $1.99 1.99 USD Managed",
                gems.id + " " + gems.title + " " + gems.description + " " + gems.formattedPrice + " " + gems.price + " " + gems.currency + " " + gems.type);
        assertEquals(Sku.SkuType.Subscription, ((Sku) skus.get(25)).type);
    }

    @Test
    public void productAndRestoreErrorsReachTheEngine() throws Exception {
        // Before connecting, a null list is refused at once with -2, so the log is read without
        // awaiting.
        IabGooglePlayUtils.Iab_AsynchGetSkus(null);
        assertEquals(List.of("GooglePlayGetSkusCallback(-2, null)"), EngineLog.lines());
        EngineLog.clear();
        connect();
        // With billing off in the fake, both the product query and the restore answer 3 with no
        // skus.
        store.setBillingAvailable(false);
        IabGooglePlayUtils.Iab_AsynchGetSkus(new ArrayList<String>(List.of("gems")));
        assertEquals("GooglePlayGetSkusCallback(3, null)", await("GooglePlayGetSkusCallback").toString());
        IabGooglePlayUtils.Iab_purchasedSkus();
        assertEquals("GooglePlayPurchasedSkusCallback(3, null)", await("GooglePlayPurchasedSkusCallback").toString());
    }

    @Test
    public void paidPurchaseGivesTheSkuWithItsReceipt() throws Exception {
        connect();
        Sku sku = buyPaidGems();
        JSONObject receipt = new JSONObject(sku.completeReceipt);
        // The caller's id 7 travels as the receipt's developerPayload, and the token and order id
        // match the receipt JSON.
        assertEquals("gems " + receipt.getString("purchaseToken") + " " + receipt.getString("orderId") + " 7 null", // the store can't sign
                sku.id + " " + sku.purchaseToken + " " + sku.orderId + " " + receipt.getString("developerPayload") + " " + sku.signature);
        assertEquals(7, IabGooglePlayUtils.Iab_PurchaseSku(8, "gems", "inapp").getInt("RESPONSE_CODE")); // already owned
    }

    @Test
    public void purchaseFailuresReachTheEngine() throws Exception {
        connect();
        EngineLog.clear();
        // The purchase's own callbacks are not awaited; only the three results fed below are
        // checked.
        IabGooglePlayUtils.Iab_PurchaseSku(7, "gems", "inapp");
        Instrumentation.ActivityResult unpaid = store.buyResult();
        IabGooglePlayUtils.Iab_onActivityResult(8004, unpaid.getResultCode(), unpaid.getResultData());
        // A successful result code with no data, like an unpaid purchase, gives -2; receipt JSON
        // that cannot be parsed gives -1.
        IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, null);
        Intent unreadable = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{broken");
        IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, unreadable);
        assertEquals(List.of("GooglePlayBuyCallback(0, -2, null)", "GooglePlayBuyCallback(0, -2, null)", "GooglePlayBuyCallback(0, -1, null)"),
                EngineLog.lines());
    }

    @Test
    public void ownedSkusAreRestoredAndConsumedOnce() throws Exception {
        Intent updates = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        connect();
        // The restore after a purchase must list that purchase's token first.
        Sku bought = buyPaidGems();
        IabGooglePlayUtils.Iab_purchasedSkus();
        EngineLog.Call owned = await("GooglePlayPurchasedSkusCallback");
        assertEquals(0, owned.args[0]);
        assertEquals(bought.purchaseToken, ((Sku) ((ArrayList<?>) owned.args[1]).get(0)).purchaseToken);

        IabGooglePlayUtils.Iab_consumeSku(3, bought.purchaseToken);
        assertEquals("GooglePlayConsumeCallback(3, 0, " + bought.purchaseToken + ")", await("GooglePlayConsumeCallback").toString());
        // Consuming an already consumed token gets the fake's answer 8 instead of 0.
        IabGooglePlayUtils.Iab_consumeSku(3, bought.purchaseToken);
        assertEquals(8, await("GooglePlayConsumeCallback").args[1]);

        IabGooglePlayUtils.Iab_purchasedSkus();
        // After the consume, the restore succeeds with an empty list.
        assertEquals("GooglePlayPurchasedSkusCallback(0, [])", await("GooglePlayPurchasedSkusCallback").toString());
        // Exactly one receiver for PURCHASES_UPDATED is registered by the connection, and
        // OnDestroy removes it.
        assertEquals(1, app.getReceiversForIntent(updates).size());
        IabGooglePlayUtils.OnDestroy();
        assertTrue(app.getReceiversForIntent(updates).isEmpty());
    }
}
