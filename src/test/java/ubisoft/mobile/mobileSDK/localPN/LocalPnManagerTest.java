/*
 * Tests local push notifications. Scheduling, either from a ";/@"-separated string or from
 * arguments, sets RTC alarms and stores the list so that a new process reloads it. Cancelling
 * removes alarms, and a fired alarm shows a notification and keeps the push while the game is
 * paused, or hands it to the engine while it runs. newProcess resets LocalPnManager's in-memory
 * statics, so after it the stored list is the only source.
 */
package ubisoft.mobile.mobileSDK.localPN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calranor.OnyxEngine.OnyxActivity;
import com.calranor.monkeyking.R;

import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

@RunWith(RobolectricTestRunner.class)
public class LocalPnManagerTest {

	private OnyxActivity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		EngineLog.clear();
		activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_NO_LOG);
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		newProcess();
	}

	/** Forgets what LocalPnManager holds in memory, as a new process does. */
	private static void newProcess() {
		// Resetting initialized makes the next call load from storage, and the empty list drops
		// anything held in memory.
		ReflectionHelpers.setStaticField(LocalPnManager.class, "initialized", false);
		ReflectionHelpers.setStaticField(LocalPnManager.class, "scheduledLocalPn", new LinkedList<LocalPn>());
	}

	private Intent intent(int alarm) {
		// Returns the intent saved in the pending intent of the alarm at the given index in the
		// shadow's list.
		return shadowOf(alarms.getScheduledAlarms().get(alarm).operation).getSavedIntent();
	}

	@Test
	public void scheduledPushesSetAlarmsAndAreReloadedByANewProcess() {
		long before = System.currentTimeMillis();
		// The third field is a delay in milliseconds, so the trigger lies between the clock before
		// the call plus 60000 and the clock after it plus 60000.
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@T");
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		int first = Integer.parseInt(intent(0).getStringExtra("id"));
		// SchedulePn takes an absolute time, and id 51 lies in the past: it sets no alarm and is
		// not kept, since the reload below lists only first and 50.
		LocalPnManager.SchedulePn("Google", 50, 0, before + 3600000, "T", "K", "B", null, null);
		LocalPnManager.SchedulePn("Google", 51, 0, before - 1000, "Old", "K", "B", null, null);
		assertEquals(before + 3600000, alarms.getScheduledAlarms().get(1).triggerAtTime);

		newProcess();
		assertEquals(List.of(first, 50), LocalPnManager.GetScheduled().stream().map(LocalPn::GetId).collect(Collectors.toList()));
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@Next");
		// Generated ids carry on after a reload, so the next string push gets first + 1.
		assertEquals(first + 1, LocalPnManager.GetScheduled().getLast().GetId());
	}

	@Test
	public void aRescheduledPushShowsItsNewTextAndEveryOtherPushGetsItsOwnAlarm() {
		// Scheduling id 50 twice replaces its alarm, so the intent carries the new title. The id 0
		// push and the string push then each add one, three alarms in all.
		LocalPnManager.SchedulePn("Google", 50, 1, 60000, "Old", "K", "B", null, null);
		LocalPnManager.SchedulePn("Google", 50, 1, 60000, "New", "K", "B", null, null);
		assertEquals("New", intent(0).getStringExtra("title"));
		LocalPnManager.SchedulePn(new LocalPn("Google", 0, 1, 60000, "A", "K", "B", null, null, null));
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@C");
		assertEquals(3, alarms.getScheduledAlarms().size());
	}

	@Test
	public void cancelRemovesTheAlarmsOfKnownIds() {
		for (int id = 1; id <= 3; ++id) {
			// Ids 1, 2 and 3 get alarms at 60000, 120000 and 180000 ms.
			LocalPnManager.SchedulePn("Google", id, 1, 60000 * id, "A", "A", "A", null, null);
		}
		// An unknown id returns false and a known one returns true. The remaining alarm at index 1
		// carries the id 3 as its intent data.
		assertFalse(LocalPnManager.CancelPn(9));
		assertTrue(LocalPnManager.CancelPn(2));
		assertEquals(Uri.parse("3"), intent(1).getData());
		assertEquals(2, alarms.getScheduledAlarms().size());
		newProcess();
		assertEquals(List.of(1, 3), LocalPnManager.GetScheduled().stream().map(LocalPn::GetId).collect(Collectors.toList()));
		// CancelAllPns removes every alarm and the stored list, so a new process reloads nothing.
		LocalPnManager.CancelAllPns();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		newProcess();
		assertTrue(LocalPnManager.GetScheduled().isEmpty());
	}

	@Test
	public void onResumeClearsTheShownNotificationsAndDatesAreLocal() {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		manager.notify(4, new Notification());
		// OnResume cancels every shown notification.
		LocalPnManager.OnResume();
		assertEquals(0, shadowOf(manager).size());
		// DateToEpoch parses "yyyy-MM-dd HH:mm:ss" in local time, and text it cannot parse gives
		// 0.
		assertEquals(new GregorianCalendar(2030, 0, 2, 3, 4, 5).getTimeInMillis(), LocalPnManager.DateToEpoch("2030-01-02 03:04:05"));
		assertEquals(0, LocalPnManager.DateToEpoch("tomorrow"));
	}

	@Test
	public void aFiredAlarmIsShownAndStoredWhilePausedAndGoesToTheEngineWhileRunning() throws Exception {
		// The fields after the title give the ticker, body, raw sound name, drawable icon name,
		// vibrate flag, a vibration length of 300 that becomes the pattern {0, 300}, and the
		// action.
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@Title;/@Tick;/@Body;/@snd;/@notify;/@vibrate;/@300;/@action;/@LAUNCH");
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		String id = intent(0).getStringExtra("id");
		// While paused, the fired alarm is shown as a notification and kept as a push with slot
		// "-1" instead of going to the engine.
		Utils.OnMsdkPause();
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Title", shadowOf(notification).getContentTitle());
		assertEquals("Body", shadowOf(notification).getContentText());
		assertEquals("Tick", notification.tickerText.toString());
		assertEquals(R.drawable.notify, notification.icon);
		assertEquals(Uri.parse("android.resource://com.calranor.monkeyking/raw/snd"), notification.sound);
		assertArrayEquals(new long[] {0, 300}, notification.vibrate);
		assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("com.calranor.monkeyking.msdk_PN_id"));
		assertNull(EngineLog.last("PushNotificationCallback"));
		String[] pushes = MsdkGcmReceiver.GetPushes();
		assertEquals("-1", pushes[0]);
		assertEquals("Body", new JSONObject(pushes[1]).getString("body"));

		// While running, the same alarm sends its JSON to the engine, clears the notifications and
		// leaves no stored push.
		Utils.OnMsdkResume();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Title", new JSONObject((String) EngineLog.last("PushNotificationCallback").args[0]).getString("title"));
		assertEquals(0, shadowOf(manager).size());
		assertNull(MsdkGcmReceiver.GetPushes());
	}

	@Test
	public void tappingTheOlderOfTwoPushesStartsTheGameWithItsIdAndSlot() throws Exception {
		for (int i = 1; i <= 3; ++i) {
			// Three string pushes get delays of one, two and three minutes, and the second alarm
			// carries id 1.
			LocalPnManager.SchedulePnCct("x;/@1;/@" + 60000 * i + ";/@T;/@K;/@B;/@snd;/@notify;/@action;/@LAUNCH");
		}
		assertEquals("1", intent(1).getStringExtra("id"));
		List<ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
		Utils.OnMsdkPause();
		alarms.fireAlarm(scheduled.get(1));
		alarms.fireAlarm(scheduled.get(2));
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// The notification posted under id 0 belongs to the older fired push; tapping it starts
		// the game with that push's id 1.
		shadowOf(manager).getNotification(0).contentIntent.send();
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("1", started.getStringExtra("com.calranor.monkeyking.msdk_PN_id"));
		// With the started intent set on the activity, GetPushes reports slot 0 as its first
		// element.
		activity.setIntent(started);
		assertEquals("0", MsdkGcmReceiver.GetPushes()[0]);
	}
}
