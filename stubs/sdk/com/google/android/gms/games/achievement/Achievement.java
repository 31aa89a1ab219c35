/*
 * Stand-in for Google Play games services' Achievement (Google's game servers): an achievement as
 * the service's owner defined it, with the player's progress.
 */
package com.google.android.gms.games.achievement;

import android.net.Uri;

public final class Achievement {

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final String name;
    private final String description;
    private final int type;
    private final int totalSteps;
    private final Uri revealedImageUri;
    /**
     * Every achievement starts revealed here, while Play games services also has STATE_HIDDEN for
     * achievements that start hidden.
     */
    private int state = STATE_REVEALED;
    private int currentSteps;

    public Achievement(String achievementId, String name, String description, int type, int totalSteps, Uri revealedImageUri) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.type = type;
        this.totalSteps = totalSteps;
        this.revealedImageUri = revealedImageUri;
    }

    /** A snapshot, as the service hands out. */
    Achievement(Achievement other) {
        this(other.achievementId, other.name, other.description, other.type, other.totalSteps, other.revealedImageUri);
        state = other.state;
        currentSteps = other.currentSteps;
    }

    void unlock() {
        state = STATE_UNLOCKED;
    }

    void increment(int steps) {
        currentSteps = Math.min(totalSteps, currentSteps + steps);
        if (currentSteps == totalSteps) {
            state = STATE_UNLOCKED;
        }
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public Uri getRevealedImageUri() {
        return revealedImageUri;
    }
}
