/*
 * Stand-in for Google Play games services' Achievements (Google's game servers): the achievements
 * the service's owner set, unlocked and advanced by the player to at least a step count; loads
 * answer snapshots.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A final class in this stub, where the library's Achievements is an interface reached through
 * Games.Achievements.
 */
public final class Achievements {

    public static final class LoadAchievementsResult implements Result {
        private final Status status;
        private final List<Achievement> achievements;

        LoadAchievementsResult(Status status, List<Achievement> achievements) {
            this.status = status;
            this.achievements = achievements;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * This stub returns a plain List here, where the library's result gives an
         * AchievementBuffer.
         */
        public List<Achievement> getAchievements() {
            return achievements;
        }
    }

    private final List<Achievement> all = new ArrayList<Achievement>();

    /** The service's owner: the game's achievements, replacing the earlier ones. */
    public synchronized void set(Achievement... achievements) {
        all.clear();
        Collections.addAll(all, achievements);
    }

    /**
     * The forceReload argument is ignored in this stub, where the library uses it to drop locally
     * cached data and fetch again from the server.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        Status status = client.reach(Games.API);
        List<Achievement> snapshots = new ArrayList<Achievement>();
        if (status.isSuccess()) {
            for (Achievement achievement : all) {
                snapshots.add(new Achievement(achievement));
            }
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(status, snapshots));
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        client.signedInAccount(Games.API);
        for (Achievement achievement : all) {
            if (achievement.getAchievementId().equals(id)) {
                achievement.unlock();
            }
        }
    }

    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        client.signedInAccount(Games.API);
        for (Achievement achievement : all) {
            if (achievement.getAchievementId().equals(id)) {
                achievement.increment(Math.max(0, numSteps - achievement.getCurrentSteps()));
            }
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.signedInAccount(Games.API);
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
