/*
 * Connects native code to the Play Store in-app billing service. Iab_Initialization binds the
 * service into the shared static mService, and every later query, purchase and consume call goes
 * through that binder. The asynchronous calls do not return their results: worker threads or the
 * activity-result path report them through the static native callbacks declared at the top, each
 * with a response code where 0 means success. A purchase happens in two steps: Iab_PurchaseSku
 * opens the store's buy screen, and Iab_onActivityResult later turns the returned intent into a
 * Sku for GooglePlayBuyCallback. Initialization must complete before the other calls, because they
 * dereference mService; IabOnQuit and OnDestroy release the binding and the purchases-updated
 * receiver.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabGooglePlayUtils{
	private static final String TAG 			= "[MSDK IAB]"; 
	
 	// Callback function declaration ---------------------------------------------------------------
 	// Init call back
 	static native  void GooglePlayInitCallback(int response );
 	// Get Product informations callback
 	static native void GooglePlayGetSkusCallback(int response, ArrayList<Sku> skus);
 	// Purchase a product
 	static native  void GooglePlayBuyCallback(int requestId, int response, Sku sku);
 	// comsumed callback
 	static native void GooglePlayConsumeCallback( int requestId, int response, String skuToken); 
 	// Already owned products
 	static native  void GooglePlayPurchasedSkusCallback(int response, ArrayList<Sku> skus);
 	
	
	/**
	 * Binder proxy to the billing service. It is null until onServiceConnected runs, and again
	 * after a disconnect or unbind. Iab_Initialization tests this null to decide whether to bind.
	 */
	static IInAppBillingService mService = null;
	/**
	 * Kept so that IabOnQuit and OnDestroy can pass the same connection instance to unbindService.
	 */
	static ServiceConnection mServiceConn = null;
	/**
	 * Receiver for purchases-updated broadcasts, registered lazily by the first Iab_purchasedSkus
	 * call; non-null means it is currently registered.
	 */
	static IabBroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Created once on demand and reused if the receiver is registered again after a teardown.
	 */
	static PromoCodeListener mPromoListener = null;
	
	/**
	 * Listener given to the broadcast receiver; on each purchases-updated broadcast it only writes
	 * an information log line.
	 */
	public static class PromoCodeListener implements IabBroadcastReceiver.IabBroadcastListener
	{

		@Override
		public void receivedBroadcast() {
			Utils.LogT(TAG,Utils.MSDK_LOG_INFORMATION,"TODO: Received a promo code !!!");
			// TODO gerer les promo code
		}
		
	}
	
	/**
	 * Fetches product details off the calling thread, in batches, and reports all collected Skus
	 * in one GooglePlayGetSkusCallback(0, skus) once every batch succeeds. The int return is
	 * always 0 and says nothing about the outcome. The worker thread drains the passed list, so
	 * the caller should not reuse it.
	 */
	public static int Iab_AsynchGetSkus(final ArrayList<String> p_skuList)
	{
		Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"->Iab_AsynchGetSkus(p_skus)");
		// A null list is reported with -2 directly on the calling thread, and no thread is
		// started.
		if ( p_skuList != null ){
			(new Thread(new Runnable() {
							public void run() {
								try {
									ArrayList<Sku> skus = new ArrayList<Sku>();
									ArrayList<String> skuSubList;
									// Each pass takes up to 19 ids off the front of the list; for
									// example, 45 distinct ids go out as requests of 19, 19 and 7.
									while ( p_skuList.size() > 0 ){
										// We need to split the array in smaller array
										// at most 19 items per request
										skuSubList = new ArrayList<String>(p_skuList.subList(0, Math.min(19,p_skuList.size())));
										// Removing the sent ids is what advances the loop;
										// removeAll drops every occurrence of those values.
										p_skuList.removeAll(skuSubList);
										
										Bundle querySkus = new Bundle();
										querySkus.putStringArrayList("ITEM_ID_LIST",skuSubList);
										// Uses billing API version 3 for one-time "inapp"
										// products. The reply bundle carries RESPONSE_CODE and, on
										// success, DETAILS_LIST, a list of JSON strings.
										Bundle skuDetails = mService.getSkuDetails(3,Utils.GetAppContext().getPackageName(), "inapp", querySkus);
										int response = skuDetails.getInt("RESPONSE_CODE");
										if ( response == 0){
											Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Iab_AsynchGetSkus success");
											ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
											
											// A missing DETAILS_LIST is treated as an empty batch
											// rather than an error.
											if(responseList != null) {
												for (String thisResponse : responseList) {
													try {
														JSONObject object = new JSONObject(thisResponse);
														Sku sku = new Sku();
														sku.description = object.getString("description");
														sku.formattedPrice = object.getString("price");
														sku.title = object.getString("title");
														sku.id = object.getString("productId");
														// Maps the store's type string onto SkuType: "inapp"
														// becomes Managed and "subs" becomes Subscription.
														if ( object.getString("type").equals("inapp")){
															sku.type = Sku.SkuType.Managed;
														}else{
															if ( object.getString("type").equals("subs")){
																sku.type = Sku.SkuType.Subscription;
															}else{
																Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_AsynchGetSkus: Unkown type of IAP item: " + object.getString("type"));
																GooglePlayGetSkusCallback(-2,null);
															}
														}
														sku.price = IabUtils.findPrice(sku.formattedPrice); //Extract the numeric price from the formatted string
														sku.currency = object.getString("price_currency_code");
														skus.add(sku);
														Utils.LogT(TAG,Utils.MSDK_LOG_INFORMATION,"Sku received: " + sku);
													} catch (JSONException e) {
														Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Can't parse json response in Iab_AsynchGetSkus");
														GooglePlayGetSkusCallback(-1,null);
													}
												}
											}
										}else{
											// Codes that index into error_code_string are logged
											// by name, others by raw value; for example, 4 logs
											// BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.
											if (response < error_code_string.length){
												Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_AsynchGetSkus error during request, response: " + error_code_string[response]);
											}else{
												Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_AsynchGetSkus error during request, response value: " + response);
											}
											// A failing batch ends the whole request: Skus
											// gathered from earlier batches are dropped, and the
											// callback gets the store's code with a null list.
											GooglePlayGetSkusCallback(response,null);
											
											return;
										}
									}
									// Reached only after the list is drained, so an empty input
									// list reports 0 with an empty Sku list.
									Utils.LogT(TAG,Utils.MSDK_LOG_VERBOSE,"Number of product received = " +skus.size());
									GooglePlayGetSkusCallback(0,skus);
								} catch (RemoteException e) {
									// Binder failures, a null mService and other throwables all
									// end as a -2 callback, so native code still hears back when
									// the worker thread fails.
									Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Remote Exception in IabGetSkus: " + e.getMessage());
									GooglePlayGetSkusCallback(-2,null);
								} catch (NullPointerException e) {
									Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"NullPointerException in IabGetSkus: " + e.getMessage());
									GooglePlayGetSkusCallback(-2,null);
								} catch (Exception e) {
									Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Exception [" + e.getClass().getName() + "] in IabGetSkus: " + e.getMessage());
									GooglePlayGetSkusCallback(-2,null);
								} catch (Error e) {
									Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Error [" + e.getClass().getName() + "] in IabGetSkus: " + e.getMessage());
									GooglePlayGetSkusCallback(-2,null);
								}
							}
						})).start();
			
		}else{
			Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"list of sku is null !");
			GooglePlayGetSkusCallback(-2,null);
		}
		return 0;
	}
			
	/**
	 * Log names for billing response codes, indexed by code value, so code 6 prints
	 * BILLING_RESPONSE_RESULT_ERROR; index 2 has no named code.
	 */
	private static String error_code_string[] = {	"BILLING_RESPONSE_RESULT_OK", 
													"BILLING_RESPONSE_RESULT_USER_CANCELED", 
													"EROR_NOT_DOCUMENTED = 2", 
													"BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", // 3
													"BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE", 	// 4
													"BILLING_RESPONSE_RESULT_DEVELOPER_ERROR", 		// 5
													"BILLING_RESPONSE_RESULT_ERROR", 				// 6
													"BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED",	// 7
													"BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED"};		// 8
 
 	/**
 	 * Starts an asynchronous bind to the billing service and returns before the connection exists.
 	 * Readiness is signalled only by GooglePlayInitCallback(0) from onServiceConnected. A call
 	 * made while mService is set only logs and triggers no callback.
 	 */
 	public static void Iab_Initialization() throws Exception 
 	{
		Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"->Iab_Initialization()");
		if ( mService == null){
			
			mServiceConn = new ServiceConnection() {
			   @Override
			   public void onServiceDisconnected(ComponentName name) {
			       // Clearing mService lets a later Iab_Initialization bind again; native code is
			       // told through the init callback with -1.
			       mService = null;
			       Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "onServiceConnected fail" );
			       GooglePlayInitCallback(-1);
			   }

			   @Override
			   public void onServiceConnected(ComponentName name, 
			      IBinder service) {
				   // Wraps the raw binder in the interface proxy that every billing call in this
				   // class uses.
				   mService = IInAppBillingService.Stub.asInterface(service);
				   Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "onServiceConnected success" );
				   GooglePlayInitCallback(0);
				   
			   }
			};

			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Pinning the package makes the bind go only to the Play Store app, not to any app
			// that declares this action.
			serviceIntent.setPackage("com.android.vending");
			// BIND_AUTO_CREATE starts the service if needed; the connection callbacks run later on
			// the main thread.
			Utils.GetAppContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		else
		{
			Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"IabInitialization already called, no need to call it again");
			
		}
		Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"<-Iab_Initialization()");
 	}
 	
 	// Purchase the product with the product ID p_prod_id
 	// Results of this call will be returned in the buy call back
	public static Bundle Iab_PurchaseSku(int p_requestId, String p_skuId, String p_skuType)
	{
		Utils.LogT(TAG,Utils.MSDK_LOG_VERBOSE,"->Iab_PurchaseSku("+p_requestId+", "+p_skuId+", "+p_skuType+")");
		// Runs synchronously on the caller's thread. The returned bundle is the store's reply, or
		// null after a RemoteException or a failed launch, so callers can read RESPONSE_CODE from
		// it themselves.
		Bundle buyIntentBundle = null;
		try {
			// The request id is passed as the developer payload string; for example, 12 becomes
			// "12".
			buyIntentBundle = mService.getBuyIntent(3, Utils.GetAppContext().getPackageName(), p_skuId, p_skuType, Integer.toString(p_requestId));
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if ( response == 0 )
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	            try {
	                // Opens the store's purchase screen from the game activity. Its outcome
	                // arrives in that activity's onActivityResult under
	                // REQUEST_GOOGLE_PLAY_PURCHASE, which Iab_onActivityResult handles once it is
	                // passed on.
	                Utils.GetGameActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
	                        Utils.REQUEST_GOOGLE_PLAY_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	            } catch (IntentSender.SendIntentException e) {
	                Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_PurchaseSku: SendIntentException: " + e.getMessage());
	                // A null return tells the caller that the buy screen never opened.
	                buyIntentBundle = null;
	            }
				
			}else{
				// Code 7, ITEM_ALREADY_OWNED, carries the existing purchase JSON, which is only
				// logged here; no buy callback is sent for this or any other non-zero code.
				if ( response == 7 ){
			           String purchaseData = buyIntentBundle.getString("INAPP_PURCHASE_DATA");
			           Utils.LogT(TAG,Utils.MSDK_LOG_INFORMATION,"item already purchased: " + purchaseData);
				}else{
					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_PurchaseSku response is not 0: " + response);
				}
			}
		} catch (RemoteException e) {
			Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_PurchaseSku: RemoteException: " + e.getMessage());
			
			buyIntentBundle = null;
		}
		return buyIntentBundle;
	}
	
	/**
	 * Turns the purchase screen's result into exactly one GooglePlayBuyCallback, with 0 in the
	 * request id slot; results with other request codes are ignored.
	 */
	public static void Iab_onActivityResult(int requestCode, int resultCode, Intent data){
		int response = 0;
		Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Iab_onActivityResult("+ requestCode+"," + resultCode +","+ data);
		if ( requestCode == Utils.REQUEST_GOOGLE_PLAY_PURCHASE ){
			if ( data != null){
		        // A missing RESPONSE_CODE extra defaults to 0 and is therefore read as success.
		        response = data.getIntExtra("RESPONSE_CODE", 0);
		        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		        
		        // The purchase JSON is read only for RESULT_OK; a cancelled or failed activity
		        // result reports -2 with no Sku.
		        if ( resultCode == Activity.RESULT_OK){
		               
		               if (response == 0) {
		            	   try{
			            	   JSONObject jo = new JSONObject(purchaseData);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Purchase state: " + jo.getString("purchaseState"));
			                   
			                   Sku sku = new Sku();
			                   sku.id = jo.getString("productId");
			                   // Token and order id are optional here, so absent keys give null
			                   // instead of failing the parse; for example, purchase JSON without
			                   // orderId still yields a Sku whose orderId is null.
			                   sku.purchaseToken = jo.optString("purchaseToken", null);
			                   sku.orderId = jo.optString("orderId", null);
			                   sku.signature = dataSignature;
			                   sku.completeReceipt = purchaseData;
			                   
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Purchased: " + sku.id);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    Token: " + sku.purchaseToken);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    OrderId: " + sku.orderId);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    Signature: " + sku.signature);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    Complete receipt: " + sku.completeReceipt);
			                   // On success the full JSON and its signature travel with the Sku as
			                   // completeReceipt and signature.
			                   GooglePlayBuyCallback(0,response,sku);
		            	   } catch (JSONException e) {
		                         Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Failed to parse purchase data." + e.getMessage());
		                         GooglePlayBuyCallback(0,-1,null);
		            	   }
		           }else{
		        	   // With RESULT_OK but a non-zero store code, the purchase JSON is still
		        	   // parsed and passed on with that code. Here purchaseToken and orderId are
		        	   // required, so a missing key ends in -1 with no Sku.
		        	   try {
			                   JSONObject jo = new JSONObject(purchaseData);
			                   
			                   Sku sku = new Sku();
			                   sku.id = jo.getString("productId");
			                   sku.purchaseToken = jo.getString("purchaseToken");
			                   sku.orderId = jo.getString("orderId");
			                   sku.signature = dataSignature;
			                   sku.completeReceipt = purchaseData;
			                   
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Purchased: " + sku.id);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    Token: " + sku.purchaseToken);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    OrderId: " + sku.orderId);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    Signature: " + sku.signature);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    Complete receipt: " + sku.completeReceipt);
			                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Purchase fail: response code: " + response);
			                   GooglePlayBuyCallback(0,response,sku);
		               } catch (JSONException e) {
		                   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"ResponseCode[" + response + "] Failed to parse purchase data." + e.getMessage());
		                   GooglePlayBuyCallback(0,-1,null);
		               }
		               
		           }
		        }else{
		        	Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Purchase fail: resultCode: " + resultCode);
		        	GooglePlayBuyCallback(0,-2,null);
		        	
		        }
			}else{
				Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Purchase fail: data == null");
				GooglePlayBuyCallback(0,-2,null);
			}
		}
		
	}
	
	/**
	 * Consumes a purchase by its token on a worker thread, which keeps the blocking binder call
	 * off the caller's thread. The callback echoes the request id and token together with the
	 * store's code, or -1 on any exception.
	 */
	public static void Iab_consumeSku( final int p_requestId, final String p_skuToken ){
		Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Enter Iab_consumeSku("+ p_requestId +", "+ p_skuToken+")");
		(new Thread(new Runnable() {
			   public void run()
			   {
				   int response;
				   try {
					// The store's code is passed through unchanged, 0 meaning the purchase was
					// consumed.
					response = mService.consumePurchase(3, Utils.GetAppContext().getPackageName(), p_skuToken);
					GooglePlayConsumeCallback(p_requestId, response, p_skuToken);
				   } catch (RemoteException e1) {
					   Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_consumeSku: RemoteException: " + e1.getMessage());
					   GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
				   } catch (Exception e1) {
					   Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_consumeSku: Exception[" + e1.getClass().getName() + "]: " + e1.getMessage());
					   GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
				   }
			       
			   }
			})).start();
		
	}
	
	/**
	 * Reports the user's owned one-time products through GooglePlayPurchasedSkusCallback from a
	 * worker thread; the returned 0 only means the thread was started. The first call also
	 * registers the purchases-updated receiver, which stays registered until IabOnQuit or
	 * OnDestroy.
	 */
	public static int Iab_purchasedSkus(){
		
		(new Thread(new Runnable() {
			   public void run()
			   {
				   try {
					   Bundle ownedItems;
					   // Registration happens once; later calls find mBroadcastReceiver set and
					   // skip it.
					   if ( mBroadcastReceiver == null ){
						   Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Register intent for promocode ..." );
						   if ( mPromoListener == null){
							   mPromoListener = new PromoCodeListener();
						   }
							mBroadcastReceiver = new IabBroadcastReceiver(mPromoListener);
							//register intent to receive new event about purchase
					        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					        Utils.GetAppContext().registerReceiver(mBroadcastReceiver, broadcastFilter);
					        Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Done" );
					   }
					   // A null continuation token asks for the first page of owned purchases.
					   ownedItems = mService.getPurchases(3, Utils.GetAppContext().getPackageName(), "inapp",null);
					   int response = ownedItems.getInt("RESPONSE_CODE");
					   if (response == 0)
					   {
					       ArrayList<Sku> purchasedSkus = new ArrayList<Sku>();
					       // The three lists run in parallel: entry i of each describes the same
					       // purchase, so one index walks them together.
					       ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					       ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					       ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					       Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Already owned product number = " + purchaseDataList.size());
					       
					       for (int i = 0; i < purchaseDataList.size(); ++i) {
					           String purchaseData = purchaseDataList.get(i);
					           String signature = null;
					           // The signature list may be absent, which leaves every Sku's
					           // signature null.
					           if ( signatureList != null ){
					        	   signature = signatureList.get(i);
					           }
					           String skuId = ownedSkus.get(i);
						       // Parsing happens outside the inner try, so malformed JSON stops
						       // the whole scan through the outer handler with -2. The inner catch
						       // covers only a missing productId or packageName, which skips just
						       // that entry.
						       JSONObject jo = new JSONObject(purchaseData);
						       
						       try {
						           Sku sku = new Sku();
						           sku.id = jo.getString("productId");
						           String skuPackageName = jo.getString("packageName");
						           sku.orderId = jo.optString("orderId", null);
						           sku.purchaseToken = jo.optString("purchaseToken", null);
						           sku.completeReceipt = purchaseData;
						           sku.signature = signature;
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Owned product: " + skuId);
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    json sku:" + sku.id);
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    signature: " + sku.signature);
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    skuPackageName: " + skuPackageName);
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    skuOrderId: " + sku.orderId);
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    skuPurchaseToken: " + sku.purchaseToken);
						           Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"data: " + purchaseData);
						           purchasedSkus.add(sku);
						       } catch (JSONException e) {
						    	   Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Java Iab_purchasedSkus JSONException : " + e.getMessage() );
						       }
					       }
					       // Errors thrown from the native callback are caught and logged, so the
					       // worker thread ends without propagating them.
					       try{
					    	   GooglePlayPurchasedSkusCallback(0, purchasedSkus);
					       } 
					       catch(java.lang.Error e)
					       {
					    	   Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Error while calling GooglePlayPurchasedSkusCallback: "  + e.getMessage());
					       }
					   }else{
					       try{
					    	   GooglePlayPurchasedSkusCallback(response,null);
					       }
					       catch(java.lang.Error e)
					       {
					    	   Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Error while calling GooglePlayPurchasedSkusCallback: " + e.getMessage() );
					       }
					   }
					} catch (RemoteException e) {
						// Failures map to distinct codes: -1 for a binder error, -2 for bad JSON
						// and -3 for a null pointer, such as a missing data list or an unbound
						// mService.
						Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_purchasedSkus: RemoteException: " + e.getMessage());
						GooglePlayPurchasedSkusCallback(-1,null);
					} catch (JSONException e) {
						Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_purchasedSkus: JSONException: " + e.getMessage());
						GooglePlayPurchasedSkusCallback(-2,null);
					} catch (java.lang.NullPointerException e) {
						Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_purchasedSkus: NullPointerException: " + e.getMessage());
						GooglePlayPurchasedSkusCallback(-3,null);
					}
			   }
			})).start();
		
		return 0;
		
	}
	
	/**
	 * Checking mService avoids calling unbindService when no connection is live. Nulling the
	 * fields lets a later Iab_Initialization bind afresh and makes a repeated call do nothing.
	 */
	public static void IabOnQuit(){
		if ( mServiceConn != null && mService != null ){
			Utils.GetAppContext().unbindService(mServiceConn);
			mService = null;
		}
		if ( mBroadcastReceiver != null ){
			Utils.GetAppContext().unregisterReceiver( mBroadcastReceiver );
			mBroadcastReceiver = null;
		}
	}
	
	/**
	 * Same teardown as IabOnQuit, so whichever of the two runs second finds both fields null and
	 * skips both steps.
	 */
	public static void OnDestroy(){
		if ( mServiceConn != null && mService != null ){
			Utils.GetAppContext().unbindService(mServiceConn);
			mService = null;
		}
		if ( mBroadcastReceiver != null ){
			Utils.GetAppContext().unregisterReceiver( mBroadcastReceiver );
			mBroadcastReceiver = null;
		}
	}
	
}
