/*
 * Stand-in for Google Play services' Result (the Play services app): an answer with its status.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
