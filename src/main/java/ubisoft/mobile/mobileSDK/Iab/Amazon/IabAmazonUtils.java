/*
 * Bridges native code to the Amazon in-app purchasing service: static entry points start
 * asynchronous requests, and a registered listener turns each Amazon response into Sku objects
 * handed to native callbacks. Iab_Initialization must run first, because it opens the receipt
 * store and registers the listener that later responses need. Purchases are matched back to the
 * caller's request id through BuyRequestTable, keyed by the Amazon request id string. Consumable
 * receipts are recorded in SharedPreferences as PURCHASED or CONSUMED, so a receipt is fulfilled
 * once and only unconsumed consumables are listed as owned.
 */
package ubisoft.mobile.mobileSDK.Iab.Amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabAmazonUtils {
	/**
	 * Stored receipt states. A missing key reads as CONSUMED when listing purchases but as
	 * PURCHASED when consuming.
	 */
	final static int PURCHASED = 0;
	final static int CONSUMED = 1;

	/**
	 * To avoid double consume, we store the receipt status in SharedPreferences,
	 * and check if it has already been consumed
	 */
	static SharedPreferences receipts;

	/**
	 * BuyRequestInfos track the sku and requestId of buy request
	 *
	 */
	public static class BuyRequestInfos {
		public BuyRequestInfos(int p_requestId, String p_skuId) {
			requestId = p_requestId;
			skuId = p_skuId;
		}

		/**
		 * requestId is the caller's id echoed back in AmazonBuyCallback, and skuId fills the Sku
		 * when a purchase response carries no receipt.
		 */
		public final int requestId;
		public final String skuId;
	}

	/**
	 * BuyRequestTable keeps track of the BuyRequestInfos by Amazon request id
	 */
	static Hashtable<String, BuyRequestInfos> BuyRequestTable = new Hashtable<String, BuyRequestInfos>();

	/**
	 * Listener for Amazon callback functions
	 */
	private static class MsdkAmazonListener implements PurchasingListener {
		static boolean UserIdFound = false;

		public MsdkAmazonListener() {
		}

		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "onProductDataResponse: " + response.getRequestStatus().toString());

			switch (response.getRequestStatus()) {
			case SUCCESSFUL:

				for (final String s : response.getUnavailableSkus()) {
					Utils.LogT("MSDK", Utils.MSDK_LOG_WARNING, "Unavailable SKU:" + s);
				}
				ArrayList<Sku> skus = new ArrayList<Sku>();
				for (Map.Entry<String, Product> entry : response.getProductData().entrySet()) {
					Sku sku = new Sku();
					sku.id = entry.getKey();
					sku.description = entry.getValue().getDescription();
					sku.title = entry.getValue().getTitle();
					final ProductType type = entry.getValue().getProductType();

					switch (type) {
					case CONSUMABLE:
						sku.type = Sku.SkuType.Consumable;
						break;
					case ENTITLED:
						sku.type = Sku.SkuType.Managed;
						break;
					case SUBSCRIPTION:
						sku.type = Sku.SkuType.Subscription;
						break;
					default:
						Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "onItemDataResponse: case not handled for item type");
						AmazonGetSkusCallback(-1, null);
						break;
					}
					sku.formattedPrice = entry.getValue().getPrice();
					// Price and currency come from the localized price string, e.g. "$1.99" gives
					// 1.99 and "$".
					sku.price = IabUtils.findPrice(entry.getValue().getPrice());
					sku.currency = IabUtils.findCurrency(entry.getValue().getPrice());
					sku.completeReceipt = null;
					sku.orderId = null;
					sku.purchaseToken = null;
					skus.add(sku);
				}
				Utils.LogT("MSDK", Utils.MSDK_LOG_INFORMATION, "Amazon number of sku retrieved:" + skus.size());
				// Status 0 means success and -1 means failure, with a null list.
				IabAmazonUtils.AmazonGetSkusCallback(0, skus);
				break;
			default:
				IabAmazonUtils.AmazonGetSkusCallback(-1, null);
				break;
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "onPurchaseResponse: status(" + response.getRequestStatus().ordinal() + ")");

			// Iab_PurchaseSku stores ids as strings, so the response id is converted the same way
			// for the lookup.
			BuyRequestInfos reqInf = BuyRequestTable.get(response.getRequestId().toString());
			if (reqInf == null) {
				Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "amazon onPurchaseResponse BuyRequestTable doesn't contain the request id: " + response.getRequestId());
				// An unknown request still gets a callback, with caller id 0 and no sku id.
				reqInf = new BuyRequestInfos(0, null);
			}
			Sku sku = new Sku();
			// Receipt data is used when present; otherwise the sku recorded at purchase time is
			// used, with no token.
			if (response.getReceipt() != null) {
				Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onPurchaseResponse: received purchaseToken");
				sku.id = response.getReceipt().getSku();
				sku.purchaseToken = response.getReceipt().getReceiptId();
			} else {
				Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onPurchaseResponse: no receipt");
				sku.id = reqInf.skuId;
				sku.purchaseToken = null;
			}

			switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				// Marking the receipt PURCHASED lets Iab_ConsumeSku fulfil it once and keeps it in
				// purchase listings until consumed; commit writes before the native callback runs.
				SharedPreferences.Editor ed = receipts.edit();
				ed.putInt(sku.purchaseToken, PURCHASED);
				ed.commit();
				// Status codes passed on: 0 success, 1 failed, 2 invalid sku, 3 already purchased,
				// -1 anything else.
				IabAmazonUtils.AmazonBuyCallback(reqInf.requestId, 0, sku);
				break;
			case FAILED:
				IabAmazonUtils.AmazonBuyCallback(reqInf.requestId, 1, sku);
				break;
			case INVALID_SKU:
				IabAmazonUtils.AmazonBuyCallback(reqInf.requestId, 2, sku);
				break;
			case ALREADY_PURCHASED:
				IabAmazonUtils.AmazonBuyCallback(reqInf.requestId, 3, sku);
				break;
			default:
				Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "default case reached in Amazon IAP onPurchaseResponse");
				IabAmazonUtils.AmazonBuyCallback(reqInf.requestId, -1, sku);
				break;
			}
			// Removing the entry after the callback means each Amazon request id is answered once
			// and the table does not grow.
			BuyRequestTable.remove(response.getRequestId().toString());
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "onPurchaseUpdatesResponse: receipts(" + response.getReceipts().size() + ")");

			if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
				ArrayList<Sku> result = new ArrayList<Sku>();

				for (Receipt rcp : response.getReceipts()) {
					Sku sku = new Sku();
					sku.id = rcp.getSku();
					// A consumable is listed only if it is stored as PURCHASED; an unknown receipt
					// defaults to CONSUMED and is skipped. Entitled and subscription receipts are
					// always listed.
					if (rcp.getProductType() == ProductType.CONSUMABLE) {
						String receipId = rcp.getReceiptId();
						int status = receipts.getInt(receipId, CONSUMED);
						if (status == PURCHASED) {
							sku.purchaseToken = receipId;
							result.add(sku);
						}
					} else {
						sku.purchaseToken = rcp.getReceiptId();
						result.add(sku);
					}
				}
				AmazonPurchasedSkusCallback(0, result);
			} else {
			    AmazonPurchasedSkusCallback(-1, null);
			}
		}

		@Override
		public void onUserDataResponse(UserDataResponse response) {
			final UserDataResponse.RequestStatus status = response.getRequestStatus();
			// Statuses other than these three produce no init callback.
			switch (status) {
			case SUCCESSFUL:
				// A null user id in AmazonInitCallback signals that initialization failed.
				AmazonInitCallback(response.getUserData().getUserId());
				UserIdFound = true;
				break;
			case FAILED:
			case NOT_SUPPORTED:
				AmazonInitCallback(null);
				break;
			}
		}
	}

    /*
     * Native callbacks.
     */
    static native void AmazonInitCallback(String userId);
    static native void AmazonBuyCallback(int requestId, int status, Sku sku);
    static native void AmazonGetSkusCallback(int status, ArrayList<Sku> skus);
    static native void AmazonPurchasedSkusCallback(int status, ArrayList<Sku> sku);

    /**
     * Opens a per-package preferences file, registers the listener and requests user data, whose
     * result arrives in onUserDataResponse. Both Exceptions and Errors are caught, and each
     * reports failure through AmazonInitCallback(null).
     */
    public static void Iab_Initialization() {
        try {
            receipts = Utils.GetAppContext().getSharedPreferences(Utils.GetAppContext().getPackageName() + "msdk_amz_receipt", Context.MODE_PRIVATE);
            PurchasingService.registerListener(Utils.GetGameActivity(), new MsdkAmazonListener());
            PurchasingService.getUserData();
        } catch (Exception e) {
            Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "Amz Iab_Initialization " + e.getClass().getName() + " : " + e.getMessage());
            AmazonInitCallback(null);
        } catch (Error e) {
            Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "Amz Iab_Initialization error " + e.getClass().getName() + " : " + e.getMessage());
            AmazonInitCallback(null);
        }
    }

    public static int Iab_AsynchGetSkus(final ArrayList<String> p_skuList) {
        // getProductData takes a set, so duplicate ids collapse. The method returns 0 at once, and
        // results come in onProductDataResponse.
        final HashSet<String> set = new HashSet<String>();
        for (final String sku : p_skuList) {
            set.add(sku);
        }
        Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "Iab_AsynchGetSkus: initiateItemDataRequest");
        PurchasingService.getProductData(set);
        return 0;
    }

    public static int Iab_purchasedSkus() {
        // Result is delivered to onPurchaseUpdatesResponse
        PurchasingService.getPurchaseUpdates(false);
        return 0;
    }

    static public int Iab_PurchaseSku(final int p_requestId, final String p_skuId) {
        // The returned Amazon request id is the key that onPurchaseResponse later uses to find
        // this caller's request id.
        final String amazonBuyReqId = PurchasingService.purchase(p_skuId).toString();

        Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "Iab_PurchaseSku: " + amazonBuyReqId);
        BuyRequestTable.put(amazonBuyReqId, new BuyRequestInfos(p_requestId, p_skuId));
        return 0;
    }

    public static boolean Iab_ConsumeSku(final String p_receiptId) {
        boolean res = true;
        Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "Iab_ConsumeSku: " + p_receiptId + ")");

        // A missing key defaults to PURCHASED, so a receipt not recorded locally is still
        // fulfilled. Only a CONSUMED entry is refused, and the method then returns false.
        int status = receipts.getInt(p_receiptId, PURCHASED);

        if (status == PURCHASED) {
            // Amazon is notified of fulfillment before the receipt is marked CONSUMED locally.
            PurchasingService.notifyFulfillment(p_receiptId, FulfillmentResult.FULFILLED);
            final SharedPreferences.Editor ed = receipts.edit();
            ed.putInt(p_receiptId, CONSUMED);
            ed.commit();
        } else {
            Utils.LogT("MSDK", Utils.MSDK_LOG_WARNING, "Iab_ConsumeSku: item already consumed before");
            res = false;
        }
        return res;
    }
}
