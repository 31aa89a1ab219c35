/*
 * Stand-in for Google Play services' GoogleAuthException (Google's sign-in): a token can't be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
