/*
 * Checks that Tracking forwards session start and end, plain events and timed events to
 * FlurryAgent, which here keeps what it received so each assert can read it back.
 * FlurryAgent.reset runs first because the agent's state is static and would otherwise carry over
 * from another test.
 */
package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void sessionsAndEventsReachTheAnalyticsAgent() {
        FlurryAgent.reset();
        Context context = RuntimeEnvironment.getApplication();
        // create must come before startSession; the session key checked next is the one the agent
        // got from Tracking.
        Tracking.create(context);
        Tracking.startSession(context);
        assertEquals("YOUR_RELEASE_API_KEY", FlurryAgent.getSessionKey(context));

        // Only exact key=value pairs are kept; a null parameter string gives no parameters.
        Tracking.logEvent("level_won", "a=1;b=2;c;d=1=2", '=', ';');
        Tracking.startTimedEvent("boss_fight", null, '=', ';');
        assertTrue(FlurryAgent.isTimedEventOpen("boss_fight"));
        Tracking.endTimedEvent("boss_fight", "hits=12", '=', ';');
        assertFalse(FlurryAgent.isTimedEventOpen("boss_fight"));
        assertFalse(FlurryAgent.isTimedEventOpen("level_won"));
        // Events are recorded in call order as name{params}. An ended timed event gets an "end "
        // prefix and only the parameters given at its end, so hits=12 never appears on the start
        // entry.
        assertEquals(Arrays.asList("level_won{a=1, b=2}", "boss_fight{}", "end boss_fight{hits=12}"), FlurryAgent.getEvents());

        // Ending the session clears the key, so a null key means no session is open.
        Tracking.endSession(context);
        assertNull(FlurryAgent.getSessionKey(context));
    }
}
