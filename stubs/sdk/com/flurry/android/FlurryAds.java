/*
 * Stand-in for Flurry's ad service (outside SDK, not served with these members): keeps the
 * registered listener and the fetched ad spaces in memory. A fetch succeeds when the device reports
 * a connected network and fails otherwise; displaying a fetched space puts a plain placeholder ad
 * view into the given group and tells the listener it opened; clicking the placeholder tells it
 * clicked, and its "X" removes it and tells it closed.
 */
package com.flurry.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAds {

    private static FlurryAdListener listener;
    private static final Map<String, FlurryAdSize> fetched = new HashMap<String, FlurryAdSize>();

    private FlurryAds() {
    }

    public static synchronized void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static synchronized void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            fetched.put(adSpace, size);
            if (listener != null) {
                listener.spaceDidReceiveAd(adSpace);
            }
        } else {
            fetched.remove(adSpace);
            if (listener != null) {
                listener.spaceDidFailToReceiveAd(adSpace);
            }
        }
    }

    public static synchronized void displayAd(Context context, final String adSpace, final ViewGroup viewGroup) {
        final FlurryAdListener adListener = listener;
        FlurryAdSize size = fetched.remove(adSpace);
        if (adListener == null) {
            return;
        }
        if (size == null) {
            adListener.onRenderFailed(adSpace);
            return;
        }
        if (!adListener.shouldDisplayAd(adSpace, size == FlurryAdSize.FULLSCREEN ? FlurryAdType.FULLSCREEN : FlurryAdType.BANNER)) {
            return;
        }
        final LinearLayout ad = new LinearLayout(context);
        TextView body = new TextView(context);
        body.setText(adSpace);
        body.setOnClickListener(v -> adListener.onAdClicked(adSpace));
        Button close = new Button(context);
        close.setText("X");
        close.setOnClickListener(v -> {
            viewGroup.removeView(ad);
            adListener.onAdClosed(adSpace);
        });
        ad.addView(body);
        ad.addView(close);
        viewGroup.addView(ad);
        adListener.onAdOpened(adSpace);
    }
}
