/*
 * Stand-in for Google Play services' CommonStatusCodes (the Play services app): the status codes of answers.
 */
package com.google.android.gms.common.api;

public final class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final int LICENSE_CHECK_FAILED = 11;
    public static final int INTERRUPTED = 14;
    public static final int CANCELED = 16;

    private CommonStatusCodes() {
    }
}
