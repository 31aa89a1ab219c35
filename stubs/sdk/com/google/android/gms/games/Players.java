/*
 * Stand-in for Google Play games services' Players (Google's game servers): the signed-in account's
 * player, named after the account.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {

    public Player getCurrentPlayer(GoogleApiClient client) {
        String account = client.signedInAccount(Games.API);
        return new Player(account, account);
    }
}
