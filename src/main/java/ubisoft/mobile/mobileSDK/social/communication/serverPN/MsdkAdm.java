/*
 * Checks at run time whether Amazon Device Messaging can be used and, if it can, creates the ADM
 * client and gets a registration token for native code. Init calls isAvailable first. It then
 * either hands a locally stored token straight to MsdkAmzHandler.CallbackRegistration or starts
 * registration, whose result arrives later in MsdkAmzHandler.onRegistered or onRegistrationError.
 * The static adm field is shared by both methods: once Init has set it, isAvailable returns false,
 * so a later Init reports null.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkAdm
{
	// LOG
	private static final String TAG = "MSDK Comm";
	
	// ADM
	private static ADM adm = null;
	
	public static boolean isAvailable()
	{
		boolean res = true;

		try
		{
			// Check if Amazon API are available
			Class.forName("com.amazon.device.messaging.ADM");
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.isAvailable: ADM available");
			
			// Check if Amazon manifest is correctly added
			ADMManifest.checkManifestAuthoredProperly(Utils.GetGameActivity());
			
			// Even with the API and manifest in place, there is no client without a game activity,
			// and there is only one client per process.
			if ((Utils.GetGameActivity() == null) || (adm != null))
			{
				res = false;
			}
		}
		catch (ClassNotFoundException e)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "MsdkAdm.isAvailable: ADM not available: "+e.getMessage());
			res = false;
		}
		catch (IllegalStateException e)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "MsdkAdm.isAvailable: IllegalStateException: "+e.getMessage());
			res = false;
		}
		
		return res;
	}
	
	public static void Init()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAdm.Init()");
		if (isAvailable())
		{
			adm = new ADM(Utils.GetGameActivity());
			String token = adm.getRegistrationId();
			
			if (token == null)
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: Initialising ADM");
				// The token arrives asynchronously through the handler's onRegistered, or a
				// failure through onRegistrationError, which reports null.
				adm.startRegister();
			}
			else
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: ADM token already stored locally");
				MsdkAmzHandler.CallbackRegistration(token);
			}
		}
		else
		{
			MsdkAmzHandler.CallbackRegistration(null);
		}
	}
}
