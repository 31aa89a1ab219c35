/*
 * Stand-in for Google Play games services (the Play services app and Google's game servers): the
 * game service's parts, each keeping in memory what the service's owner set up and what the calls change.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();
    public static final Events Events = new Events();
    public static final Quests Quests = new Quests();

    private Games() {
    }
}
