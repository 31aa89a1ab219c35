/*
 * Wraps TrialpayManager for native code. Init gets the manager for the game activity and sets its
 * sid to the OpenUDID. It registers the offerwall and interstitial touchpoints whose ids are
 * non-null, and forwards every open and close to AndroidTrialpayEventCallback. The ids must be set
 * before Init, and Init must run before DisplayOfferwall or DisplayIntersticial, which both use
 * the manager.
 */
package ubisoft.mobile.mobileSDK.ads.trialpay;

import com.trialpay.android.base.TrialpayManager;

import org.OpenUDID.OpenUDID_manager;

import ubisoft.mobile.mobileSDK.Utils;

public class TrialPay {
	private static TrialpayManager	manager				= null;
	public static String	m_offerwallId			= null;
	public static String	m_intersticialId		= null;

	public static void Init() {

		manager = TrialpayManager.getInstance(Utils.GetGameActivity());
		OpenUDID_manager.sync(Utils.GetGameActivity());
		manager.setSid(OpenUDID_manager.getOpenUDID());

		if (m_offerwallId != null) {
			manager.registerVic("offerwall", m_offerwallId);
		}
		if (m_intersticialId != null) {
			manager.registerVic("intersticial", m_intersticialId);
		}

		// Forward open/close events to native code
		manager.addEventListener(new TrialpayManager.EventListener() {

			@Override
			public void onClose(String touchpointName) {
				AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
			}

			@Override
			public void onOpen(String touchpointName) {
				AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_OPENED.ordinal());
			}

		});

	}

	// Displays the offer wall
	public static void DisplayOfferwall() {
		manager.open("offerwall");
	}

	public static void DisplayIntersticial() {
		manager.open("intersticial");
	}

	public native static void AndroidTrialpayEventCallback(int event_type);

	/**
	 * Only AD_TP_CLOSED (1) and AD_TP_OPENED (2) are sent from this class; the constant order sets
	 * the numbers native code receives.
	 */
	private static enum TP_EVENT_TYPE {
		AD_TP_CLICKED, AD_TP_CLOSED, AD_TP_OPENED, AD_TP_FINISH_PRELOAD, AD_TP_FAIL_PRELOAD
	};
}
