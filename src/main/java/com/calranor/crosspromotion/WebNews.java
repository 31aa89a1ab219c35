/*
 * Runs a single shared instance that loads a news page in a hidden WebView on a repeating timer.
 * It reads the page's "version" element through a JavaScript bridge and compares it with the last
 * shown version kept in shared preferences to decide whether news is new. createInstance must run
 * before getInstance and startComponent, and the context must be an Activity. startComponent
 * builds the WebView on the UI thread and schedules fetchNewsFromServer. showWebNewsDialog records
 * the server version as seen and opens WebNewsActivity on the same URL.
 */
package com.calranor.crosspromotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class WebNews extends NewsManagerBase {
	private String mURL;
	private WebView mWebView;
	private long mUpdateInterval;
	private boolean mIsNewsAvailable;
	private boolean mHasNewWebNews;
	private static WebNews mObjWebNews = null;

	private static final String PREFS_ID_ADS_ID = "WebNews_ID";
	private static final String PREFS_NAME = "WebNewsPrefFile";
	private static final String TAG = "WebNews";

	private int mCurAdOnServer;

	public boolean isNewsAvailable() {
		// The event is logged only when news is available and a listener is set; the return value
		// does not depend on the listener.
		if (mIsNewsAvailable == true && dataTrackingListener != null)	{
			dataTrackingListener.onLogEvent("CrossPromotion : WebNews loaded");
		}
		return mIsNewsAvailable;
	}
	
	public boolean hasNewWebNews() {
		return mHasNewWebNews;
	}
	
	public void setURL(String url){
		mURL = url;
	}
	public void setMinimumUpdateIntervalSeconds(long updateInterval){
		mUpdateInterval = updateInterval;
	}

	private WebNews(Context context, String packageName_) {
		super(context, packageName_);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int iPrevAdID = settings.getInt(PREFS_ID_ADS_ID, -1);
		
		// A missing stored id (-1) means nothing was shown yet, so any news counts as new.
		mHasNewWebNews = (iPrevAdID == -1) ? true : false;
		mIsNewsAvailable = false;
		// Stays -1 until the page reports a version; if the dialog is shown first, -1 is stored,
		// so the next construction again treats news as new.
		mCurAdOnServer = -1;
	}

	public static void createInstance(Context context, String packageName_)
	{
		if (mObjWebNews != null)
		{
			mObjWebNews = null;
		}
		
		mObjWebNews = new WebNews(context, packageName_);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void createWebView(){
		try{
			mWebView = new WebView(context);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// The page reaches receiveVersionFromJs through the name MY_JS.
			mWebView.addJavascriptInterface(this, "MY_JS");
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.v(TAG, "onPageFinished");
					// After each load, passes the inner HTML of the element with id "version" to
					// receiveVersionFromJs.
					view.loadUrl("javascript:window.MY_JS.receiveVersionFromJs" +
							"(document.getElementById('version').innerHTML);");
				}
				@Override
				public void onPageStarted(WebView view, String url,	Bitmap favicon) {
					Log.v(TAG, "onPageStarted ");
					// Set when loading starts, so availability does not wait for the version
					// callback.
					mIsNewsAvailable = true;
				}
			});
		}catch (Exception e){
			Log.e("WebNews", "exception " + e.getMessage());
		}
	}

	@Override
	void fetchNewsFromServer() {
		Log.d("WebNews", "fetchNewsFromServer started");
		// Throws ClassCastException if the context is not an Activity.
		Activity currentActivity = (Activity)context;
		
		final String url = mURL;

		// The timer calls this from its own thread, so loading is posted to the UI thread where
		// the WebView lives.
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				mWebView.loadUrl(url);
			}
		});
	}

	@Override
	void downloadingCompleted(boolean success, Vector<Integer> totalAvailableAds) {
		//FOR WebNews there is no use of downloadingCompleted()
	}
	@JavascriptInterface
	public void receiveVersionFromJs(String s) {
		Log.v(TAG, "receiveVersionFromJs "+s);
		// Expects decimal integer text; for example "7" against a stored 5 marks news as new,
		// while non-numeric text throws NumberFormatException.
		int iAdID = Integer.parseInt(s) ; 
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int iPrevAdID = settings.getInt(PREFS_ID_ADS_ID, -1);
		
    	mCurAdOnServer = iAdID;
    	// Only sets the flag; showWebNewsDialog is what clears it.
    	if (iPrevAdID != iAdID)
    		mHasNewWebNews = true;
	}

	//return the WedNews instance. Need to call createInstance first to intialize the WebNews instance.
	public static WebNews getInstance()
	{
		if( mObjWebNews == null) {
			Log.e(TAG, "Web News Instance is not created. : ");
		}
		return mObjWebNews;
	}	
	
	//Start loading the news page from the server on timer Interval			
	public void startComponent() {
		// Nothing starts unless the memory check passes and createInstance has run.
		if(isMemoryCriteriaSatisfied(context) && mObjWebNews != null){
			Log.v(TAG, "WebNews Started");
			
			Activity currentActivity = (Activity)context;
			final long updateInterval = mUpdateInterval;
			
			currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	createWebView();
	            	// start a timer with updateInterval to update the news.
	        		// Make it 0 if update not needed.
	        		if(updateInterval != 0){
	        			Timer webNewsFetchTimer = new Timer();
	        			webNewsFetchTimer.schedule(new TimerTask() {
	        				@Override
	        				public void run() {
	        					fetchNewsFromServer();
	        				}
	        			},
	        			0,updateInterval);
	        		}		
	        		
	            }
	        });	
		}
	}

	public void showWebNewsDialog() {
		Log.v(TAG, "showWebNewsDialog");
		if(mIsNewsAvailable){
			m_counter++;
			if (dataTrackingListener != null)
				dataTrackingListener.onLogEvent("CrossPromotion : WebNews shown");
			
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
		    // Storing the current version stops receiveVersionFromJs from flagging the same
		    // version again.
		    editor.putInt(PREFS_ID_ADS_ID, mCurAdOnServer);
		    editor.commit(); 
			
			Intent intent = new Intent(context, WebNewsActivity.class);
			intent.putExtra("URL", mURL);
			context.startActivity(intent);
			Log.v(TAG, "Started WebNewsActivity Intent");
			
			 mHasNewWebNews = false;
		}
	}
}
