/*
 * Stand-in for the Samsung IAP app: its service (bound for "com.sec.android.iap.service.iapService";
 * a test or the launcher binds it in Robolectric as if the app were installed) and its payment
 * screen. It sells from the catalogue its owner sets with addItem and answers unpaid: a payment
 * comes back cancelled and the inbox stays empty, unless pay(itemId) lets the next payment of that
 * item go through. Its status codes: 0 ok, -1001 the app needs an update (setUpToDate(false)),
 * -1002 init not done or failed, -1003 unknown mode (it knows 0 and 1), -1007 unknown item group.
 */
package com.sec.android.iap;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IAPService extends IAPConnector.Stub {

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> groups = new LinkedHashMap<String, String>();
    private final List<JSONObject> inbox = new ArrayList<JSONObject>();
    private final Set<String> paid = new HashSet<String>();
    private boolean upToDate = true;
    private boolean initialized;
    private int payments;

    public synchronized void addItem(String groupId, String itemId, String reserved1, String name, String description, String price,
            String currencyUnit, String type) {
        try {
            catalogue.put(itemId, new JSONObject().put("mItemId", itemId).put("mReserved1", reserved1).put("mItemName", name)
                    .put("mItemDesc", description).put("mItemPrice", price).put("mCurrencyUnit", currencyUnit).put("mType", type));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        groups.put(itemId, groupId);
    }

    public synchronized void pay(String itemId) {
        paid.add(itemId);
    }

    public synchronized void setUpToDate(boolean current) {
        upToDate = current;
    }

    private static Bundle status(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("STATUS_CODE", code);
        if (code != 0) {
            bundle.putString("ERROR_STRING", "status " + code);
        }
        return bundle;
    }

    @Override
    public synchronized Bundle init(int mode) {
        initialized = false;
        if (!upToDate) {
            return status(-1001);
        }
        if (mode != 0 && mode != 1) {
            return status(-1003);
        }
        initialized = true;
        return status(0);
    }

    private ArrayList<String> page(List<JSONObject> items, int startNum, int endNum) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = startNum - 1; i < Math.min(endNum, items.size()); ++i) {
            list.add(items.get(i).toString());
        }
        return list;
    }

    @Override
    public synchronized Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) {
        if (!initialized) {
            return status(-1002);
        }
        if (!groups.containsValue(itemGroupId)) {
            return status(-1007);
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Map.Entry<String, JSONObject> entry : catalogue.entrySet()) {
            if (groups.get(entry.getKey()).equals(itemGroupId)) {
                items.add(entry.getValue());
            }
        }
        Bundle bundle = status(0);
        bundle.putStringArrayList("RESULT_LIST", page(items, startNum, endNum));
        return bundle;
    }

    @Override
    public synchronized Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate, String endDate) {
        if (!initialized) {
            return status(-1002);
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject item : inbox) {
            String date = item.optString("mPurchaseDate");
            if (groups.get(item.optString("mItemId")).equals(itemGroupId) && date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0) {
                items.add(item);
            }
        }
        Bundle bundle = status(0);
        bundle.putStringArrayList("RESULT_LIST", page(items, startNum, endNum));
        return bundle;
    }

    /** What the payment screen started with this request gives back to the game's activity. */
    public synchronized Instrumentation.ActivityResult payment(Intent request) {
        String itemId = request.getStringExtra("ITEM_ID");
        if (!catalogue.containsKey(itemId) || !paid.remove(itemId)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent());
        }
        ++payments;
        JSONObject purchase;
        try {
            purchase = new JSONObject(catalogue.get(itemId).toString()).put("mPaymentId", "payment." + payments)
                    .put("mPurchaseDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        inbox.add(purchase);
        Intent data = new Intent().putExtra("STATUS_CODE", 0).putExtra("RESULT_OBJECT", purchase.toString());
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }
}
