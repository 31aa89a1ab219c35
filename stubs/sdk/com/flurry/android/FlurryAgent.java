/*
 * Stand-in for Flurry's analytics agent (outside SDK, not served with these members): keeps the
 * open sessions and the logged events in memory; a timed event stays open until it is ended.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final Map<Context, String> sessions = new LinkedHashMap<Context, String>();
    private static final List<String> events = new ArrayList<String>();
    private static final Map<String, Map<String, String>> openTimedEvents = new HashMap<String, Map<String, String>>();

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions.put(context, apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessions.remove(context);
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        events.add(eventId + parameters);
        if (timed) {
            openTimedEvents.put(eventId, parameters);
        }
    }

    public static synchronized void endTimedEvent(String eventId, Map<String, String> parameters) {
        if (openTimedEvents.remove(eventId) != null) {
            events.add("end " + eventId + parameters);
        }
    }

    /** The API key of the session open for that context, or null. */
    public static synchronized String getSessionKey(Context context) {
        return sessions.get(context);
    }

    /** Every event logged so far, as "name{key=value}", ended timed events as "end name{...}". */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    public static synchronized boolean isTimedEventOpen(String eventId) {
        return openTimedEvents.containsKey(eventId);
    }

    public static synchronized void reset() {
        sessions.clear();
        events.clear();
        openTimedEvents.clear();
    }
}
