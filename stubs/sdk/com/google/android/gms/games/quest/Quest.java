/*
 * Stand-in for Google Play games services' Quest (Google's game servers): a quest the service's
 * owner defined with one milestone (a count of one event), and the player's progress on it.
 */
package com.google.android.gms.games.quest;

public final class Quest {

    /**
     * Only three states here; the real Quest also has upcoming, expired and failed.
     */
    public static final int STATE_OPEN = 2;
    public static final int STATE_ACCEPTED = 3;
    public static final int STATE_COMPLETED = 4;

    private final String questId;
    private final String name;
    private final String eventId;
    private final String milestoneId;
    private final long target;
    private int state = STATE_OPEN;
    private long progress;
    private boolean claimed;

    public Quest(String questId, String name, String eventId, String milestoneId, long target) {
        this.questId = questId;
        this.name = name;
        this.eventId = eventId;
        this.milestoneId = milestoneId;
        this.target = target;
    }

    void accept() {
        if (state == STATE_OPEN) {
            state = STATE_ACCEPTED;
        }
    }

    /** Counts an event for an accepted quest; true when that completes it. */
    boolean advance(String event, int amount) {
        if (state != STATE_ACCEPTED || !eventId.equals(event)) {
            return false;
        }
        progress += amount;
        if (progress >= target) {
            state = STATE_COMPLETED;
        }
        return state == STATE_COMPLETED;
    }

    void claim(String milestone) {
        if (state == STATE_COMPLETED && milestoneId.equals(milestone)) {
            claimed = true;
        }
    }

    public String getQuestId() {
        return questId;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    /** Whether the milestone's reward was claimed. */
    public boolean isClaimed() {
        return claimed;
    }
}
