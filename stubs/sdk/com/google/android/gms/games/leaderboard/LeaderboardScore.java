/*
 * Stand-in for Google Play games services' LeaderboardScore (Google's game servers): a player's
 * best score on a board and its rank there.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore {

    private final long rank;
    private final Player scoreHolder;
    private final long rawScore;

    LeaderboardScore(long rank, Player scoreHolder, long rawScore) {
        this.rank = rank;
        this.scoreHolder = scoreHolder;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }

    public long getRawScore() {
        return rawScore;
    }
}
