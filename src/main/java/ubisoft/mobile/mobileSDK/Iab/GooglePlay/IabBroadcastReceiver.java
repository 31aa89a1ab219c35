/*
 * A broadcast receiver that passes each received intent to the one listener fixed at construction,
 * ignoring the intent's action and extras.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.billing.PURCHASES_UPDATED and tells the listener it was built with.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener m_listener;

	public IabBroadcastReceiver(IabBroadcastListener p_listener) {
		m_listener = p_listener;
	}

	@Override
	public void onReceive(Context p_context, Intent p_intent) {
		// The listener is not null-checked, so building the receiver with null makes every
		// broadcast throw.
		m_listener.receivedBroadcast();
	}
}
