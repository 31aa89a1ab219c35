/*
 * Connects the game's native code to the device's in-app purchase package com.sec.android.iap
 * through the static native callbacks declared below. Iab_Initialization checks that the package
 * is installed and that its signature matches, then opens its account activity. When the game
 * activity forwards that result to onActivityResult, the IAP service is bound and initialised, and
 * mIAPConnector is set. Iab_AsynchGetSkus and Iab_purchasedSkus query through that connector. The
 * item list also fills m_identifiers, which Iab_PurchaseSku needs before it can open the payment
 * activity, and that purchase's result comes back through onActivityResult under request code
 * 1000.
 */
package ubisoft.mobile.mobileSDK.Iab.Samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.iap.IAPConnector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabSamsungUtils
{
	/**
	 * Compared in isValidIAPPackage with the hashCode of the first signing signature of the IAP
	 * package.
	 */
	private static final int        IAP_SIGNATURE_HASHCODE = 2055122763;
	/**
	 * Set only in onServiceConnected and cleared on disconnect, so item and inbox queries work
	 * only after initialisation has reached that point.
	 */
	private static IAPConnector     mIAPConnector;
	/**
	 * Set from p_devMode and passed to both init and getItemList.
	 */
	private static int              MODE                   = 0;
	private static String           ITEM_GROUP_ID          = null;
	/**
	 * Holds only the most recent purchase's request id, which the purchase branch of
	 * onActivityResult reports back. Each Iab_PurchaseSku call overwrites it.
	 */
	private static byte             BuyRequest             = -1;

	/**
	 * Maps the game's sku id (mReserved1) to the store's item id (mItemId), filled by
	 * Iab_AsynchGetSkus. A repeated game id keeps the last store id seen.
	 */
	private static Hashtable<String, String> m_identifiers   = new Hashtable<String, String>();
	/*
	 * Samsung SDK API
	 * note: they have no purchase "id" or SkuId so we must create a fake and maintain a link between the two ...
	 */
	static native void        SamsungBuyCallback(int requestId, int result, final Sku purchasedSku);
	/**
	 * Result 0 means success, -1 means failure, and -2 is sent only for status -1007. The list is
	 * null on every non-zero result.
	 */
	static native void        SamsungGetSkusCallback(int requestId, ArrayList<Sku> skus);
	static native void        SamsungPurchasedSkusCallback(int requestId, ArrayList<Sku> skus);
	/**
	 * Receives a status string such as "success", "iab_not_installed" or "fail_init_update_iap".
	 */
	static native void        SamsungInitCallback(String result);

	static Hashtable<String, Integer> BuyRequestTable = new Hashtable<String, Integer>(); //SkuId, BuyRequest

	public static boolean isValidIAPPackage(Context _context)
	{
		try
		{
			// The package is read through the game activity's PackageManager. A missing package
			// throws and makes the method return false, as does any other exception, including an
			// empty signature array.
			Signature[] sigs = Utils.GetGameActivity().getPackageManager().getPackageInfo( "com.sec.android.iap", PackageManager.GET_SIGNATURES ).signatures;
			// The double negation is a plain equality test against the stored hash.
			return !( sigs[0].hashCode() != IAP_SIGNATURE_HASHCODE );
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Finishes asynchronously on the success path: the method returns as soon as the account
	 * activity is launched, and the final init status arrives later through SamsungInitCallback
	 * once onActivityResult sees request code 1001.
	 */
	public static void Iab_Initialization(String p_item_group_id, int p_devMode)
	{
    		{
			Log.v("MSDK", "-> Iab_Initialization(" + p_item_group_id + ", " + p_devMode + ")");
		}

		ITEM_GROUP_ID = p_item_group_id;
		MODE = p_devMode;
		PackageManager packageManager = Utils.GetGameActivity().getPackageManager();

		boolean IAB_not_installed = true;
		try
		{
			// Used only as an existence probe; NameNotFoundException is what marks the package as
			// absent.
			packageManager.getApplicationInfo("com.sec.android.iap", PackageManager.GET_META_DATA);
			IAB_not_installed = false;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			IAB_not_installed = true;
		}
		if (IAB_not_installed == true)
		{
			SamsungInitCallback("iab_not_installed");
		}
		else
		{
			if (isValidIAPPackage(Utils.GetGameActivity()) == true)
			{
        	                Log.v("MSDK", "Java Launch activity com.sec.android.iap.activity.AccountActivity");
				ComponentName com = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
				Intent intent = new Intent();
				intent.setComponent(com);
				// Request code 1001 routes this activity's result to the branch of
				// onActivityResult that binds the service.
				Utils.GetGameActivity().startActivityForResult(intent, 1001);
			}
			else
			{
				Log.e("MSDK", "Java Signature test fail for Samsung IAP");
				SamsungInitCallback("iab_package_invalid");
			}
		}
    		Log.v("MSDK", "<- Iab_Initialization");
	}

    	/**
    	 * Despite the name, the remote call runs on the calling thread and the callback fires
    	 * before the method returns. It depends on mIAPConnector having been set by a successful
    	 * initialisation.
    	 */
    	public static void Iab_AsynchGetSkus()
	{
		Log.d("MSDK", "-> IabSamsungUtils.GetItemList("+ ITEM_GROUP_ID + ")");
		try
		{
			Bundle result = mIAPConnector.getItemList(MODE, Utils.GetGameActivity().getPackageName(), ITEM_GROUP_ID, 1, 50, "10");
			int statusCode = result.getInt("STATUS_CODE");
			Log.d("MSDK", "IabSamsungUtils.GetItemList status code = " + statusCode);
			// Status -1007 is reported as -2 and any other non-zero status as -1, so the native
			// side can tell the two apart.
			if (statusCode == -1007)
			{
				String errorMessage = result.getString("ERROR_STRING");
				Log.d("MSDK", "IabSamsungUtils.GetItemList error message : " + errorMessage);
        			SamsungGetSkusCallback(-2, null);
			}
			else if (statusCode == 0)
			{
				ArrayList<Sku> skus = new ArrayList<Sku>();
				ArrayList<String> itemList = result.getStringArrayList("RESULT_LIST");
				for (String itemString : itemList)
				{
					Sku sku = new Sku();
					try
					{
						JSONObject jObject = new JSONObject(itemString);

						Log.i("MSDK", "item retrieved:");
						Log.i("MSDK", "\tid: " + jObject.getString("mItemId"));
						Log.i("MSDK", "\tname: " + jObject.getString("mItemName"));
						Log.i("MSDK", "\tprice: " + jObject.getString("mItemPrice"));
						Log.i("MSDK", "\tcurrency: " + jObject.getString("mCurrencyUnit"));
						Log.i("MSDK", "\tmReserved1: " + jObject.getString("mReserved1"));
						Log.i("MSDK", "\tmType: " + jObject.getString("mType"));
						FillSku(sku, jObject);
						// Only the item list supplies a description; inbox entries leave it unset.
						sku.description = jObject.getString("mItemDesc");
						String samsungId = jObject.getString("mItemId");
						// This entry is what later lets Iab_PurchaseSku turn the game's id into
						// the store's ITEM_ID.
						m_identifiers.put(sku.id, samsungId);
					}
					catch (JSONException e)
					{
						Log.e("MSDK", "JSONException: " + e.getMessage());
        					SamsungGetSkusCallback(-1, null);
						break;
					}
					skus.add(sku);
				}
        			SamsungGetSkusCallback(0, skus);
			}
			else
			{
				String errorMessage = result.getString("ERROR_STRING");
				Log.d("MSDK", "IabSamsungUtils.GetItemList error message : " + errorMessage);
        			SamsungGetSkusCallback(-1, null);
			}
		}
		catch (RemoteException e)
		{
			Log.e("MSDK", "RemoteException: " + e.getMessage());
        		SamsungGetSkusCallback(-1, null);
		}
		Log.d("MSDK", "<- IabSamsungUtils.GetItemList");
	}

	// Fills the fields that the item list and the inbox share: the game's id, title, price,
	// currency and type.
	private static void FillSku(Sku sku, JSONObject jObject) throws JSONException
	{
		// The Sku id is the game's own identifier from mReserved1, not the store's mItemId.
		sku.id = jObject.getString("mReserved1");
		sku.title = jObject.getString("mItemName");
		sku.price = Double.parseDouble(jObject.getString("mItemPrice"));
		sku.currency = jObject.getString("mCurrencyUnit");
		// The currency is appended with no separator, so a price of "0.99" and a unit of "USD"
		// give "0.99USD".
		sku.formattedPrice = jObject.getString("mItemPrice") + sku.currency;
		String type = jObject.getString("mType");
		// "00", "01" and "02" map to Consumable, Managed and Subscription, and any other code
		// falls back to Consumable.
		if (type.equals("00"))
			sku.type = Sku.SkuType.Consumable;
		else if (type.equals("01"))
			sku.type = Sku.SkuType.Managed;
		else if (type.equals("02"))
			sku.type = Sku.SkuType.Subscription;
		else
			sku.type = Sku.SkuType.Consumable;
	}

	public static void Iab_purchasedSkus()
	{
		Log.d("MSDK", "-> IabSamsungUtils.Iab_purchasedSkus()");
		// The inbox is queried from a fixed start date up to today, formatted as eight yyyyMMdd
		// digits to match that start value.
		Date date = Calendar.getInstance().getTime();
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String today = formatter.format(date); // date today
		try
		{
			Bundle result = mIAPConnector.getItemsInbox(Utils.GetGameActivity().getPackageName(), ITEM_GROUP_ID, 1, 50, "20130901", today);
			int statusCode = result.getInt("STATUS_CODE");
			Log.d("MSDK", "Iab_purchasedSkus.getItemsInbox status code = " + statusCode);
			if (statusCode != 0)
			{
				// handle error
				String errorMessage = result.getString("ERROR_STRING");
				Log.d("MSDK", "Iab_purchasedSkus.getItemsInbox error message : " + errorMessage);
        			SamsungPurchasedSkusCallback(-1, null);
			}
			else
			{
				ArrayList<Sku> skus = new ArrayList<Sku>();
				ArrayList<String> itemList = result.getStringArrayList("RESULT_LIST");
				// Unlike the item list, a malformed entry here is logged and skipped, and the
				// remaining entries are still reported.
				for (String itemString : itemList)
				{
					try
					{
						JSONObject jObject = new JSONObject(itemString);
						Log.i("MSDK", "item purchased:");
						Log.i("MSDK", "\tid: " + jObject.getString("mItemId"));
						Log.i("MSDK", "\tname: " + jObject.getString("mItemName"));
						Log.i("MSDK", "\tprice: " + jObject.getString("mItemPrice"));
						Log.i("MSDK", "\tcurrency: " + jObject.getString("mCurrencyUnit"));
						Log.i("MSDK", "\tmReserved1: " + jObject.getString("mReserved1"));
						Log.i("MSDK", "\tmType: " + jObject.getString("mType"));
						Log.i("MSDK", "\tmPurchaseDate: " + jObject.getString("mPurchaseDate"));
						Sku sku = new Sku();
						FillSku(sku, jObject);
						// The payment id becomes the purchase token, the same field
						// onActivityResult fills after a purchase.
						sku.purchaseToken = jObject.getString("mPaymentId");
						skus.add(sku);
					}
					catch (JSONException e)
					{
						Log.e("MSDK", "JSONException: " + e.getMessage());
					}
					
				}
        			SamsungPurchasedSkusCallback(0, skus);
			}
		}
		catch (RemoteException e)
		{
			Log.e("MSDK", "RemoteException: " + e.getMessage());
		}
		Log.d("MSDK", "<- IabSamsungUtils.Iab_purchasedSkus");
	}

	/**
	 * Returns 0 when the payment activity was launched and -1 when p_sku is not in m_identifiers,
	 * for example before a successful Iab_AsynchGetSkus. The purchase outcome comes later through
	 * SamsungBuyCallback.
	 */
	public static int Iab_PurchaseSku(byte p_requestID, String p_sku)
	{
    		int res = -1;

		Log.d("MSDK", "-> IabSamsungUtils.Iab_PurchaseSku("+p_requestID+", " + p_sku + ")");
		// Stored before the lookup, so even a rejected call replaces the pending request id.
		BuyRequest = p_requestID;

		if (m_identifiers.containsKey(p_sku))
		{
			Bundle bundle = new Bundle();
			bundle.putString("THIRD_PARTY_NAME", Utils.GetGameActivity().getPackageName());
			bundle.putString("ITEM_GROUP_ID", ITEM_GROUP_ID);
			bundle.putString("ITEM_ID", m_identifiers.get(p_sku));

			ComponentName com = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.PaymentMethodListActivity");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(com);
			intent.putExtras(bundle);
			// Request code 1000 routes the payment result to the purchase branch of
			// onActivityResult.
			Utils.GetGameActivity().startActivityForResult(intent, 1000); // onActivityResult
    			res = 0;
		}
		else
		{
			Log.w("MSDK", "identifier not present into m_identifiers");
			// Dumps every known mapping to the log so a mismatched id can be seen.
			Set<String> keys = m_identifiers.keySet();
			for(String key: keys)
			{
				Log.i("MSDK", "key[" + key + "] value[" + m_identifiers.get(key) + "]");
			}
		}
		Log.d("MSDK", "<- IabSamsungUtils.Iab_PurchaseSku: " + res);
    		return res;
	}

	/**
	 * Opens the store's product page for the IAP package through the samsungapps URI scheme. It is
	 * called when init reports status -1001.
	 */
	public static void UpdateVersionIAP()
	{
		Intent intent = new Intent();
		intent.setData(Uri.parse("samsungapps://ProductDetail/com.sec.android.iap"));
		// FLAG_INCLUDE_STOPPED_PACKAGES is added only on API level 12 and above.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) { // over 3.1
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		Utils.GetGameActivity().startActivity(intent);
	}

	/**
	 * The game activity must forward its results here. Only request codes 1001 (account, then
	 * service binding) and 1000 (payment) are handled; any other code is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("MSDK", "-> IabSamsungUtils.onActivityResult(" + requestCode + ", " + resultCode + ", data)");

		if (requestCode == 1001)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The connection reports through SamsungInitCallback: init status 0 gives
				// "success", -1001 gives "fail_init_update_iap" and opens the update page, any
				// other status or a null Bundle gives "fail_init", and a RemoteException gives
				// "fail_init_remote_exception".
				ServiceConnection serviceConn = new ServiceConnection()
				{
					@Override
					public void onServiceDisconnected (ComponentName name)
					{
						Log.e("MSDK", "Fail IabSamsungUtils.onActivityResult: onServiceDisconnected");
						mIAPConnector = null;
        					// Fires even after an earlier "success", so the native side can see a
        					// lost service.
        					SamsungInitCallback("fail_service_Connection");
					}

					@Override
					public void onServiceConnected (ComponentName name, IBinder service)
					{
						mIAPConnector = IAPConnector.Stub.asInterface(service);
						try
						{
							int statusCode = 0;
							Bundle result = mIAPConnector.init(MODE);
							if (result != null)
							{
								statusCode = result.getInt("STATUS_CODE");
								if (statusCode == 0)
								{
        								SamsungInitCallback("success");
								}
								else if (statusCode == -1001)
								{
									String errorString = result.getString("ERROR_STRING");
									Log.e("MSDK", "statusCode (of the init) = " + statusCode);
									Log.e("MSDK", "error message: " + errorString);
        								SamsungInitCallback("fail_init_update_iap");
									UpdateVersionIAP();
								}
								else
								{
									String errorString = result.getString("ERROR_STRING");
									Log.e("MSDK", "statusCode (of the init) = " + statusCode);
									Log.e("MSDK", "error message: " + errorString);
        								SamsungInitCallback("fail_init");
        							}
							}
							else
							{
								Log.e("MSDK", "result == null");
        							SamsungInitCallback("fail_init");
        						}
						}
						catch (RemoteException e)
						{
        						SamsungInitCallback("fail_init_remote_exception");
        					}
					}
				};
				Intent serviceIntent = new Intent("com.sec.android.iap.service.iapService");
				// BIND_AUTO_CREATE starts the service if needed. onServiceConnected runs later on
				// the main thread, not during this call.
				Utils.GetGameActivity().bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
			}
			else
			{
				Log.e("MSDK", "Fail IabSamsungUtils.onActivityResult: resultCode = " + resultCode);
        			SamsungInitCallback("fail");
			}
		}
		else if (requestCode == 1000)
		{
			// Starts at 1 so that missing extras never count as success; only status 0 leads to a
			// buy callback on this path.
			int statusCode = 1;

			if (resultCode == Activity.RESULT_OK)
			{
				String paymentResults = "";
				Bundle extras = data.getExtras(); 
				if (extras != null)
				{
					statusCode = extras.getInt("STATUS_CODE");
					paymentResults = extras.getString("RESULT_OBJECT");
				}
				if (Activity.RESULT_OK == resultCode)
				{
					try
					{
						// With no extras, paymentResults stays empty and this parse throws, which
						// is logged in the catch below.
						JSONObject jObject = new JSONObject(paymentResults);
						String payemntId	= jObject.getString("mPaymentId");
						// mReserved1 is the game's id, so sku.id matches the ids that FillSku
						// produced for the item list.
						String itemId	= jObject.getString("mReserved1");
						if (statusCode == 0)
						{
					    		Sku sku = new Sku();
							sku.id = itemId;
							sku.purchaseToken = payemntId;
							Log.d("MSDK", "Java sku.id: " + sku.id);
							Log.d("MSDK", "Java sku.purchaseToken: " + sku.purchaseToken);
        						// Buy results are 0 for a completed purchase, 1 for a cancelled
        						// activity and 2 for any other result code.
        						SamsungBuyCallback(BuyRequest, 0, sku);
        					}
					}
					catch (JSONException e)
					{
						Log.e("MSDK", "Java IabSamsungUtils.onActivityResult JSONException: " + e.getMessage());
					}
				}
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{
        			SamsungBuyCallback(BuyRequest, 1, null);
    			}
    			else
    			{
        			SamsungBuyCallback(BuyRequest, 2, null);
			}
		}
		Log.d("MSDK", "<- IabSamsungUtils.onActivityResult");
	}
}
