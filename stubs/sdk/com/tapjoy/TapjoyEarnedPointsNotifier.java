/*
 * Stand-in for Tapjoy's TapjoyEarnedPointsNotifier (outside SDK, not served): the callback interface through which
 * Tapjoy reports the earned tap points; the game implements it.
 */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
    void earnedTapPoints(int pointsEarned);
}
