/*
 * Stand-in for Flurry's ad listener interface (outside SDK, not served with these members): the
 * callbacks FlurryAds makes to the listener the game registers.
 */
package com.flurry.android;

public interface FlurryAdListener {

    void onAdClicked(String adSpace);

    void onAdClosed(String adSpace);

    void onAdOpened(String adSpace);

    void onApplicationExit(String adSpace);

    void onRenderFailed(String adSpace);

    boolean shouldDisplayAd(String adSpace, FlurryAdType adType);

    void spaceDidFailToReceiveAd(String adSpace);

    void spaceDidReceiveAd(String adSpace);

    void onVideoCompleted(String adSpace);

    void onRendered(String adSpace);
}
