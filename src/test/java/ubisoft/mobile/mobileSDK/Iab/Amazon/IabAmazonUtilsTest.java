/*
 * Drives IabAmazonUtils by handing the purchasing listener hand-built store responses, as if the
 * store had answered, then reads what reached the engine from EngineLog. Each test first
 * re-initializes the utils, empties the static BuyRequestTable and clears the log, so no request,
 * listener or callback carries over from an earlier test. Purchases are matched to the caller
 * through the request id stored in BuyRequestTable. Receipts reported by a purchase-updates
 * response are filtered by what was bought and consumed in this session, so the order of buy,
 * updates and consume calls matters.
 */
package ubisoft.mobile.mobileSDK.Iab.Amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.d;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Iab.Skus;
import ubisoft.mobile.mobileSDK.Utils;

/** No store app here. The SDK runs requests in turn: the last test (by name) waits out all of them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IabAmazonUtilsTest {

    /**
     * Shared user data attached to every response; its user id is what the init callback carries
     * on success.
     */
    private static final UserData USER = new UserDataBuilder().setUserId("amzn1.user").setMarketplace("US").build();
    /**
     * Taken from the SDK after initialization; tests call it directly in place of the store.
     */
    private PurchasingListener listener;

    @Before
    public void setUp() {
        Utils.SetGameActivity(Robolectric.buildActivity(Activity.class).setup().get(), 5);
        // The table is static, so entries left by a previous test would otherwise match this
        // test's request ids.
        IabAmazonUtils.BuyRequestTable.clear();
        IabAmazonUtils.Iab_Initialization();
        listener = d.e().a();
        // Initialization's own AmazonInitCallback still arrives after this clear, which is why the
        // last test can await it.
        EngineLog.clear();
    }

    /** The SDK retries the missing store for about 6 s per request before it answers FAILED. */
    private static Receipt receipt(String id, ProductType type) {
        return new ReceiptBuilder().setReceiptId(id).setSku("gems").setProductType(type).setPurchaseDate(new Date()).build();
    }

    /**
     * Answers a purchase as the store would, under the given request id, with USER attached and an
     * optional receipt.
     */
    private void bought(String requestId, PurchaseResponse.RequestStatus status, Receipt receipt) {
        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(RequestId.fromString(requestId))
                .setRequestStatus(status).setReceipt(receipt).setUserData(USER).build());
    }

    /**
     * Sends a successful updates response and returns the purchase tokens of the skus in the
     * second argument of the newest AmazonPurchasedSkusCallback.
     */
    private List<String> updates(Receipt... receipts) {
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setReceipts(List.of(receipts)).build());
        List<String> tokens = new ArrayList<String>();
        for (Object sku : (ArrayList<?>) EngineLog.last("AmazonPurchasedSkusCallback").args[1]) {
            tokens.add(((Sku) sku).purchaseToken);
        }
        return tokens;
    }

    /**
     * Its name sorts after the other three under NAME_ASCENDING.
     */
    @Test
    public void withoutTheStoreAppEveryRequestAnswersFailed() throws Exception {
        assertEquals("AmazonInitCallback(null)", EngineLog.await("AmazonInitCallback").toString());

        // The list holds a duplicate id; the answer is still the failure code -1 with no skus.
        IabAmazonUtils.Iab_AsynchGetSkus(new ArrayList<String>(List.of("gems", "gems")));
        assertEquals("AmazonGetSkusCallback(-1, null)", EngineLog.await("AmazonGetSkusCallback").toString());

        // 0 means the request was accepted; the failure comes later in the callback as status 1
        // for caller id 3, the same code a FAILED response gives.
        assertEquals(0, IabAmazonUtils.Iab_PurchaseSku(3, "gems"));
        EngineLog.Call buy = EngineLog.await("AmazonBuyCallback");
        assertEquals("3 1 gems", buy.args[0] + " " + buy.args[1] + " " + ((Sku) buy.args[2]).id);
        // The entry is removed once the answer arrives, even on failure.
        assertTrue(IabAmazonUtils.BuyRequestTable.isEmpty());

        IabAmazonUtils.Iab_purchasedSkus();
        assertEquals("AmazonPurchasedSkusCallback(-1, null)", EngineLog.await("AmazonPurchasedSkusCallback").toString());
    }

    @Test
    public void productDataBecomesTypedSkus() {
        Map<String, Product> products = new LinkedHashMap<String, Product>();
        // Three price formats: "$0.99" gives 0.99 and "$", "1,99 €" gives 1.99 and "€", "US$ 4.99"
        // gives 4.99 and "US$"; CONSUMABLE, ENTITLED and SUBSCRIPTION become Consumable, Managed
        // and Subscription.
        String[][] rows = { { "gems", "CONSUMABLE", "$0.99" }, { "level", "ENTITLED", "1,99 €" }, { "vip", "SUBSCRIPTION", "US$ 4.99" } };
        for (String[] row : rows) {
            products.put(row[0], new ProductBuilder().setSku(row[0]).setProductType(ProductType.valueOf(row[1])).setTitle("T")
                    .setDescription("D").setPrice(row[2]).setSmallIconUrl("").build());
        }
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setProductData(products)
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).build());

        EngineLog.Call call = EngineLog.last("AmazonGetSkusCallback");
        assertEquals(0, call.args[0]);
        assertEquals(List.of("gems T D $0.99 0.99 $ Consumable", "level T D 1,99 € 1.99 € Managed", "vip T D US$ 4.99 4.99 US$ Subscription"), Skus.describe(call.args[1]));
    }

    @Test
    public void purchasesReachTheEngineWithTheCallersRequestIdAndAreConsumedOnce() {
        // Each id doubles as a request id and as the name of the status it is answered with, so
        // valueOf maps it directly.
        String[] ids = { "SUCCESSFUL", "FAILED", "INVALID_SKU", "ALREADY_PURCHASED" };
        for (String id : ids) {
            IabAmazonUtils.BuyRequestTable.put(id, new IabAmazonUtils.BuyRequestInfos(5, "gems"));
            bought(id, PurchaseResponse.RequestStatus.valueOf(id), id.equals("SUCCESSFUL") ? receipt("r1", ProductType.CONSUMABLE) : null);
        }
        // A request id missing from the table still reaches the engine, as caller id 0, status -1
        // and no sku.
        bought("unknown", PurchaseResponse.RequestStatus.NOT_SUPPORTED, null);

        List<String> calls = new ArrayList<String>();
        for (EngineLog.Call call : EngineLog.calls()) {
            if (call.name.equals("AmazonBuyCallback")) {
                Sku sku = (Sku) call.args[2];
                calls.add(call.args[0] + " " + call.args[1] + " " + sku.id + " " + sku.purchaseToken);
            }
        }
        // Statuses map in order SUCCESSFUL 0, FAILED 1, INVALID_SKU 2, ALREADY_PURCHASED 3; only
        // the successful one has a sku with a token.
        assertEquals(List.of("5 0 gems r1", "5 1 gems null", "5 2 gems null", "5 3 gems null", "0 -1 null null"), calls);
        assertTrue(IabAmazonUtils.BuyRequestTable.isEmpty());

        // r1 was bought here, r2 elsewhere
        Receipt[] receipts = { receipt("r1", ProductType.CONSUMABLE), receipt("r2", ProductType.CONSUMABLE), receipt("r3", ProductType.ENTITLED) };
        // The entitled r3 is reported alongside r1 even though it was not bought in this test.
        assertEquals(List.of("r1", "r3"), updates(receipts));
        assertTrue(IabAmazonUtils.Iab_ConsumeSku("r1"));
        // Consuming the same receipt twice answers false the second time.
        assertFalse(IabAmazonUtils.Iab_ConsumeSku("r1"));
        // Once consumed, r1 drops out of later updates while the entitlement stays.
        assertEquals(List.of("r3"), updates(receipts));
    }

    @Test
    public void userDataGivesTheUserIdOrNull() {
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).build());
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.NOT_SUPPORTED).build());
        // A response without user data, here NOT_SUPPORTED, gives an init callback with null.
        assertEquals(List.of("AmazonInitCallback(amzn1.user)", "AmazonInitCallback(null)"), EngineLog.lines());
    }
}
