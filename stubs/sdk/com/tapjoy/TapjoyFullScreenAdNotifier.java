/*
 * Stand-in for Tapjoy's TapjoyFullScreenAdNotifier (outside SDK, not served): the callback interface through which
 * Tapjoy reports the full-screen ad response; the game implements it.
 */
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int errorCode);
}
