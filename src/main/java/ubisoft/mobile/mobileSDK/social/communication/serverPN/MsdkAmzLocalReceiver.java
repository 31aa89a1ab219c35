/*
 * Broadcast receiver that only logs each intent it receives; it builds no notification and stores
 * nothing.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkAmzLocalReceiver extends BroadcastReceiver
{
	private static final String TAG = "MSDK PN";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAmzLocalReceiver PUSH RECEIVED");
	}
}
