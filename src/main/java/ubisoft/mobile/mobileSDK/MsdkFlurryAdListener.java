/*
 * Bridges Flurry ad callbacks to native code and shows ads on the main thread. displayFlurryAd
 * posts a one-shot message to a Handler on the game activity's main looper, so FlurryAds.displayAd
 * runs on the UI thread after the caller returns. Load results reach AndroidFlurryCallback as 1 or
 * 0, and click, open and close events reach AndroidFlurryEventCallback as an EVENT_TYPE ordinal.
 * Utils.SetGameActivity must have run first, because the activity is read from Utils.
 */
package ubisoft.mobile.mobileSDK;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.HashMap;

public class MsdkFlurryAdListener implements FlurryAdListener
{
	HashMap<String, Byte> m_requestDictionary = new HashMap<String, Byte>();

	static public void displayFlurryAd(final String p_adSpace, final ViewGroup p_adView)
	{
		// The anonymous Handler captures the final parameters, and the empty message defers the
		// display to the UI thread, so the log line below is written before the ad is shown.
		Handler myHandler = new Handler(Utils.GetGameActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				FlurryAds.displayAd(Utils.GetGameActivity(), p_adSpace, p_adView);
			}
		};
		myHandler.sendMessage(myHandler.obtainMessage());
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java displayFlurryAd");
	}

	@Override
	public void onAdClicked(String p_adSpace) {
		AndroidFlurryEventCallback(EVENT_TYPE.AD_CLICKED.ordinal(), p_adSpace);
	}
	@Override
	public void onAdClosed(String p_adSpace) {
		AndroidFlurryEventCallback(EVENT_TYPE.AD_CLOSED.ordinal(), p_adSpace);
	}
	
	@Override
	public void onAdOpened(String p_adSpace) {
		AndroidFlurryEventCallback(EVENT_TYPE.AD_OPENED.ordinal(), p_adSpace);
	}

	@Override
	public void onApplicationExit(String p_adSpace) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onApplicationExit");
	}

	@Override
	public void onRenderFailed(String p_adSpace) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onRenderFailed");
	}

	@Override
	public boolean shouldDisplayAd(String p_adSpace, FlurryAdType p_adType) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: shouldDisplayAd");
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String p_adSpace) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "spaceDidFailToReceiveAd(" + p_adSpace + ")");
		// 0 reports that no ad arrived for this space, and spaceDidReceiveAd sends 1 through the
		// same native call.
		AndroidFlurryCallback(p_adSpace, 0);
	}

	@Override
	public void spaceDidReceiveAd(String p_adSpace) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "spaceDidReceiveAd(" + p_adSpace + ")");
		AndroidFlurryCallback(p_adSpace, 1);
	}

	@Override
	public void onVideoCompleted(String p_adSpace) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onVideoCompleted");		
	}


	@Override
	public void onRendered(String p_adSpace) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onRendered");
	}

	native void AndroidFlurryCallback(String adSpaceName, int result);
	native void AndroidFlurryEventCallback(int p_eventType, String p_adSpace);
	/**
	 * Only the ordinal reaches native code (AD_CLICKED 0, AD_CLOSED 1, AD_OPENED 2), so inserting
	 * or reordering constants changes the numbers the native side receives.
	 */
	private enum EVENT_TYPE
	{
		AD_CLICKED,
		AD_CLOSED,
		AD_OPENED
	}
}
