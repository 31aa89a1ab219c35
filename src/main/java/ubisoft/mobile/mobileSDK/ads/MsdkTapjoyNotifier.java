/*
 * Relays Tapjoy banner and full-screen ad responses to native code. Each callback passes an
 * EVENT_TYPE ordinal, the ad id and the native interface pointer given at construction to
 * MsdkTapjoyUtils.AndroidTapjoyCallback. Only a received banner sends a payload, its View, and
 * only the full-screen failure sends text, its error code.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.util.Log;
import android.view.View;

import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;

public class MsdkTapjoyNotifier implements TapjoyDisplayAdNotifier,TapjoyFullScreenAdNotifier
{
	/**
	 * Echoed back with every event so native code can match a response to the ad it asked for.
	 */
	byte m_adId;
	/**
	 * Opaque value returned to native code unchanged.
	 */
	long m_adInterfacePointer; 
	
	MsdkTapjoyNotifier(byte p_adId, long p_adInterfacePointer)
	{
		Log.v("MSDK","ctor MsdkTapjoyNotifier(" + p_adId + ", " +p_adInterfacePointer+")");
		m_adId						= p_adId;
		m_adInterfacePointer 		= p_adInterfacePointer;
	}

	@Override
	public void getDisplayAdResponse(View p_view)
	{
		Log.v("MSDK","MsdkTapjoyNotifier.getDisplayAdResponse(p_view)");
		MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_BANNER_RECEIVED.ordinal(),m_adId,m_adInterfacePointer,null,p_view);
	}

	@Override
	public void getDisplayAdResponseFailed(String p_error) 
	{
		Log.v("MSDK","MsdkTapjoyNotifier.getDisplayAdResponseFailed(" + p_error + ")");
		MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_BANNER_RECEIVED_FAIL.ordinal(),m_adId,m_adInterfacePointer,null,null);
	}
	
	@Override
	public void getFullScreenAdResponse() 
	{
		Log.v("MSDK","MsdkTapjoyNotifier.getFullScreenAdResponse()");
		MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_FULLSCREEN_RECEIVED.ordinal(),m_adId,m_adInterfacePointer,null,null);
	}

	@Override
	public void getFullScreenAdResponseFailed(int errorCode) 
	{
		Log.v("MSDK","MsdkTapjoyNotifier.getFullScreenAdResponse(" + errorCode + ")");
		// Concatenation turns the int into text, e.g. 3 becomes "3", because the native callback
		// takes its detail as a String.
		MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_FULLSCREEN_RECEIVED_FAIL.ordinal(),m_adId,m_adInterfacePointer,"" + errorCode,null);
	}
	
	
	/**
	 * Native code receives ordinals, so the order of these constants is the contract:
	 * AD_FULLSCREEN_RECEIVED is 0 and AD_DID_CLOSE is 7. Reordering or inserting a constant
	 * changes the numbers native code sees.
	 */
	public static enum EVENT_TYPE
	{
		AD_FULLSCREEN_RECEIVED,
		AD_FULLSCREEN_RECEIVED_FAIL,
		AD_BANNER_RECEIVED,
		AD_BANNER_RECEIVED_FAIL,
		AD_EARNED_VIRTUAL_CURRENCY,
		AD_DID_OPEN,
		AD_REMOVED,
		AD_DID_CLOSE
	}

}
