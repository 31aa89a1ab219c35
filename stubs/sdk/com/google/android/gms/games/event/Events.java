/*
 * Stand-in for Google Play games services' Events (Google's game servers): the events the
 * service's owner set, counted up by the player; each increment also moves the player's quests on.
 */
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Events {

    public static final class LoadEventsResult implements Result {
        private final Status status;
        private final EventBuffer events;

        LoadEventsResult(Status status, EventBuffer events) {
            this.status = status;
            this.events = events;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public EventBuffer getEvents() {
            return events;
        }
    }

    private final List<Event> all = new ArrayList<Event>();

    /** The service's owner: the game's events, replacing the earlier ones. */
    public synchronized void set(Event... events) {
        all.clear();
        all.addAll(Arrays.asList(events));
    }

    public synchronized void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        client.signedInAccount(Games.API);
        for (Event event : all) {
            if (event.getEventId().equals(eventId)) {
                event.add(incrementAmount);
                Games.Quests.progress(eventId, incrementAmount);
            }
        }
    }

    /**
     * forceReload is ignored here; each load reads the current counts, where the real service may
     * answer from its cache.
     */
    public synchronized PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
        Status status = client.reach(Games.API);
        return new PendingResult<LoadEventsResult>(new LoadEventsResult(status, status.isSuccess() ? new EventBuffer(all) : null));
    }
}
