/*
 * Hands a Flurry ad fetch over to the game activity's main looper. FlurryFetchAd stores the
 * context, ad space, container view and size in a FetchAdHandler bound to that looper, then posts
 * one empty message. The handler's handleMessage later passes the stored values to
 * FlurryAds.fetchAd. The calling thread returns at once, and the fetch runs afterwards on the main
 * thread.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkFlurryUtils 
{

	// Fetches the ad on the game activity's main thread
	public static void FlurryFetchAd(Context p_context, String p_adSpace, ViewGroup p_viewGroup, FlurryAdSize p_flurryAdSize)
	{	
		Log.v("MSDK","Enter FlurryFetchAd(p_context, " + p_adSpace + ", p_viewGroup p_flurryAdSize)");
		
		// Binding to the main looper rather than the caller's thread makes handleMessage run on
		// the UI thread, even when FlurryFetchAd is called from a background or native thread.
		Handler myHandler = new FetchAdHandler(Utils.GetGameActivity().getMainLooper(), p_context, p_adSpace, p_viewGroup, p_flurryAdSize);
		
		// The message carries no data; its arrival alone triggers the fetch with the values held
		// in the handler.
		myHandler.sendMessage(myHandler.obtainMessage());
		
		Log.v("MSDK","Leave FlurryFetchAd");
	}
	


	/**
	 * Keeps the fetch arguments as fields because the posted message is empty.
	 */
	private static class FetchAdHandler extends Handler {

		String				m_adSpace;
		ViewGroup			m_viewGroup;
		FlurryAdSize		m_flurryAdSize;
		Context				m_context;

		
		FetchAdHandler(Looper p_looper, Context p_context, String p_adSpace, ViewGroup p_viewGroup, FlurryAdSize p_flurryAdSize)
		{
			super(p_looper);
			
			m_adSpace 		= p_adSpace;
			m_viewGroup 	= p_viewGroup;
			m_flurryAdSize 	= p_flurryAdSize;
			m_context		= p_context;
		}
		
		
		@Override
		public void handleMessage(Message msg)
		{

			FlurryAds.fetchAd(m_context, m_adSpace, m_viewGroup, m_flurryAdSize);
		
		}
	}
	
	
}
