/*
 * Stand-in for Tapjoy's TapjoyDisplayAdNotifier (outside SDK, not served): the callback interface through which
 * Tapjoy reports the banner ad response; the game implements it.
 */
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
    void getDisplayAdResponse(View view);

    void getDisplayAdResponseFailed(String error);
}
