/*
 * Stand-in for Flurry's ad size (outside SDK, not served): the size the game asks for when it
 * fetches an ad.
 */
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP,
    BANNER_BOTTOM,
    FULLSCREEN
}
