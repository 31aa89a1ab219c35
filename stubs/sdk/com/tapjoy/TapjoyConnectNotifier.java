/*
 * Stand-in for Tapjoy's TapjoyConnectNotifier (outside SDK, not served): the callback interface through which
 * Tapjoy reports the connect result; the game implements it.
 */
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
