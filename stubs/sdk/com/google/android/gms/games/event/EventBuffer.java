/*
 * Stand-in for Google Play games services' EventBuffer (Google's game servers): loaded events.
 */
package com.google.android.gms.games.event;

import java.util.ArrayList;
import java.util.Collection;

public final class EventBuffer extends ArrayList<Event> {

    EventBuffer(Collection<Event> events) {
        super(events);
    }
}
