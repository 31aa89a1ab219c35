/*
 * Gets a GCM push registration id for the device, caches it in shared preferences together with
 * the app version code, and reports it to a backend with an HTTP GET. Register is the entry point.
 * It reads the cached id through getRegistrationId; if none is usable, it asks GCM for a new one,
 * sends it with MakeServerRegistration, and saves it with setRegistrationId only when the server
 * answers 200. A cached id is sent to the server again on every call. The GoogleCloudMessaging
 * instance is created lazily and kept in a static field shared across calls.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

import ubisoft.mobile.mobileSDK.Utils;

public class ServerPnManager
{
	// ************************************************************ MEMBERS

	private static final String	TAG						= "MSDK Comm";
	/**
	 * Preference keys written together by setRegistrationId and read back by getRegistrationId, so
	 * the stored id is always paired with the version code it was saved under.
	 */
	private static final String	PROPERTY_REG_ID			= "GCM_Registration_Id";
	private static final String	PROPERTY_APP_VERSION	= "GCM_App_Version";
	/**
	 * Created on the first fresh registration and reused by later ones.
	 */
	private static GoogleCloudMessaging gcm = null;

	// ************************************************************ METHODS

	public static String Register(String p_senderId, String p_baseUrl, String p_productId, String p_deviceId, String p_store)
	{
		// Logs
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "->Register("+p_senderId+", "+p_baseUrl+", "+p_productId+", "+p_deviceId+", "+p_store);
	
		// An empty string here means either nothing was cached or the cached id belongs to another
		// app version; both cases trigger a new GCM registration.
		String regid = getRegistrationId(Utils.GetGameActivity());
		if(regid.isEmpty() == true)
		{
			try
			{
				if(gcm == null)
					gcm = GoogleCloudMessaging.getInstance(Utils.GetGameActivity());

				// gcm.register blocks until GCM answers and throws IOException on failure, which
				// the catch below turns into a null result.
				regid = gcm.register(p_senderId);
				// The id is persisted only when the server accepts it, so a rejected or failed
				// report makes the next Register call ask GCM again; the new id is still returned
				// to the caller either way.
				if(MakeServerRegistration(regid, p_senderId, p_baseUrl, p_productId, p_deviceId, p_store) == true)
					setRegistrationId(regid);

				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-Register: "+regid);
			}
			catch(IOException ex)
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_ERR, ex.getMessage());
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-Register: null");
				// Null, not empty, is what tells the caller that the GCM request itself failed.
				regid = null;
			}
		}
		else
		{
			// The cached id is re-sent on each call, and the server result is ignored here, so the
			// cached id is returned even if this report fails.
			MakeServerRegistration(regid, p_senderId, p_baseUrl, p_productId, p_deviceId, p_store);
			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-Register: "+regid);
		}

		return (regid);
	}

	/**
	 * Gets the stored registration id for application on GCM service.
	 *
	 * @return registration id, or empty string if none is stored or the
	 *         app version changed since it was stored.
	 */
	private static String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		// A missing key yields the empty default, which takes the "not found" branch.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if(registrationId.isEmpty() == true)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Registration not found.");
			registrationId = "";
		}
		else
		{
			// Check if app was updated; if so, it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			// Stays 0 if the version lookup fails; setRegistrationId stores 0 in the same case, so
			// the two sides still compare equal.
			int currentVersion = 0;
			try
			{
				currentVersion = Utils.GetGameActivity().getPackageManager().
								 getPackageInfo(Utils.GetGameActivity().getPackageName(), 0).versionCode;
			}
			catch(PackageManager.NameNotFoundException e1)
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Exception while getting version code !");
			}

			// For example, an id saved under version 12 is discarded once version 13 is installed,
			// forcing Register to obtain and save a fresh one.
			if(registeredVersion != currentVersion)
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "App version changed.");
				registrationId = "";
			}
		}
		
		return registrationId;
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGCMPreferences(Context context)
	{
		// The registration ID is persisted in the game activity's shared preferences.
		return Utils.GetGameActivity().getSharedPreferences(Utils.GetGameActivity().getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Builds the register_device URL with every value URL-encoded as UTF-8 and sends it as a GET.
	 * It returns true only for an HTTP 200 status; protocol, IO and any other exceptions raised
	 * during the request are logged and yield false.
	 */
	private static boolean MakeServerRegistration(String p_regid, String p_senderId, String p_baseUrl, String p_productId, String p_deviceId, String p_store)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MakeServerRegistration("+p_regid+", "+p_senderId+", "+p_baseUrl+", ...)");
		
		boolean res = false;
		HttpClient httpclient = new DefaultHttpClient();

		// The action parameter is appended after a question mark, so p_baseUrl is expected to
		// carry no query string of its own.
		String REQ = p_baseUrl + "?action=register_device";
		String Params;
		try
		{
			// Every encoded value must be non-null, because this try only catches
			// UnsupportedEncodingException.
			Params = "&productid=" + URLEncoder.encode(p_productId, "UTF-8") +
					 "&devicetype=google" +
					 "&deviceuid=" + URLEncoder.encode(p_deviceId, "UTF-8") +
					 "&gcm_regid=" + URLEncoder.encode(p_regid, "UTF-8") +
					 "&timezone=" + URLEncoder.encode(Utils.getTimezone(), "UTF-8") +
					 "&os_model=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
					 "&os_device=" + URLEncoder.encode(Build.DEVICE, "UTF-8") +
					 "&lang=" + URLEncoder.encode(Utils.getLanguage(), "UTF-8") +
					 "&appversion=" + URLEncoder.encode(Utils.getDeviceGameVersion(), "UTF-8") +
					 "&store=" + URLEncoder.encode(p_store, "UTF-8") +
					 "&msdk_version=" + URLEncoder.encode(Utils.MSDK_VERSION, "UTF-8");
		}
		catch(UnsupportedEncodingException uee)
		{

			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "UnsupportedEncodingException: " + uee.getMessage());Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false");
			return false;
		}
		REQ += Params;
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "requete: " + REQ);

		HttpGet getReq = new HttpGet(REQ);

		// proxy test
		if(Utils.getProxyPort() >= 0)
		{
			// A negative proxy port means no proxy is configured; any port of zero or more routes
			// the request through the named host.
			HttpHost httpproxy = new HttpHost(Utils.getProxyName(), Utils.getProxyPort());
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpproxy);
		}

		try
		{
			HttpResponse response = httpclient.execute(getReq);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				// Registration accepted by the server
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The body is read in full only so that it can be logged; its content does not
				// affect the result.
				response.getEntity().writeTo(out);
				out.close();

				String responseString = out.toString();
				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Server answer: " + responseString);
				Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration true");
				res = true;
			}
			else
			{
				// Closes the connection.
				response.getEntity().getContent().close();
				Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false");
			}
		}
		catch(ClientProtocolException e)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "ClientProtocolException: " + e.getMessage());
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false");
		}
		catch(IOException e)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "IOException: " + e.getMessage());
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false");
		}
		catch(Exception e)
		{
			// This broad catch makes any runtime failure during execute or body reading return
			// false instead of propagating to Register.
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Exception: " + e.getMessage());
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false");
		}
		finally
		{
			// Closes the client's pooled connections.
			httpclient.getConnectionManager().shutdown();
		}

		return res;
	}

	/**
	 * Saves the id with the current version code, falling back to 0 when the lookup fails, which
	 * getRegistrationId treats the same way.
	 */
	private static void setRegistrationId(String regId)
	{
		final SharedPreferences prefs = getGCMPreferences(Utils.GetGameActivity());
		int appVersion = 0;
		try
		{
			appVersion = Utils.GetGameActivity().getPackageManager().
						 getPackageInfo(Utils.GetGameActivity().getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e1)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Exception while getting version code !");
		}

		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously and returns a success flag, which is not checked here.
		editor.commit();
	}
}
