/*
 * Stand-in for Google Play games services' Event (Google's game servers): an event the service's
 * owner defined and the player's count of it.
 */
package com.google.android.gms.games.event;

public final class Event {

    private final String eventId;
    private final String name;
    private long value;

    public Event(String eventId, String name) {
        this.eventId = eventId;
        this.name = name;
    }

    void add(int amount) {
        value += amount;
    }

    public String getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }
}
