/*
 * Stand-in for Google Play services' GoogleAuthUtil (Google's sign-in): an OAuth token is the one
 * the device's AccountManager holds for that Google account and scope (granted by the user through
 * the account's authenticator); with none, the user's consent is asked for.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // This runs on any thread; Play services' getToken throws IllegalStateException on the
        // main thread.
        AccountManager accounts = AccountManager.get(context);
        for (Account account : accounts.getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = accounts.peekAuthToken(account, scope);
                if (token == null) {
                    Intent consent = new Intent("com.google.android.gms.auth.CONSENT").putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope);
                    throw new UserRecoverableAuthException("NeedPermission", consent);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
