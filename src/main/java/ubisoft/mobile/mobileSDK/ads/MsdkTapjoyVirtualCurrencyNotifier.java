/*
 * Receives Tapjoy earned-points notifications and only logs them at warning level; nothing is
 * forwarded to native code.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.util.Log;

import com.tapjoy.TapjoyEarnedPointsNotifier;

public class MsdkTapjoyVirtualCurrencyNotifier implements TapjoyEarnedPointsNotifier
{
	
	MsdkTapjoyVirtualCurrencyNotifier()
	{
		Log.w("MSDK","Ctor MsdkTapjoyVirtualCurrencyNotifier");
	}

	@Override
	public void earnedTapPoints(int pointsEarned) 
	{
		Log.w("MSDK","earnedTapPoints Called !! " + pointsEarned);
	}

}
