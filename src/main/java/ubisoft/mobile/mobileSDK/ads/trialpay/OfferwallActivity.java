/*
 * Shows a TrialPay offer wall in a full-screen activity built around one static WebView shared
 * across calls. Preload must run first: it stores the device id, creates the WebView on the game
 * activity and loads the campaign URL. It reports AD_TP_FINISH_PRELOAD when the base page
 * finishes, or AD_TP_FAIL_PRELOAD on an error. StartActivity then launches this activity, and
 * onCreate places a banner with the app icon, name and a close button above that WebView. The
 * close button and the back key move back through the wall first, and report AD_TP_CLOSED to
 * native code when they leave it.
 */
package ubisoft.mobile.mobileSDK.ads.trialpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import ubisoft.mobile.mobileSDK.Utils;

public class OfferwallActivity extends Activity {

	/**
	 * Static so that the page loaded by Preload, before any activity exists, is the one shown. It
	 * outlives each activity instance and is released only by DeleteAd.
	 */
	private static WebView m_offerWallWebView = null;
	/**
	 * Must be set before Preload; it becomes the path segment after the dispatch URL.
	 */
	public static String m_campaignID = null;
	private static String m_deviceId;
	private final static String m_offerwallUrl = "https://www.trialpay.com/dispatch/";

	/**
	 * A null device id means Preload has not run, so nothing is launched and only a warning is
	 * logged.
	 */
	public static void StartActivity() {
		Log.v("MSDK", "Enter java StartActivity()");
		if (m_deviceId != null) {
			Activity act = Utils.GetGameActivity();
			Intent intent = new Intent(act, OfferwallActivity.class);
			act.startActivity(intent);
			Log.v("MSDK", "Leave java StartActivity");
		} else
			Log.w("MSDK", "OfferwallActivity.StartActivity : can't load page because device udid is null! Did you called Preload first ?");
	}

	/**
	 * The view is detached before destroy so no layout keeps a destroyed view. Nulling the field
	 * makes the next onCreate build a fresh WebView.
	 */
	public static void DeleteAd() {
		if (m_offerWallWebView != null) {
			ViewGroup l_viewGroup = (ViewGroup) m_offerWallWebView.getParent();
			if (l_viewGroup != null) {
				l_viewGroup.removeView(m_offerWallWebView);
			}
			m_offerWallWebView.destroy();
			m_offerWallWebView = null;
		}
	}

	/**
	 * Takes the first interface that has a hardware address and renders it as lowercase hex with
	 * no separators, e.g. bytes 0x0A, 0x1B give "0a1b". Returns an empty string when no address is
	 * found or enumeration throws.
	 */
	public static String getMacAddress() {
		String macAddress = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				byte[] mac = intf.getHardwareAddress();
				if (mac != null) {
					StringBuilder buf = new StringBuilder(18);
					for (byte aMac : mac) {
						buf.append(String.format("%02x", aMac));
					}
					macAddress = buf.toString();
					break;
				}
			}
		} catch (Exception e) {
		}
		if (macAddress.contains(":")) {
			macAddress.replaceAll(":", "");
		}
		Log.d("MSDK", "TrialPay mac adress: " + macAddress);
		return macAddress;
	}

	/**
	 * Builds the dispatch URL, then the campaign id, then ?sid= with the device id. It appends
	 * appver, androidid, imei and mac only when each is known. For example, campaign "abc" and sid
	 * "123" with only version 1.2 known gives ".../dispatch/abc?sid=123&appver=1.2".
	 */
	private static String getCompleteURL() {

		String res = m_offerwallUrl + m_campaignID + "?sid=" + m_deviceId;

		Context ctx = Utils.GetGameActivity();

		// "0.0.0" means unknown: if the package lookup fails, appver is left out of the URL.
		String appver = "0.0.0";
		try {
			appver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String android_id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = telephony.getDeviceId();
		String macAdress = getMacAddress();

		if (!appver.equals("0.0.0")) {
			res += "&appver=" + appver;
		}
		if (android_id != null) {
			res += "&androidid=" + android_id;
		}
		if (device_id != null)
			res += "&imei=" + device_id;
		if (macAdress != null && !macAdress.equals("")) {
			res += "&mac=" + macAdress;
		}

		return res;
	}

	public static void Preload(String p_deviceId) {
		Log.v("MSDK", "Enter java OfferwallActivity.Preload(" + p_deviceId + ")");
		m_deviceId = p_deviceId;

		/** Create the Webview **/
		m_offerWallWebView = new WebView(Utils.GetGameActivity());
		m_offerWallWebView.setWebViewClient(new WebViewClient());
		m_offerWallWebView.getSettings().setJavaScriptEnabled(true);
		m_offerWallWebView.getSettings().setUseWideViewPort(true);
		m_offerWallWebView.getSettings().setLoadWithOverviewMode(true);
		m_offerWallWebView.getSettings().setBuiltInZoomControls(true);
		m_offerWallWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		m_offerWallWebView.loadUrl(getCompleteURL());

		// This client replaces the plain one set above. From here on it routes every navigation
		// and reports the preload outcome.
		m_offerWallWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// http and https links load inside the WebView; any other scheme is handed to an
				// external app through ACTION_VIEW.
				if (url.startsWith("http")) {
					view.loadUrl(url);
				} else {
					if (url.startsWith("tpbow"))
						url = url.substring(5);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// With the BROWSABLE category and no component or selector, the intent
					// resolves only to activities that accept browsable links, so the URL cannot
					// name a specific component.
					intent.setComponent(null);
					intent.setSelector(null);
					try {
						Utils.GetGameActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("MSDK", "No application can open : " + url);
					}
				}
				// Returning true means the WebView never navigates by itself; every load goes
				// through one of the branches above.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v("MSDK", "Finish loading : " + url);
				// Finished loads whose URL lacks tp_base_page=1 fire no event.
				if (url.contains("tp_base_page=1")) // the base offer page has been loaded
				{
					AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_FINISH_PRELOAD.ordinal());
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.v("MSDK", "onReceivedError : " + errorCode + " check: http://developer.android.com/reference/android/webkit/WebViewClient.html for more info");
				// Any reported error sends AD_TP_FAIL_PRELOAD, even one that happens after the
				// base page has loaded.
				AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_FAIL_PRELOAD.ordinal());
			}

		});

		m_offerWallWebView.loadUrl(getCompleteURL());
		Log.v("MSDK", "Leave java OfferwallActivity.Preload(" + p_deviceId + ")");
	}

	public native static void AndroidTrialpayEventCallback(int event_type);

	/**
	 * Native code receives ordinals, so the order sets the numbers: AD_TP_CLOSED is 1,
	 * AD_TP_OPENED is 2, AD_TP_FINISH_PRELOAD is 3.
	 */
	private static enum TP_EVENT_TYPE {
		AD_TP_CLICKED, AD_TP_CLOSED, AD_TP_OPENED, AD_TP_FINISH_PRELOAD, AD_TP_FAIL_PRELOAD
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		// main layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// requestWindowFeature has to come before setContentView, which runs at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Context mainContext = Utils.GetGameActivity();

		// First sub-layout containing : Icon of the app - Name of the app - Close button
		RelativeLayout bannerLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams bannerLayoutlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// App icon
		ImageView imageView = new ImageView(getApplicationContext());
		// The icon and the label both come from the game activity's application info.
		imageView.setBackgroundResource(mainContext.getApplicationInfo().icon);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageViewParams.setMargins(3, 3, 3, 3);
		imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		bannerLayout.addView(imageView, imageViewParams);

		// App name
		int stringId = mainContext.getApplicationInfo().labelRes;
		TextView gameNameLabel = new TextView(mainContext);
		gameNameLabel.setText(mainContext.getString(stringId));
		RelativeLayout.LayoutParams gameNameLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gameNameLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		gameNameLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		bannerLayout.addView(gameNameLabel, gameNameLabelParams);

		// Close button
		Button closeButton = new Button(this);
		closeButton.setText("X");
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null URL or the base page means the user is at the top of the wall, so the
				// button finishes the activity. From a deeper page it reloads the base URL and
				// clears the history, so back cannot return to the inner page.
				if (m_offerWallWebView.getUrl() == null || m_offerWallWebView.getUrl().contains("tp_base_page=1")) {

					OfferwallActivity.this.setResult(Activity.RESULT_OK);
					AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
					OfferwallActivity.this.finish();
				} else // go back to the base page
				{
					m_offerWallWebView.loadUrl(getCompleteURL());
					m_offerWallWebView.clearHistory();
				}

			}
		});
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bannerLayout.addView(closeButton, closeButtonParams);

		// Reached after DeleteAd or without a preload. This WebView keeps the default client, so
		// it sends no preload events and does not pass non-http links to other apps.
		if (m_offerWallWebView == null) {
			/** Create the Webview **/
			m_offerWallWebView = new WebView(this);
			m_offerWallWebView.setWebViewClient(new WebViewClient());
			m_offerWallWebView.getSettings().setJavaScriptEnabled(true);
			m_offerWallWebView.getSettings().setUseWideViewPort(true);
			m_offerWallWebView.getSettings().setLoadWithOverviewMode(true);
			m_offerWallWebView.getSettings().setBuiltInZoomControls(true);
			m_offerWallWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			m_offerWallWebView.loadUrl(getCompleteURL());
		}

		mainLayout.addView(bannerLayout, bannerLayoutlp);
		// A wall opened again without DeleteAd takes the shared WebView from the earlier layout.
		if (m_offerWallWebView.getParent() != null)
			((ViewGroup) m_offerWallWebView.getParent()).removeView(m_offerWallWebView);
		mainLayout.addView(m_offerWallWebView);

		// Sent from onCreate before the content is set, on every creation of the activity,
		// including recreation after a configuration change.
		AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_OPENED.ordinal());
		setContentView(mainLayout, lp);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back navigates inside the WebView while it is visible. Closing is reported only for back,
		// once its history is exhausted or the WebView is hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_offerWallWebView.getVisibility() == View.VISIBLE) {
			goBack(keyCode, event);

			return true;
		} else {
			// Reached only when the WebView is not visible; the close event is sent before the
			// default key handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
			}
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * On the oldest page, back reports AD_TP_CLOSED and passes the key to the default activity
	 * handling.
	 */
	private void goBack(int keyCode, KeyEvent event) {
		if (m_offerWallWebView.canGoBack()) {
			m_offerWallWebView.goBack();
		} else {
			AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
			super.onKeyDown(keyCode, event);
		}
	}

}
