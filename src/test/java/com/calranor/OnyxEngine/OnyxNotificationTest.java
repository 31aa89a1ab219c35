/*
 * Tests local reminders end to end. PushNotification schedules an AlarmManager alarm, and fire()
 * plays that alarm as the system would, through OnyxNotificationReceiver and
 * OnyxNotificationService; the test then reads back the posted notification. It also checks that
 * CancelNotification removes the alarm and that an alarm or service start without a message posts
 * nothing.
 */
package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calranor.monkeyking.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class OnyxNotificationTest {

    private OnyxActivity activity;
    private Application application;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        application = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the alarm as AlarmManager would, then runs the service that the receiver started. */
    private void fire(PendingIntent alarm) throws Exception {
        // Sending the broadcast pending intent queues the receiver, and idling the main looper
        // delivers it.
        alarm.send();
        shadowOf(activity.getMainLooper()).idle();
        Intent service = shadowOf(application).getNextStartedService();
        // A receiver that found no message starts no service, so there is nothing to run.
        if (service != null) {
            OnyxNotificationService posted = Robolectric.buildService(OnyxNotificationService.class, service).create().startCommand(0, 1).get();
            // The service must stop itself after posting.
            assertTrue(shadowOf(posted).isStoppedBySelf());
        }
    }

    @Test
    public void reminderAlarmPostsTheNotificationThatOpensTheGame() throws Exception {
        long now = SystemClock.elapsedRealtime();
        // Using the same id 7 twice makes the second call replace the first alarm, so one alarm
        // remains, due 90 seconds from now.
        activity.PushNotification(60, 7, "The peaches are ripe");
        activity.PushNotification(90, 7, "The monkeys miss you");

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // 90 seconds times 1000 gives 90000 ms on the elapsed-realtime clock, so the delay
        // argument is in seconds.
        assertEquals(now + 90000, alarm.triggerAtTime);

        fire(alarm.operation);
        // The notification is posted under id 0, not under the reminder id 7.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(R.drawable.notify, notification.icon);
        assertEquals("The monkeys miss you", notification.tickerText.toString());
        assertEquals("The monkeys miss you", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens OnyxActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OnyxActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void cancelRemovesTheAlarmAndAnAlarmWithoutMessagePostsNothing() throws Exception {
        activity.PushNotification(60, 3, "Come back");
        activity.CancelNotification(3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Intent noMessage = new Intent(activity, OnyxNotificationReceiver.class);
        // This intent has no extras, so the receiver starts no service.
        fire(PendingIntent.getBroadcast(activity, 4, noMessage, 0));
        assertNull(shadowOf(application).getNextStartedService());
        // Running the service directly with an empty intent posts nothing either.
        Robolectric.buildService(OnyxNotificationService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
