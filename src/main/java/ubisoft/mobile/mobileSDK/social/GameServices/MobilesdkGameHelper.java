/*
 * Wraps a GoogleApiClient for the hosting activity. setup builds the client, and onStart and
 * onStop connect and disconnect it along with the activity, while the connection callbacks report
 * to one listener. A failed automatic connect is reported as a failure. A failure after
 * beginUserInitiatedSignIn instead launches the resolution activity, and onActivityResult then
 * reconnects or reports failure. The last failure is kept so that a later user sign-in can resolve
 * it directly.
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * Signs the player in to Google Play game services (and Google+) through a GoogleApiClient. A
 * failed connection is resolved (with Utils.REQUEST_RESOLVE) only when the user asked to sign in;
 * otherwise, or when the resolution is not accepted, the listener is told the sign-in failed.
 */
public class MobilesdkGameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	final static public int CLIENT_GAMES = 0x1;
	final static public int CLIENT_PLUS = 0x2;
	final static public int CLIENT_APPSTATE = 0x4;
	private static final String TAG = "[MSDK MobilesdkGameHelper]";

	public interface MobilesdkGameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private Activity m_Activity;
	private final int m_RequestedClients;
	private boolean m_DebugLog = false;
	private GoogleApiClient m_Client = null;
	private MobilesdkGameHelperListener m_Listener = null;
	/**
	 * True from a user sign-in request until the next success or reported failure; only while it
	 * is set may a failed connection open a resolution screen.
	 */
	private boolean m_UserInitiated = false;
	/**
	 * Set while a resolution activity is out, so a second failure or sign-in click does not start
	 * another one.
	 */
	private boolean m_Resolving = false;
	/**
	 * The last failed result; onConnected clears it, so a stale failure is not resolved after a
	 * success.
	 */
	private ConnectionResult m_Failure = null;

	public MobilesdkGameHelper(Activity p_activity, int p_clients) {
		m_Activity = p_activity;
		m_RequestedClients = p_clients;
	}

	public void enableDebugLog(boolean p_enabled) {
		m_DebugLog = p_enabled;
	}

	private void debugLog(String p_msg) {
		if (m_DebugLog) {
			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, p_msg);
		}
	}

	/**
	 * Builds the client with the asked-for APIs. The app state API has no client here, so
	 * CLIENT_APPSTATE adds nothing.
	 */
	public void setup(MobilesdkGameHelperListener p_listener) {
		m_Listener = p_listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity, this, this);
		if ((m_RequestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		if ((m_RequestedClients & CLIENT_PLUS) != 0) {
			builder.addApi(Plus.API);
		}
		// setup must run before onStart, beginUserInitiatedSignIn, onStop or signOut, because
		// those use m_Client without a null check.
		m_Client = builder.build();
		debugLog("setup: clients " + m_RequestedClients);
	}

	public GoogleApiClient getApiClient() {
		return m_Client;
	}

	public boolean isSignedIn() {
		return m_Client != null && m_Client.isConnected();
	}

	public void onStart(Activity p_activity) {
		// Replacing the activity makes later resolutions launch from the current one.
		m_Activity = p_activity;
		debugLog("onStart: connecting");
		m_Client.connect();
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		m_Client.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		debugLog("beginUserInitiatedSignIn");
		m_UserInitiated = true;
		// If already connected, success is reported at once; if a resolvable failure is kept, it
		// is resolved without another connect round trip.
		if (m_Client.isConnected()) {
			m_Listener.onSignInSucceeded();
		} else if (m_Failure != null && m_Failure.hasResolution()) {
			resolve();
		} else {
			m_Client.connect();
		}
	}

	public void signOut() {
		debugLog("signOut");
		// Clearing the flag means a failure during the next automatic connect is reported rather
		// than opening a resolution screen.
		m_UserInitiated = false;
		m_Client.disconnect();
	}

	public void onActivityResult(int p_request, int p_response, Intent p_data) {
		if (p_request != Utils.REQUEST_RESOLVE) {
			debugLog("onActivityResult: request " + p_request + " is not ours");
			return;
		}
		// Cleared before the result is checked, so a later sign-in can start a resolution again.
		m_Resolving = false;
		if (p_response == Activity.RESULT_OK) {
			debugLog("onActivityResult: resolved, connecting again");
			m_Client.connect();
		} else {
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "onActivityResult: resolution ended with " + p_response);
			m_UserInitiated = false;
			m_Listener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle p_hint) {
		debugLog("onConnected");
		m_Failure = null;
		m_UserInitiated = false;
		m_Listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult p_result) {
		debugLog("onConnectionFailed: " + p_result);
		m_Failure = p_result;
		if (m_UserInitiated && p_result.hasResolution()) {
			resolve();
		} else {
			m_UserInitiated = false;
			m_Listener.onSignInFailed();
		}
	}

	private void resolve() {
		if (m_Resolving) {
			return;
		}
		try {
			// The flag is set before launching and is undone if launching throws, in which case a
			// plain connect is tried instead.
			m_Resolving = true;
			m_Failure.startResolutionForResult(m_Activity, Utils.REQUEST_RESOLVE);
		} catch (IntentSender.SendIntentException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "resolve: " + e.getMessage() + ", connecting again");
			m_Resolving = false;
			m_Client.connect();
		}
	}
}
