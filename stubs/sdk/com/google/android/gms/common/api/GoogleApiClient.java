/*
 * Stand-in for Google Play services' GoogleApiClient (the Play services app and Google's sign-in):
 * connecting signs the device's first Google account (AccountManager, type "com.google") in and
 * answers on the main thread; with no such account it fails with SIGN_IN_REQUIRED, resolved by the
 * system's add-account screen. A call through the client needs its API added, a connection and the
 * signed-in account still on the device, and is answered NETWORK_ERROR while the device is offline.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public final class GoogleApiClient {

    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Set<Api> apis;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private String account;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new HashSet<Api>(builder.apis);
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    account = accounts[0].name;
                    callbacks.onConnected(null);
                } else {
                    Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {ACCOUNT_TYPE});
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount));
                }
            }
        });
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    /** The account a call through api runs as; throws as the service does when the call can't be made. */
    public String signedInAccount(Api api) {
        if (!apis.contains(api)) {
            throw new IllegalStateException(api + " was not added to this client");
        }
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        for (Account onDevice : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (onDevice.name.equals(account)) {
                return account;
            }
        }
        throw new SecurityException("Not signed in when calling API");
    }

    /** The status a call through api to Google's servers gets: NETWORK_ERROR while the device is offline. */
    public Status reach(Api api) {
        signedInAccount(api);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return new Status(network != null && network.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.NETWORK_ERROR);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<Api>();
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
