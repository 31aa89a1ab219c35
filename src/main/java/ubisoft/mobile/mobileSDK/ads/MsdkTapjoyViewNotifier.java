/*
 * Maps Tapjoy view open and close notifications to native AD_DID_OPEN and AD_DID_CLOSE events.
 * View type 1 goes to FullScreenAdInterfacePointer and type 0 to OfferwallAdInterfacePointer.
 * Other code must set these static pointers before the view opens, because a zero pointer
 * suppresses the event. The will-open and will-close hooks only log.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.util.Log;

import com.tapjoy.TapjoyViewNotifier;

public class MsdkTapjoyViewNotifier implements TapjoyViewNotifier
{
	/**
	 * Shared static state written from outside this class; 0 means no native listener is
	 * registered, and events for that view type are dropped.
	 */
	public static long FullScreenAdInterfacePointer = 0;
	public static long OfferwallAdInterfacePointer = 0;

	MsdkTapjoyViewNotifier()
	{
		Log.v("MSDK","Ctor MsdkTapjoyVirtualCurrencyNotifier");
	}

	@Override
	public void viewDidClose(int p_viewType) 
	{
		Log.v("MSDK","Tapjoy viewDidClose("+p_viewType+")");
		
		// View types other than 0 and 1 match no case and are only logged.
		switch(p_viewType)
		{
		case 1: // full screen ad
			if (FullScreenAdInterfacePointer != 0)
			{
				MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_CLOSE.ordinal(), (byte) -1,FullScreenAdInterfacePointer,null,null );
			}
			break;
			
		case 0: // offer wall
			if (OfferwallAdInterfacePointer != 0)
			{
				MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_CLOSE.ordinal(), (byte) -1,OfferwallAdInterfacePointer,null,null );
			}
			break;
		}
	}

	@Override
	public void viewDidOpen(int p_viewType) 
	{
		Log.v("MSDK","Tapjoy viewDidOpen("+p_viewType+")");
		switch(p_viewType)
		{
		case 1: // full screen ad
			if (FullScreenAdInterfacePointer != 0)
			{
				MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_OPEN.ordinal(), (byte) -1,FullScreenAdInterfacePointer,null,null );
			}
			break;
			
		case 0: // offer wall
			if (OfferwallAdInterfacePointer != 0)
			{
				MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_OPEN.ordinal(), (byte) -1,OfferwallAdInterfacePointer,null,null );
			}
			break;
			
		}
	}

	@Override
	public void viewWillClose(int p_viewType) 
	{
		Log.v("MSDK","Tapjoy viewWillClose("+p_viewType+")");
		
	}

	@Override
	public void viewWillOpen(int p_viewType) 
	{
		Log.v("MSDK","Tapjoy viewWillOpen("+p_viewType+")");
		
	}

}
