/*
 * Stand-in for Google Play games services' Leaderboards (Google's game servers): each board keeps
 * every player's best score (higher is better), posted by the service's owner or submitted by the
 * signed-in player; loads rank them. Time spans and collections are not told apart.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards {

    public static final class LoadScoresResult implements Result {
        private final Status status;
        private final List<LeaderboardScore> scores;

        LoadScoresResult(Status status, List<LeaderboardScore> scores) {
            this.status = status;
            this.scores = scores;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<LeaderboardScore> getScores() {
            return scores;
        }
    }

    /** Board id to player id to that player's best score. */
    private final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<String, Map<String, LeaderboardScore>>();

    /** The service's owner: forgets every board. */
    public synchronized void clear() {
        boards.clear();
    }

    /** A player's score on a board, kept when it beats that player's best. */
    public synchronized void post(String leaderboardId, Player player, long score) {
        Map<String, LeaderboardScore> board = boards.get(leaderboardId);
        if (board == null) {
            board = new LinkedHashMap<String, LeaderboardScore>();
            boards.put(leaderboardId, board);
        }
        LeaderboardScore best = board.get(player.getPlayerId());
        if (best == null || best.getRawScore() < score) {
            board.put(player.getPlayerId(), new LeaderboardScore(0, player, score));
        }
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        post(leaderboardId, Games.Players.getCurrentPlayer(client), score);
    }

    /**
     * span and leaderboardCollection are ignored here, unlike the real service, which ranks each
     * time span and collection apart.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(client, leaderboardId, maxResults, null);
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(client, leaderboardId, maxResults, Games.Players.getCurrentPlayer(client).getPlayerId());
    }

    /** Up to maxResults ranked scores: from the top, or a window around centreId's score when it has one. */
    private synchronized PendingResult<LoadScoresResult> load(GoogleApiClient client, String leaderboardId, int maxResults, String centreId) {
        Status status = client.reach(Games.API);
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        Map<String, LeaderboardScore> board = boards.get(leaderboardId);
        if (status.isSuccess() && board != null) {
            List<LeaderboardScore> ordered = new ArrayList<LeaderboardScore>(board.values());
            Collections.sort(ordered, new Comparator<LeaderboardScore>() {
                @Override
                public int compare(LeaderboardScore a, LeaderboardScore b) {
                    // Always higher first in this stub; a real board can be set so that lower
                    // scores rank better.
                    return Long.compare(b.getRawScore(), a.getRawScore());
                }
            });
            int from = 0;
            for (int i = 0; centreId != null && i < ordered.size(); ++i) {
                if (ordered.get(i).getScoreHolder().getPlayerId().equals(centreId)) {
                    from = Math.max(0, Math.min(i - maxResults / 2, ordered.size() - maxResults));
                }
            }
            for (int i = from; i < Math.min(ordered.size(), from + maxResults); ++i) {
                ranked.add(new LeaderboardScore(i + 1, ordered.get(i).getScoreHolder(), ordered.get(i).getRawScore()));
            }
        }
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(status, ranked));
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        client.signedInAccount(Games.API);
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return getAllLeaderboardsIntent(client).putExtra("leaderboardId", leaderboardId);
    }
}
