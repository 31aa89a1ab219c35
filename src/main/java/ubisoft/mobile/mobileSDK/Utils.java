/*
 * Holds process-wide SDK state and static helpers for logging, device and locale data, asset
 * copying, ad layout and running work on the UI thread. SetGameActivity stores the activity, its
 * application context and the minimum log level, marks the SDK running and serializes the activity
 * class to a private file. Most other helpers read s_activity and throw NullPointerException if it
 * was never set. Log and LogT filter by MINIMAL_LOG_LEVEL, which starts at MSDK_LOG_NO_LOG, so
 * nothing is logged before SetGameActivity. Dialogs and native callbacks are pushed to the main
 * looper through one-shot Handler messages and run after the caller returns.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Utils
{
	public static final String MSDK_TAG_AD = "AD";
	public static final String MSDK_TAG_COMMON = "Common";
	public static final String MSDK_TAG_COMMUNICATION = "Comm";
	public static final String MSDK_TAG_DEVICE = "Device";
	public static final String MSDK_TAG_IAB = "IAB";
	public static final String MSDK_TAG_PN = "Pn";
	public static final String MSDK_TAG_SOCIAL = "Social";
	public static final String MSDK_TAG_TRACKING = "Tracking";
	public static final String MSDK_TAG_UP = "UP";
	public static final String TAG = "MSDK";

	public static final String MSDK_VERSION = "1.14b";
	public static final boolean DEBUG = true;
	public static final int MSDK_LOG_DBG = 0;
	public static final int MSDK_LOG_VERBOSE = 1;
	public static final int MSDK_LOG_INFORMATION = 2;
	public static final int MSDK_LOG_WARNING = 3;
	public static final int MSDK_LOG_ERR = 4;
	public static final int MSDK_LOG_NO_LOG = 5;
	/**
	 * Messages below this level are dropped; at the default 5 every message is dropped, because
	 * the highest level that is written is MSDK_LOG_ERR (4).
	 */
	public static int MINIMAL_LOG_LEVEL = MSDK_LOG_NO_LOG;

	private static Activity s_activity = null;
	/**
	 * Set only by SetGameActivity; s_context holds the application context rather than the
	 * activity.
	 */
	private static Context s_context = null;

	/**
	 * Filters on MINIMAL_LOG_LEVEL, then maps the level to the matching android.util.Log call
	 * under the fixed MSDK tag. For example, with a minimum of 2, levels 0 and 1 are dropped while
	 * 2, 3 and 4 go to Log.i, Log.w and Log.e. A level of 5 or more passes the filter but matches
	 * no branch, so nothing is written.
	 */
	public static void Log(int lvl, String msg) {
		if (lvl >= MINIMAL_LOG_LEVEL) {
			if (lvl == MSDK_LOG_DBG) {
				Log.d(Utils.TAG, msg);
			} else if (lvl == MSDK_LOG_VERBOSE) {
				Log.v(Utils.TAG, msg);
			} else if (lvl == MSDK_LOG_INFORMATION) {
				Log.i(Utils.TAG, msg);
			} else if (lvl == MSDK_LOG_WARNING) {
				Log.w(Utils.TAG, msg);
			} else if (lvl == MSDK_LOG_ERR) {
				Log.e(Utils.TAG, msg);
			}
		}
	}

	/**
	 * Same filtering and level mapping as Log, but written under the caller's tag, such as one of
	 * the MSDK_TAG_ constants.
	 */
	public static void LogT(String tag, int lvl, String msg) {
		if (lvl >= MINIMAL_LOG_LEVEL) {
			if (lvl == MSDK_LOG_DBG) {
				Log.d(tag, msg);
			} else if (lvl == MSDK_LOG_VERBOSE) {
				Log.v(tag, msg);
			} else if (lvl == MSDK_LOG_INFORMATION) {
				Log.i(tag, msg);
			} else if (lvl == MSDK_LOG_WARNING) {
				Log.w(tag, msg);
			} else if (lvl == MSDK_LOG_ERR) {
				Log.e(tag, msg);
			}
		}
	}

	public enum msdk_Gender
	{
		MSDK_MALE,
		MSDK_FEMALE,
		MSDK_UNDEFINED
	}

	public static Activity GetGameActivity() { return s_activity; }
	public static Context GetAppContext() { return s_context; }
	/**
	 * Turns the activity's canonical class name into slash form, so a.b.GameActivity becomes
	 * a/b/GameActivity; returns null when no activity is set.
	 */
	public static String GetGameActivityJniPath() { 		
		String res = null;		
		if (s_activity != null)
		{
			res = s_activity.getClass().getCanonicalName().replace('.', '/');
			Utils.Log(Utils.MSDK_LOG_DBG,"GetGameActivityJniPath return: " + res);
		}
		return res;
	}

	/**
	 * Scans the manifest meta-data for the first entry whose string value equals
	 * "UnityPlayerActivityProxy" and returns that entry's key with dots replaced by slashes.
	 * Non-string values read as null and are skipped. Returns null when nothing matches, when the
	 * package lookup fails, or on a NullPointerException, for example when no activity is set or
	 * the application has no meta-data bundle.
	 */
	public static String GetPrime31ProxyActivityClass()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "->GetPrime31ProxyActivityClass()");
		String res = null;
		try
		{
			ApplicationInfo ai = Utils.GetGameActivity().getPackageManager().getApplicationInfo(Utils.GetGameActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			Set<String> keys = bundle.keySet();
			for (String key : keys)
			{
				String value = bundle.getString(key);
				if (value != null)
				{
					Utils.LogT(TAG, Utils.MSDK_LOG_DBG,"metadata [" + key + " : " + value + "]");
					if (value.equals("UnityPlayerActivityProxy"))
					{
						res = key.replace('.', '/');
						break;
					}
				}
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Failed to load meta-data, NameNotFound: " + e.getMessage());
			return null;
		}
		catch (NullPointerException e)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Failed to load meta-data, NullPointer: " + e.getMessage());
			return null;
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-GetPrime31ProxyActivityClass: " + res);
		return res;
	}

	/**
	 * Must run before the other helpers that dereference s_activity. The log level is set before
	 * the version line so that this line already obeys the new level.
	 */
	public static void SetGameActivity(Activity p_activity, int p_minLogLevel) {
	    s_activity = p_activity;
	    s_context = p_activity.getApplicationContext();
		MINIMAL_LOG_LEVEL = p_minLogLevel;
        Log(MSDK_LOG_INFORMATION, "JAVA MSDK VERSION: " + MSDK_VERSION);
	    msdkState = MsdkState.MSDK_RUNNING;
	    ObjectOutputStream out = null;
	    try {
	    	// Serializes the Class object into an app-private file and replaces any earlier copy;
	    	// failures are only logged and leave the in-memory state set.
	    	out = new ObjectOutputStream(s_activity.openFileOutput("GameActivity.ser", Context.MODE_PRIVATE));
	    	out.writeObject(p_activity.getClass());
	    	out.close();
	    }
	    catch(FileNotFoundException e) { Log(MSDK_LOG_WARNING, "SetGameActivity FileNotFoundException: " + e.getMessage()); }
		catch (IOException e) { Log(MSDK_LOG_WARNING, "SetGameActivity IOException: " + e.getMessage()); }
		finally { try { if (out != null) out.close(); } catch (IOException e) { } }
	}
	/**
	 * Reads back the Class written by SetGameActivity using only the given Context, so it does not
	 * need s_activity. Returns null when the file is missing or unreadable, or when it names a
	 * class that cannot be loaded.
	 */
	public static Class<?> GetGameActivityClass(Context context)
	{
	    FileInputStream fileIn = null;
	    try {
	    	fileIn = context.openFileInput("GameActivity.ser");
	    	ObjectInputStream reader = new ObjectInputStream(fileIn);
	        Class c = (Class) reader.readObject();
	        fileIn.close();
	        return c;
	    }
	    catch(FileNotFoundException e) { Log(MSDK_LOG_WARNING, "GetGameActivityClass FileNotFoundException: " + e.getMessage()); }
		catch (IOException e) { Log(MSDK_LOG_WARNING, "GetGameActivityClass IOException: " + e.getMessage()); }
		catch (ClassNotFoundException e) { Log(MSDK_LOG_WARNING, "GetGameActivityClass ClassNotFoundException: " + e.getMessage()); }
		finally { try { if (fileIn != null) fileIn.close(); } catch (IOException e) { } }
		return null;
	}

	public static final int REQUEST_LEADERBOARD = 8001;
	public static final int REQUEST_RESOLVE = 8002;
	public static final int REQUEST_UNUSED = 8003;
	public static final int REQUEST_GOOGLE_PLAY_PURCHASE = 8004;
	public static final int REQUEST_ACHIEVEMENT = 8005;
	public static final int REQUEST_WALL_POST = 8006;
	public static final int REQUEST_FACEBOOK_SHARE_DIALOG = 8007;
	public static final int REQUEST_QUEST = 8008;

	
	public static enum msdk_Service
	{
		MSDK_UNDEFINED,
		MSDK_FACEBOOK,
		MSDK_GAME_CENTER,
		MSDK_GAME_CIRCLE,
		MSDK_GAME_SERVICES,
		MSDK_GOOGLE_ANALYTICS,
		MSDK_FLURRY,
		MSDK_MAGNET,
		MSDK_APPSPERSE,
		MSDK_TAPJOY,
		MSDK_TRIALPAY,
		MSDK_XBOX_LIVE,
		MSDK_SINA_WEIBO,
		MSDK_SERVER_NOTIFICATION,
		MSDK_LOCAL_NOTIFICATION
	}
	
	public static enum MsdkState
	{
		MSDK_RUNNING,
		MSDK_PAUSED
	}
	/**
	 * Starts paused; SetGameActivity and OnMsdkResume set it to running, and OnMsdkPause sets it
	 * back to paused.
	 */
	public static MsdkState msdkState = MsdkState.MSDK_PAUSED;
	
	public static void OnMsdkPause()
	{
		Log(MSDK_LOG_DBG,"JAVA OnMsdkPause");
		msdkState = MsdkState.MSDK_PAUSED;
	}

	public static void OnMsdkResume()
	{
		Log(MSDK_LOG_DBG,"JAVA OnMsdkResume");
		msdkState = MsdkState.MSDK_RUNNING;
	}
	
	
	//*********************************** SDCard Path ************************************
	public static String getExternalStoragePath() {
		String Path = null;
		try {
			// Paths end with a trailing slash so callers can append a file name. Returns null if
			// there is no external storage or canonicalization fails.
			File dir = s_activity.getExternalFilesDir(null);
			if (dir != null)
				Path = dir.getCanonicalPath() + "/";
		} catch (IOException e) {
			// The exception is only printed, so Path stays null.
			e.printStackTrace();
		}
		return Path;
	}

	//*************************************** Country **********************************
	public static String getMCC() {
		// Mobile country code from the current configuration as a decimal string; an undefined
		// code reads as 0 and gives "0".
		return Integer.toString(s_activity.getResources().getConfiguration().mcc);
	}

	// Runs a native function with its parameter on the UI thread
	public static void CppInUIThrd(long p_functionPointer, long p_paramPointer)
	{
		Log(MSDK_LOG_VERBOSE, "Java: CppInUIThrd(" + p_functionPointer + ", " + p_paramPointer + ")");
		// The handler carries both values and calls the native function when the main looper
		// processes the message, so the call runs on the UI thread after this method has returned.
		Handler myHandler = new CallCppFunctionHandler(GetGameActivity().getMainLooper(), p_functionPointer, p_paramPointer);
		myHandler.sendMessage(myHandler.obtainMessage());
	}

	static public native void CallCppFunction(long p_functionPointer, long p_paramPointer);

	/**
	 * Holds the two values as plain longs; Java code only hands them back to CallCppFunction and
	 * never interprets them.
	 */
	private static class CallCppFunctionHandler extends Handler
	{
		long m_functionPointer;
		long m_paramPointer;

		CallCppFunctionHandler(Looper p_looper, long p_functionPointer, long p_paramPointer)
		{
			super(p_looper);
			m_functionPointer = p_functionPointer;
			m_paramPointer = p_paramPointer;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Log(MSDK_LOG_VERBOSE, "Calling CallCppFunction(" + m_functionPointer + ", " + m_paramPointer+ ")");
			CallCppFunction(m_functionPointer, m_paramPointer);
		}
	}

	public static String getMNC() {
		// Mobile network code, formatted the same way as getMCC.
		return Integer.toString(s_activity.getResources().getConfiguration().mnc);
	}

	/**
	 * Prefers the network's ISO country code from TelephonyManager; when that code is empty, it
	 * falls back to the default locale's country, which can itself be empty.
	 */
	public static String getCountry() {
		String country;
		TelephonyManager TM = (TelephonyManager) s_activity.getSystemService(Context.TELEPHONY_SERVICE);

		String NetworkIsoCountry=TM.getNetworkCountryIso();
		if (!NetworkIsoCountry.equals(""))
		{
			country=NetworkIsoCountry;
			Utils.Log(Utils.MSDK_LOG_VERBOSE, "country from carrier : "+country);
		}
		else
		{
		country=java.util.Locale.getDefault().getCountry();
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "country from locale : "+country);

        }
		return country;
	}


	public static String getDeviceDateTime() {
		Date date = Calendar.getInstance().getTime();
		// Formats the current time in the default time zone as zero-padded, 24-hour year-month-day
		// hours:minutes:seconds.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return formatter.format(date);
	}

	public static String getDeviceGameVersion() {
		Activity act = GetGameActivity();
		// This fallback is returned only when the package lookup throws; a manifest without a
		// versionName yields null instead.
		String versionnumber="1.0.0";
		try {
			versionnumber = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e){
			Log(MSDK_LOG_ERR,"Can't get game version from manifest : "+e.getMessage());
		}
		return versionnumber;
	}

    public static String getDeviceMac() {
        Date date = Calendar.getInstance().getTime();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(date);
    }

	//*********************************** Language ******************************************
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	//*********************************** Timezone ******************************************
	public static String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	public static void msdk_PopupError(final String p_body)
	{
        Utils.Log(Utils.MSDK_LOG_DBG,"java enter msdk_PopupError("+p_body+")");
        // The dialog is built and shown on the UI thread when the message is handled, so this
        // method logs its leave line before the popup appears. The activity is read again at that
        // point, and a null activity only logs an error. The empty listener leaves dismissal to
        // the dialog's default button behaviour.
        Handler myHandler = new Handler(GetGameActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
        		Activity act = GetGameActivity();
				if (act != null)
				{
					new AlertDialog.Builder(GetGameActivity())
					.setMessage(p_body)
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
				}
				else
				{
					Log(MSDK_LOG_ERR, "java msdk_PopupError: activity is null");
				}
			}
        };
        myHandler.sendMessage(myHandler.obtainMessage());
        Utils.Log(Utils.MSDK_LOG_DBG,"java leave msdk_PopupError");
    }

	/**
	 * Shared ad container, created lazily by GetAdView and returned by every later call.
	 */
	static RelativeLayout adLayout = null;

	public static ViewGroup GetAdView()
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE,"Enter Java.GetAdView()");

		// adLayout is assigned before it is attached, so if neither root candidate is a ViewGroup
		// the detached layout stays cached, and later calls return it without trying to attach it
		// again.
		if (adLayout == null)
		{
			adLayout = new RelativeLayout(GetGameActivity());

			// MATCH_PARENT in both directions makes the container fill its parent, so children can
			// be placed anywhere inside it.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			adLayout.setLayoutParams(rlp);

			ViewGroup rootView;

			// The first choice is the decor view's root; when that is not a ViewGroup, the first
			// child of the android.R.id.content view is tried instead.
			Object tempRootView = GetGameActivity().getWindow().getDecorView().getRootView();

			Log(MSDK_LOG_DBG, "rootView: " + tempRootView);

			if(ViewGroup.class.isAssignableFrom(tempRootView.getClass()))
			{
				rootView = (ViewGroup)tempRootView;
				rootView.addView(adLayout);
			}
			else
			{
				Log(MSDK_LOG_WARNING, "tempRootView.getClass().isAssignableFrom(ViewGroup.class) == false class=" + tempRootView.getClass().getName());
				//review for Cocos2dx and other engines
				ViewGroup content = (ViewGroup) GetGameActivity().findViewById(android.R.id.content);
				tempRootView = content.getChildAt(0);

				if(ViewGroup.class.isAssignableFrom(tempRootView.getClass()))
				{
					rootView = (ViewGroup)tempRootView;
					rootView.addView(adLayout);
				}
				else
				{
					Log(MSDK_LOG_ERR, "impossible to find a valid root view");
				}
			}
		}
		Utils.Log(Utils.MSDK_LOG_VERBOSE,"Leave Java.GetAdView: " + adLayout);
		return adLayout;
	}

	public static void PrepareFile(String p_fileName, String p_destinationFilePath)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE,"Enter Java PrepareFile(" + p_fileName + ", " + p_destinationFilePath+ ")");
		InputStream is = null;
		String finalFileName=p_fileName;
		// Asset paths are relative, so one leading separator is removed: "/data/x.bin" opens the
		// asset "data/x.bin".
		if(p_fileName.startsWith("/") || p_fileName.startsWith("\\"))
			finalFileName = p_fileName.substring(1);

		try
		{
			is = Utils.GetGameActivity().getAssets().open(finalFileName);
		}
		catch (IOException e)
		{
            is = null;
            Utils.Log(Utils.MSDK_LOG_ERR, "IOException: Error while opening the file: " + e.getMessage());
		}
		OutputStream os = null;
		try
		{
			if (is != null)
			{
				// FileOutputStream truncates any existing file at this path; a missing parent
				// directory raises an IOException, which is logged below.
				File outputFile = new File(p_destinationFilePath);
				os = new FileOutputStream(outputFile);
				int len;
				byte[] buf = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
				// asset is written as 1024, 1024 and 452 bytes.
				while ((len = is.read(buf)) > 0)
				{
					os.write(buf, 0, len);
				}
				os.close();
				is.close();
			}
			else
			{
				// When the asset could not be opened, nothing is written and no destination file
				// is created.
				Utils.Log(Utils.MSDK_LOG_ERR, "is == null");
			}

		} catch (IOException e) {Utils.Log(Utils.MSDK_LOG_ERR, "IOException: Error while copying file: " + e.getMessage());}
		finally
		{
			// These closes cover the path where copying throws before the explicit closes run.
			try { if (os != null) os.close(); } catch (IOException e) { }
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
	}

	public static String getProxyName()
	{
		// Null when the system property is unset.
		String res = System.getProperty("http.proxyHost");
		Log(MSDK_LOG_INFORMATION, "getProxyName : " + res);
		return res;
	}


	/**
	 * Returns -1 for a missing, non-numeric or zero port and the parsed value otherwise: "8080"
	 * gives 8080, while "0" and "abc" give -1.
	 */
	public static int getProxyPort() {
		String str = System.getProperty("http.proxyPort");
		int value;
		if (str != null) {
			Log(MSDK_LOG_INFORMATION, "getProxyPort: " + str);
			try {
				value = Integer.parseInt(str);
				if(value == 0)
					value = -1;
			} catch (NumberFormatException e) {
				Log(MSDK_LOG_ERR, "getProxyPort can't parse port: " + str);
				value = -1;
			}
		} else {
			Log(MSDK_LOG_INFORMATION, "getProxyPort: -1");
			value = -1;
		}
		return value;
	}

	static public boolean isAndroidTv()
	{
		UiModeManager uiModeManager = (UiModeManager) Utils.GetGameActivity().getSystemService(Context.UI_MODE_SERVICE);
		// True only when the current UI mode type is television.
		return uiModeManager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION;
	}
}
