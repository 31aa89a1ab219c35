/*
 * Stand-in for the Play Store app's billing service and its buy screen. A test (or the launcher)
 * binds it in Robolectric for the intent the game sends, as if the store were installed. It sells
 * from the catalogue its owner sets with addProduct and answers unpaid: the buy screen comes back
 * cancelled and nothing is owned, unless pay(productId) lets the next buy of that product go
 * through. It holds no signing key, so purchases carry no signature.
 * Response codes: 0 ok, 1 cancelled, 3 billing unavailable, 4 unknown product, 5 more than 20 ids
 * asked at once, 7 already owned, 8 not owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private final Set<String> paid = new HashSet<String>();
    private boolean billingAvailable = true;
    private int orders;
    private String buyingPackage;
    private String buyingSku;
    private String buyingPayload;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String productId, String type, String price, String currencyCode, String title, String description) {
        try {
            catalogue.put(productId, new JSONObject().put("productId", productId).put("type", type).put("price", price)
                    .put("price_currency_code", currencyCode).put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void pay(String productId) {
        paid.add(productId);
    }

    public synchronized void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // apiVersion is never checked here, unlike the Play Store's billing service, which answers
        // 3 for an API version it doesn't support.
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!billingAvailable) {
            return response(3);
        }
        if (ids.size() > 20) {
            return response(5);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            if (catalogue.containsKey(id)) {
                details.add(catalogue.get(id).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!billingAvailable) {
            return response(3);
        }
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            Bundle bundle = response(7);
            bundle.putString("INAPP_PURCHASE_DATA", owned.get(sku).toString());
            return bundle;
        }
        buyingPackage = packageName;
        buyingSku = sku;
        buyingPayload = developerPayload;
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, 0));
        return bundle;
    }

    /** What the buy screen started from the last buy intent gives back to the game's activity. */
    public synchronized Instrumentation.ActivityResult buyResult() {
        String sku = buyingSku;
        buyingSku = null;
        if (sku == null || !paid.remove(sku)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        ++orders;
        JSONObject purchase;
        try {
            purchase = new JSONObject().put("orderId", "order." + orders).put("packageName", buyingPackage).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", buyingPayload).put("purchaseToken", buyingPackage + ".token." + orders);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, purchase);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!billingAvailable) {
            return response(3);
        }
        // continuationToken is ignored and every owned item comes in one answer with no
        // INAPP_DATA_SIGNATURE_LIST or INAPP_CONTINUATION_TOKEN, unlike the Play Store's service,
        // which pages long lists and signs each purchase.
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (type.equals(catalogue.get(entry.getKey()).optString("type"))) {
                items.add(entry.getKey());
                data.add(entry.getValue().toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!billingAvailable) {
            return 3;
        }
        // A purchase is consumed whatever its type here, while the Play Store's service refuses to
        // consume subscriptions.
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }
}
