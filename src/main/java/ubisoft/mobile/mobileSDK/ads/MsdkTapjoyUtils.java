/*
 * Bridges Tapjoy ad views and connection results between Java and native code. TapjoyDisplayAd and
 * TapjoyRemoveAd each post one empty message to a handler on the game activity's main looper, so
 * the view is attached or detached on the UI thread. After the view change, each reports
 * AD_DID_OPEN or AD_REMOVED through the native AndroidTapjoyCallback. MsdkTapjoyConnectNotifier
 * passes Tapjoy's connect outcome to AndroidTapjoyConnectCallback.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tapjoy.TapjoyConnectNotifier;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkTapjoyUtils 
{

	/**
	 * A gravity of 0 pins the ad to the parent's bottom and 1 to its top; any other value adds no
	 * rule and leaves the default placement. These rules are RelativeLayout rules, so they take
	 * effect only when the parent is a RelativeLayout.
	 */
	public static void TapjoyDisplayAd(final ViewGroup  p_parentView, final View p_adView, final int p_gravity, final long p_adInterfacePointer)
	{	
		Log.v("MSDK","Enter Java: TapjoyDisplayAd(p_parentView, p_adView)");
				
		Handler myHandler = new Handler(Utils.GetGameActivity().getMainLooper()){
			
			@Override
			public void handleMessage(Message msg){
				
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				if (p_gravity == 0)
				{
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				else if (p_gravity == 1)
				{
					param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
			
				if (p_adView != null) 
				{
					p_adView.setLayoutParams(param);
					p_parentView.addView(p_adView);
					// Sent only once the view is attached, with -1 in the ad id slot, so native
					// code matches this event by the interface pointer alone.
					MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_OPEN.ordinal(), (byte) -1 ,p_adInterfacePointer,null,null );
				}
				else	
					Log.e("MSDK","TapjoyDisplayAd called with a null p_adView !");
			}
			
		};
		
		myHandler.sendMessage(myHandler.obtainMessage());
	}

	public static class MsdkTapjoyConnectNotifier implements TapjoyConnectNotifier
	{
		@Override
		public void connectFail() 
		{
			Utils.LogT("AD",Utils.MSDK_LOG_WARNING,"Tapjoy fail init");
			// Catching Error as well as Exception means a failing native call, such as an
			// UnsatisfiedLinkError from an unregistered method, is logged instead of propagating
			// into Tapjoy's callback.
			try{
				MsdkTapjoyUtils.AndroidTapjoyConnectCallback(false);
			}
			catch(Exception | Error e)
			{
				Utils.LogT("AD",Utils.MSDK_LOG_ERR,"MsdkTapjoyConnectNotifier can't call" +
						" AndroidTapjoyConnectCallback(false)");
			}
		}
		
		@Override
		public void connectSuccess()
		{
			Utils.LogT("AD",Utils.MSDK_LOG_INFORMATION,"Tapjoy success init");
			try {
				MsdkTapjoyUtils.AndroidTapjoyConnectCallback(true);
			}
			catch(Exception | Error e)
			{
				Utils.LogT("AD",Utils.MSDK_LOG_ERR,"MsdkTapjoyConnectNotifier can't call" +
						" AndroidTapjoyConnectCallback(true)");
			}
		}
		
	}
	
	public static void TapjoyRemoveAd(final View p_adView, final long p_adInterfacePointer)
	{
		Log.v("MSDK","Enter Java: TapjoyRemoveAd(" + p_adView +")");
		
		Handler myHandler = new Handler(Utils.GetGameActivity().getMainLooper()){
			
			@Override
			public void handleMessage(Message msg){
					// With this check, removing a view that was never attached or is already
					// detached only logs a warning and sends no AD_REMOVED.
					if (p_adView != null && p_adView.getParent() != null)
					{
						((ViewGroup) p_adView.getParent()).removeView(p_adView);
						MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_REMOVED.ordinal(), (byte) -1 ,p_adInterfacePointer,null,null );
					}
					else
						Log.w("MSDK","TapjoyRemoveAd null exception (" + String.valueOf(p_adView) + ", " + (p_adView != null ? p_adView.getParent() : null) + ")");
				}
		};
		
		myHandler.sendMessage(myHandler.obtainMessage());	
		
	}

	/**
	 * These are implemented in native code; calling them before the native library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	public native static void AndroidTapjoyConnectCallback(boolean p_success);
	public native static void AndroidTapjoyCallback(int p_eventType, byte p_adId, long p_instancePointer, String p_message, Object p_data);
	
}
