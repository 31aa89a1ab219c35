/*
 * Stand-in for Flurry's ad type (outside SDK, not served): the kind of ad FlurryAds asks the
 * listener about before it displays one.
 */
package com.flurry.android;

public enum FlurryAdType {
    BANNER,
    FULLSCREEN
}
