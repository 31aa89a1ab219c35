/*
 * Stand-in for Tapjoy's TapjoyViewNotifier (outside SDK, not served): the callback interface through which
 * Tapjoy reports the ad and offer-wall view events (view type 1 full-screen ad, 0 offer wall); the game implements it.
 */
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}
