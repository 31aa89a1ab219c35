/*
 * Stand-in for Google Play services' ResultCallback (the Play services app): receives an answer.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
