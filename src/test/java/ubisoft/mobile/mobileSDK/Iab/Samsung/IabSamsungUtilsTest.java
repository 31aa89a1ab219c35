/*
 * Tests IabSamsungUtils against an IAPService fake holding three items in "group", bound for the
 * IAP service intent. Initialization answers from the installed-package check, and connect then
 * feeds the account screen's answer through onActivityResult with code 1001 and idles the looper
 * so binding and the init call complete. The item list must be fetched before purchasing, since
 * purchases are looked up by game id among the loaded items. Each purchase starts an activity for
 * result with code 1000 whose intent the fake turns into a payment result, which the test feeds
 * back through onActivityResult.
 */
package ubisoft.mobile.mobileSDK.Iab.Samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.sec.android.iap.IAPService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Iab.Skus;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class IabSamsungUtilsTest {

    private Activity activity;
    private IAPService iap;

    @Before
    public void setUp() {
        EngineLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.SetGameActivity(activity, 5);
        iap = new IAPService();
        iap.addItem("group", "000001", "gems", "G", "Bag", "0.99", "USD", "00");
        iap.addItem("group", "000002", "level", "L", "Map", "1.99", "USD", "01");
        iap.addItem("group", "000003", "vip", "V", "Pass", "4.99", "USD", "02");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.android.iap.service.iapService"), new ComponentName("com.sec.android.iap", "IAPService"), iap);
    }

    /** Initialization (no IAP app here), then the account screen's answer. */
    private void connect(String group, int mode, int accountResult) {
        // With no IAP package installed, initialization's own callback is iab_not_installed, so
        // the log is cleared to keep only the account answer's callbacks.
        IabSamsungUtils.Iab_Initialization(group, mode);
        EngineLog.clear();
        IabSamsungUtils.onActivityResult(1001, accountResult, null);
        // Binding to the fake service and the init request complete only once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializationChecksTheIapAppAndItsSignature() {
        // The first call finds no IAP package; after installing one with this signature, the
        // second call rejects it, and neither starts the account screen.
        IabSamsungUtils.Iab_Initialization("group", 0);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sec.android.iap";
        info.signatures = new Signature[] { new Signature("0102") };
        shadowOf(activity.getPackageManager()).installPackage(info);
        IabSamsungUtils.Iab_Initialization("group", 0);

        assertEquals(List.of("SamsungInitCallback(iab_not_installed)", "SamsungInitCallback(iab_package_invalid)"), EngineLog.lines());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void accountResultBindsTheServiceAndInitAnswersOrFails() {
        connect("group", 0, Activity.RESULT_OK);
        assertEquals(List.of("SamsungInitCallback(success)"), EngineLog.lines());
        // Mode 5 fails initialization with fail_init; a cancelled account screen gives fail.
        connect("group", 5, Activity.RESULT_OK);
        assertEquals(List.of("SamsungInitCallback(fail_init)"), EngineLog.lines());
        connect("group", 0, Activity.RESULT_CANCELED);
        assertEquals(List.of("SamsungInitCallback(fail)"), EngineLog.lines());
        // An out-of-date fake fails with fail_init_update_iap and opens the IAP app's page in the
        // Samsung store.
        iap.setUpToDate(false);
        connect("group", 0, Activity.RESULT_OK);
        assertEquals(List.of("SamsungInitCallback(fail_init_update_iap)"), EngineLog.lines());
        assertEquals("samsungapps://ProductDetail/com.sec.android.iap", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void itemListBecomesSkus() {
        connect("group", 0, Activity.RESULT_OK);
        IabSamsungUtils.Iab_AsynchGetSkus();
        EngineLog.Call call = EngineLog.last("SamsungGetSkusCallback");
        assertEquals(0, call.args[0]);
        // The formatted price is price and currency joined without a space, as in "0.99USD".
        assertEquals(List.of("gems G Bag 0.99USD 0.99 USD Consumable", "level L Map 1.99USD 1.99 USD Managed", "vip V Pass 4.99USD 4.99 USD Subscription"),
                Skus.describe(call.args[1]));
    }

    @Test
    public void itemListAndInboxErrorsReachTheEngine() {
        // An unknown group makes the item list answer -2.
        connect("nogroup", 0, Activity.RESULT_OK);
        IabSamsungUtils.Iab_AsynchGetSkus();
        assertEquals("SamsungGetSkusCallback(-2, null)", EngineLog.last("SamsungGetSkusCallback").toString());
        // After a failed initialization, both item list and inbox answer -1.
        connect("group", 5, Activity.RESULT_OK);
        IabSamsungUtils.Iab_AsynchGetSkus();
        IabSamsungUtils.Iab_purchasedSkus();
        assertEquals(List.of("SamsungInitCallback(fail_init)", "SamsungGetSkusCallback(-1, null)", "SamsungPurchasedSkusCallback(-1, null)"),
                EngineLog.lines());
    }

    @Test
    public void purchaseGivesTheSkuAndPaymentIdOrFails() {
        connect("group", 0, Activity.RESULT_OK);
        IabSamsungUtils.Iab_AsynchGetSkus();
        // The item is marked paid in the fake before the purchase starts.
        iap.pay("000001");
        assertEquals(0, IabSamsungUtils.Iab_PurchaseSku((byte) 4, "gems"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        Instrumentation.ActivityResult result = iap.payment(started.intent);
        IabSamsungUtils.onActivityResult(1000, result.getResultCode(), result.getResultData());
        EngineLog.Call call = EngineLog.last("SamsungBuyCallback");
        // The callback carries the caller's byte id 4, status 0 and the payment id "payment.1" as
        // the purchase token.
        assertEquals("4 0 gems payment.1", call.args[0] + " " + call.args[1] + " " + ((Sku) call.args[2]).id + " " + ((Sku) call.args[2]).purchaseToken);

        IabSamsungUtils.Iab_purchasedSkus();
        assertEquals(0, EngineLog.last("SamsungPurchasedSkusCallback").args[0]);

        // A game id not in the loaded item list is refused with -1 and no activity is started.
        assertEquals(-1, IabSamsungUtils.Iab_PurchaseSku((byte) 5, "unknown"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        IabSamsungUtils.Iab_PurchaseSku((byte) 5, "level");
        Instrumentation.ActivityResult unpaid = iap.payment(shadowOf(activity).getNextStartedActivityForResult().intent);
        EngineLog.clear();
        IabSamsungUtils.onActivityResult(1000, unpaid.getResultCode(), unpaid.getResultData());
        IabSamsungUtils.onActivityResult(1000, Activity.RESULT_FIRST_USER, null);
        // An unpaid payment result gives status 1, a RESULT_FIRST_USER result with no data gives
        // 2.
        assertEquals(List.of("SamsungBuyCallback(5, 1, null)", "SamsungBuyCallback(5, 2, null)"), EngineLog.lines());
    }

    @Test
    public void purchasedSkusGiveTheGameIdsAndPaymentIdsOfTheInbox() {
        connect("group", 0, Activity.RESULT_OK);
        IabSamsungUtils.Iab_AsynchGetSkus();
        for (String[] item : new String[][] { { "000001", "gems" }, { "000003", "vip" } }) {
            iap.pay(item[0]);
            IabSamsungUtils.Iab_PurchaseSku((byte) 1, item[1]);
            // The payment results are never fed back, yet the inbox still lists both, since it is
            // read from the fake's own records.
            iap.payment(shadowOf(activity).getNextStartedActivityForResult().intent);
        }
        IabSamsungUtils.Iab_purchasedSkus();
        EngineLog.Call call = EngineLog.last("SamsungPurchasedSkusCallback");
        assertEquals(0, call.args[0]);
        // Inbox skus carry title and price but no description, in purchase order.
        assertEquals(List.of("gems G null 0.99USD 0.99 USD Consumable", "vip V null 4.99USD 4.99 USD Subscription"), Skus.describe(call.args[1]));
        List<?> skus = (List<?>) call.args[1];
        // Payment ids are numbered in the order paid, so gems has payment.1 and vip payment.2.
        assertEquals("payment.1 payment.2", ((Sku) skus.get(0)).purchaseToken + " " + ((Sku) skus.get(1)).purchaseToken);
    }
}
