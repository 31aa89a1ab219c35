/*
 * Stand-in for Google+ (the Play services app and Google's servers): its people and account parts.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {

        public String getAccountName(GoogleApiClient client) {
            return client.signedInAccount(API);
        }
    }
}
