/*
 * Forwards Android activity lifecycle events to native code through JNI methods, one wrapper per
 * event. Each wrapper catches any Error and logs it instead of crashing the activity. msdk_init
 * must run before these calls, or the native side misses the event.
 */
package ubisoft.mobile.mobileSDK;

import android.content.Intent;
import android.os.Bundle;

public class Msdk
{
	private static final String TAG = "[MSDK Java]";
	
	/**
	 * Catches Error rather than Exception because a missing native binding raises
	 * UnsatisfiedLinkError, which is an Error. The activity carries on but the native side never
	 * sees the call.
	 */
	public static void MsdkOnCreate(	Bundle savedInstanceState)
	{
		try
		{
	    	MsdkJniOnCreate(savedInstanceState);
		}  
	    catch(Error e)
	    {
	    	Utils.LogT(TAG,	Utils.MSDK_LOG_ERR,
					"Can't call MsdkJniOnCreate. Did you call msdk_init prior to call MsdkOnCreate java method?");
	    }
	}
	
	public static void OnResume()
	{
		try
		{
	    	MsdkJniOnResume();
		}
	    catch(Error e)
	    {
	    	Utils.LogT(TAG, Utils.MSDK_LOG_ERR, 
					"Can't call MsdkJniOnResume. Did you call msdk_init prior to call MsdkOnResume java method?");
	    }
	}

	public static void OnPause()
	{
		try
		{
	    	MsdkJniOnPause();
		}
	    catch(Error e)
	    {
	    	Utils.LogT(TAG, Utils.MSDK_LOG_ERR, 
					"Can't call MsdkJniOnPause. Did you call msdk_init prior to call MsdkOnPause java method?");
	    }
	}

	public static void OnStop()
	{
		try
		{
			MsdkJniOnStop();
		}
	    catch(Error e)
	    {
	    	Utils.LogT(TAG,	Utils.MSDK_LOG_ERR,
					"Can't call MsdkJniOnStop. Did you call msdk_init prior to call MsdkJniOnStop java method?");
	    }
	}

	public static void OnRestart()
	{
		try
		{
			MsdkJniOnRestart();
		}
	    catch(Error e)
	    {
	    	Utils.LogT(TAG,	Utils.MSDK_LOG_ERR, 
					"Can't call MsdkJniOnRestart. Did you call msdk_init prior to call MsdkOnRestart java method?");
	    }
	}
	
	public static void OnDestroy()
	{
		try
		{
			MsdkJniOnDestroy();
		}  
	    catch(Error e)
	    {
	    	Utils.LogT(TAG,	Utils.MSDK_LOG_ERR, 
					"Can't call MsdkJniOnDestroy. Did you call msdk_init prior to call MsdkOnDestroy java method?");
	    }
	}
	
	/**
	 * outState is passed to native code while the activity is saving, so native code can add to it
	 * before the system stores it.
	 */
	public static void OnSaveInstanceState(Bundle outState)
	{
		try
		{
			MsdkJniOnSaveInstanceState(outState);
		}
		catch(Error e)
		{
			Utils.LogT(TAG,	Utils.MSDK_LOG_ERR,
					"Can't call MsdkJniOnSaveInstanceState. Did you call msdk_init prior to call MsdkOnSaveInstanceState java method?");
		}
	}
	
	public static void OnNewIntent(Intent intent)
	{
		try
		{
			MsdkJniOnNewIntent(intent);
		}
		catch(Error e)
		{
			Utils.LogT(TAG,	Utils.MSDK_LOG_ERR,
					"Can't call MsdkJniOnNewIntent. Did you call msdk_init prior to call MsdkOnNewIntent java method?");
		}
	}
	
	public static void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			MsdkJniOnActivityResult(requestCode, resultCode, data);
		}
		catch(Error e)
		{
			Utils.LogT(TAG,	Utils.MSDK_LOG_ERR,
					"Can't call MsdkJniOnActivityResult. Did you call msdk_init prior to call MsdkOnActivityResult java method?");
		}
	}
	

	/**
	 * Implemented in native code; each is reached only through its matching public wrapper above.
	 */
	private native static void MsdkJniOnCreate(Bundle savedInstanceState);
	private native static void MsdkJniOnResume();
	private native static void MsdkJniOnPause();
	private native static void MsdkJniOnStop();
	private native static void MsdkJniOnRestart();
	private native static void MsdkJniOnDestroy();
	private native static void MsdkJniOnSaveInstanceState(Bundle outState);
	private native static void MsdkJniOnNewIntent(Intent intent);
	private native static void MsdkJniOnActivityResult(int requestCode, int resultCode, Intent data);
}
