package ubisoft.mobile.mobileAuth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper for UBISOFT MobileAuth
 */
public class MobileAuth {
	/**
	 * This is set by init. Every method that touches it needs init called first.
	 */
	private static Context _ctx = null;

	/**
	 * UBISOFT MobileAuth initializer
	 * @param ctx Context
	 */
	public static void init(Context ctx) {
		_ctx = ctx;
		MobileAuth.MobileAuthInit(ctx);
	}

	/**
	 * UBISOFT MobileAuth de-initializer
	 */
	public static void deInit() {
		MobileAuth.MobileAuthDeinit();
	}

	/**
	 * get a UDUID
	 * @return HEX representation of UDUID with '-'
	 */
	public static String getUDUID() {
		String udid = Settings.Secure.getString(_ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// Fall back to a random UUID when the ID is null, equals this fixed value, or is under 15
		// characters. The fallback differs on every call.
		if (udid == null || udid.equals("9774d56d682e549c") || 15 > udid.length()) {
			udid = UUID.randomUUID().toString();
		} else {
			StringBuffer sb =  new StringBuffer(udid);
			// Repeat the ID to at least 36 characters. Overwrite positions 8, 13, 18 and 23 with
			// dashes, then cut to 36 to get the 8-4-4-4-12 shape. For example, a 16-character ID
			// repeated 3 times gives 48 characters, cut to 36.
			while ((sb.length()) < 36) {
				sb.append(udid);
			}
			sb.setCharAt(8, '-');
			sb.setCharAt(13, '-');
			sb.setCharAt(18, '-');
			sb.setCharAt(23, '-');
			sb.setLength(36);
			udid = sb.toString();
		}
		return udid;
	}

	public static String getUserName() {
		String username = null;
		String[] projection = { ContactsContract.Profile.DISPLAY_NAME };

		Cursor cursor = null;
		Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		cursor = _ctx.getContentResolver().query(uri, projection, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				username = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
			}
		} finally {
			cursor.close();
		}

		// The spelling "unkown" is part of the returned value.
		return (null == username) ? "unkown" : username;
	}

	/**
	 * get configured proxy's connection information
	 * @param urlString retrieve proxy information for that specific URL
	 * @return "type;proxyName/proxyIP;port"
	 */
	public static String getProxy(String urlString) {
		// Every result has the form "type;host;port", with empty fields when unknown.
		String proxy = "unkown;;";
		try {
			ProxySelector proxySelector = java.net.ProxySelector.getDefault();
			if (null == proxySelector) {
				proxy = "unkown;;";
			} else {
				List<Proxy> proxies = proxySelector.select(new java.net.URI(urlString));
				if (proxies.isEmpty()) {
					proxy = "unkown;;";
				} else if (proxies.contains(Proxy.NO_PROXY)) {
					proxy = "no_proxy;;";
				} else {
					Proxy currentProxy = proxies.get(0);
					StringBuffer sb = new StringBuffer();
					Proxy.Type proxyType = currentProxy.type();

					if (proxyType == Proxy.Type.DIRECT) {
						proxy = "no_proxy;;";
					} else {
						if (proxyType == Proxy.Type.HTTP) {
							sb.append("http;");
						} else if (proxyType == Proxy.Type.SOCKS) {
							sb.append("socks;");
						} else {
							return "unkown;;";
						}
						SocketAddress addr = currentProxy.address();
						if (addr instanceof InetSocketAddress) {
							InetSocketAddress iAddr = (InetSocketAddress)addr;
							// For example, "http;host;8080".
							proxy = sb.append(iAddr.getHostString()).append(";").append(iAddr.getPort()).toString();
						} else {
							proxy = "unkown;;";
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// Any exception, such as a malformed URI, returns whatever was assigned last.
		return proxy;
	}

	/**
	 * get simple string representation of user-agent
	 * @return packagename;application-name;version-name(version-code); (android;manufacturer model;release)
	 */
	public static String getUserAgent()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(_ctx.getPackageName());
		sb.append(";");
		PackageManager pmanager = _ctx.getPackageManager();
		ApplicationInfo applicationInfo = null;

		try {
			applicationInfo = pmanager.getApplicationInfo(_ctx.getPackageName(), 0);
			sb.append(pmanager.getApplicationLabel(applicationInfo));
		} catch (Exception e) {
			sb.append("unkownApp");
		}
		sb.append(";");

		try {
			// get application version
			PackageInfo info = pmanager.getPackageInfo(_ctx.getPackageName(),0);
			if (info.versionName != null) {
				sb.append(info.versionName);
			} else {
				sb.append("0.0");
			}
			sb.append("(");
			sb.append(info.versionCode);
			sb.append(")");
		} catch (Exception e) {
			// This fallback begins with a space, unlike the normal version text.
			sb.append(" 0.0(0)");
		}
		sb.append(";");

		// give android os version
		sb.append(" (");
		sb.append("android;");
		sb.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(";");
		sb.append(Build.VERSION.RELEASE).append(")");

		return sb.toString();
	}

	//---------------------------------------------------------------------------------------
	// internal
	//---------------------------------------------------------------------------------------
	/**
	 * get String representation of time stamp in the format UCP time-stamp should look like
	 * @param date Date as a long
	 * @return date formatted as "yyyy-MM-dd'T'HH:mm'Z'"
	 */
	public static String getTimeStamp(long date) {
		SimpleDateFormat sdf;
		// The pattern has no seconds, so stamps within the same minute are equal.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(date));
	}

	private static File getPath() {
		File Path = null;
		File sdcard = Environment.getExternalStorageDirectory();
		String state = Environment.getExternalStorageState();
		// This returns null when storage is not mounted or the folder cannot be created; in() and
		// out() treat null as failure.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			File Dir = new File(sdcard, "ubisoft");
			if (Dir.exists() || Dir.mkdirs())
				Path = new File(Dir, "ubisoftGlobalSave.dat");
		}
		return Path;
	}

	/**
	 * mobile authentication function
	 * SHOULD ONLY BE USED BY MobileAuth CLASS
	 */
	private static boolean in(Map<String, String> map) {
		try {
			File path = getPath();
			if (null == path)
				return false;
			// The whole map is rewritten each time and the file is overwritten, not appended.
			FileOutputStream fos = new FileOutputStream(path, false);
			Base64OutputStream b64os = new Base64OutputStream(fos,Base64.DEFAULT);
			Cipher c = Cipher.getInstance("AES");
			byte[] key = new byte[32];
			// in() and out() must build the same 32-byte key. If only one of them changes,
			// existing files no longer decrypt.
			for(int i = 0; i < 32; i++)
				key[i] = (byte)((i+33+i%((i+9)/4))&0xff&0xff);
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
			c.init(Cipher.ENCRYPT_MODE, sksSpec);
			CipherOutputStream os = new CipherOutputStream(b64os, c);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.beginObject();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				writer.name(entry.getKey()).value(entry.getValue());
			}
			writer.endObject();
			// Closing the writer flushes the final cipher block through the Base64 stream before
			// the file is closed.
			writer.close();
			b64os.close();
			fos.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * mobile authentication function
	 * SHOULD ONLY BE USED BY MobileAuth CLASS
	 */
	private static Map<String, String> out() {
		Map<String, String> map = new HashMap<String, String>();
		FileInputStream fis = null;
		try {
			File path = getPath();
			if (null == path)
				return null;
			fis = new FileInputStream(path);
			Base64InputStream b64is = new Base64InputStream(fis,Base64.DEFAULT);
			Cipher c = Cipher.getInstance("AES");
			byte[] key = new byte[32];
			for(int i = 0; i < 32; i++)
				key[i] = (byte)((i+33+i%((i+9)/4))&0xff&0xff);
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
			c.init(Cipher.DECRYPT_MODE, sksSpec);
			CipherInputStream is = new CipherInputStream(b64is, c);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				map.put(reader.nextName(), reader.nextString());
			}
			reader.endObject();
			reader.close();
			b64is.close();
			fis.close();
		} catch (Exception e) {
			// Any failure to read, decrypt or parse returns null, the same as a missing file.
			return null;
		} finally {
			try { if (fis != null) fis.close(); } catch (Exception e) { }
		}
		return map;
	}

	/*
	 * save data is kept both in the external save file (getPath())
	 * and in the SharedPreferences PREFS_NAME; both are merged once
	 */
	public static final String PREFS_NAME = "ubisoftData";
	private static boolean _ExtAndSharedPrefSynced = false;
	private static void _ExtAndSharedPrefSynch() {
		if (_ExtAndSharedPrefSynced)
			return;
		Map<String, String> mapOldSave = out();

		/************** old save data ***************/
		if (null == mapOldSave) {
			mapOldSave = new HashMap<String, String>();
		}

		/************** new save data ***************/
		SharedPreferences settings = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Map<String, ?> prefs = settings.getAll();
		Map<String, String> mapNewSave = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : prefs.entrySet()) {
			// Every value under PREFS_NAME must be a String. This cast runs outside the try below.
			mapNewSave.put(entry.getKey(),(String)entry.getValue());
		}

		/**************** merge data ****************/
		Map<String, String> mapSave = null;
		int mergeResult = 0;	// 0 => not to write 1 => save to shared prefs 2 => save to ext 3 => both
		try {
			if (mapNewSave.isEmpty()) {
				if (!mapOldSave.isEmpty()) {
					mergeResult |= 1;	// save to shared prefs
					mapSave = mapOldSave;
				}
			} else {
				if (mapOldSave.isEmpty()) {
					mergeResult |= 2;	// save to ext
					mapSave = mapNewSave;
				} else {	// both not empty
					mergeResult = 3;	// save to both
					mapSave = new HashMap<String, String>();
					mapSave.putAll(mapNewSave);
					// On a key clash the external file's value wins over SharedPreferences.
					mapSave.putAll(mapOldSave);
				}

			}

			/**************** save with new merge data ****************/
			if (mergeResult != 0) {		// merge data not empty
				if ((mergeResult & 2) != 0) {	// Merge => Ext
					in(mapSave);
				}
				if ((mergeResult & 1) != 0) {	// Merge => SharedPrefs
					SharedPreferences.Editor editor = settings.edit();
					for (Map.Entry<String, String> entry : mapSave.entrySet()) {
						editor.putString(entry.getKey(), entry.getValue());
					}
					editor.commit();
				}
			}
			// This is set only if the merge finishes without an exception, so a failed merge is
			// retried on the next key call.
			_ExtAndSharedPrefSynced = true;
		} catch (Exception e) {
		}
	}

	/**
	 * @param key key
	 * @return the stored value, or null if none
	 */
	public static String keyChainGetDataForKey(String key) {
		if (!_ExtAndSharedPrefSynced) {
			_ExtAndSharedPrefSynch();
		}

		String retrievedVal = null;
		/**************** get from ext ****************/
		Map<String, String> map = out();
		if (null != map) {
			retrievedVal = map.get(key);
		}

		if (null == retrievedVal) {
			SharedPreferences settings = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			try {
				retrievedVal = settings.getString(key, null);
			} catch (ClassCastException e) {
				// value stored under that key is not a String
				retrievedVal = null;
			}
		}
		return retrievedVal;
	}

	/**
	 * @param key key
	 * @param val value
	 * @return true if successful
	 */
	public static boolean keyChainSetValueForKey(String key, String val) {
		if (!_ExtAndSharedPrefSynced) {
			_ExtAndSharedPrefSynch();
		}

		/**************** save to ext ****************/
		Map<String, String> map = out();
		if (null == map) {
			map = new HashMap<String, String>();
		}
		map.put(key, val);
		boolean writeResult = in(map);

		SharedPreferences settings = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// save to sharedPref
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		// This reports success if either store was written.
		writeResult |= editor.commit();

		return writeResult;
	}

	/**
	 * @param key key
	 * @return true if not encounter error
	 */
	public static boolean keyChainRemoveValueForKey(String key) {
		if (!_ExtAndSharedPrefSynced) {
			_ExtAndSharedPrefSynch();
		}

		boolean ret = false;
		/**************** remove from ext ****************/
		Map<String, String> map = out();
		if (null == map) {
			ret = true;		// return true. cause it has been "removed"
		} else {
			map.remove(key);
			ret = in(map);
		}
				
		SharedPreferences settings = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// remove to sharedPref
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		// This reports success only if both the file step and the preference removal succeeded.
		ret &= editor.commit();

		return ret;
	}
	
	/**
	 * These are implemented in native code loaded elsewhere.
	 */
	private native static void MobileAuthInit(Context ctx);
	private native static void MobileAuthDeinit();
}
