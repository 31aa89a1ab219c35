package ubisoft.mobile.mobileSDK.localPN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calranor.OnyxEngine.OnyxActivity;
import com.calranor.monkeyking.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;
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
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		newProcess();
	}

	/** Forgets what LocalPnManager holds in memory, as a new process does. */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(LocalPnManager.class, "initialized", false);
		ReflectionHelpers.setStaticField(LocalPnManager.class, "scheduledLocalPn", new LinkedList<LocalPn>());
		ReflectionHelpers.setStaticField(LocalPnManager.class, "push_id", -1);
	}

	private static List<Integer> ids(List<LocalPn> pns) {
		List<Integer> ids = new ArrayList<Integer>();
		for (LocalPn pn : pns) {
			ids.add(pn.GetId());
		}
		return ids;
	}

	@Test
	public void scheduledPushesSetAlarmsAndAreReloadedByANewProcess() {
		long before = System.currentTimeMillis();
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@Title;/@Tick;/@Body;/@snd;/@notify;/@level;/@3");
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MsdkGcmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("Title", intent.getStringExtra("title"));
		assertEquals("3", intent.getStringExtra("level"));
		int first = Integer.parseInt(intent.getStringExtra("id"));
		long at = before + 3600000;
		LocalPnManager.SchedulePn("Google", 50, 0, at, "T", "K", "B", null, null);
		LocalPnManager.SchedulePn("Google", 51, 0, before - 1000, "Old", "K", "B", null, null);
		assertEquals(at, alarms.getScheduledAlarms().get(1).triggerAtTime);

		newProcess();
		assertEquals(List.of(first, 50), ids(LocalPnManager.GetScheduled()));
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@Next");
		assertEquals(first + 1, LocalPnManager.GetScheduled().getLast().GetId());
	}

	@Test
	public void cancelRemovesTheAlarmsOfKnownIds() {
		LocalPnManager.SchedulePn("Google", 1, 1, 60000, "A", "A", "A", null, null);
		LocalPnManager.SchedulePn("Google", 2, 1, 60000, "B", "B", "B", null, null);
		LocalPnManager.SchedulePn("Google", 3, 1, 60000, "C", "C", "C", null, null);
		assertFalse(LocalPnManager.CancelPn(9));
		assertTrue(LocalPnManager.CancelPn(2));
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertNull(alarmFor(2));
		LocalPnManager.CancelAllPns();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	private ScheduledAlarm alarmFor(int id) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (Uri.parse("" + id).equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void onResumeClearsTheShownNotifications() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(4, new Notification());
		LocalPnManager.OnResume();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void dateToEpochReadsALocalDate() {
		assertEquals(new GregorianCalendar(2030, 0, 2, 3, 4, 5).getTimeInMillis(), LocalPnManager.DateToEpoch("2030-01-02 03:04:05"));
		assertEquals(0, LocalPnManager.DateToEpoch("tomorrow"));
	}

	@Test
	public void aFiredAlarmIsShownAndStoredWhilePausedAndGoesToTheEngineWhileRunning() throws Exception {
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@Title;/@Tick;/@Body;/@snd;/@notify;/@vibrate;/@300;/@action;/@LAUNCH");
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		Utils.OnMsdkPause();
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		ShadowNotification shown = shadowOf(notification);
		assertEquals("Title", shown.getContentTitle());
		assertEquals("Body", shown.getContentText());
		assertEquals("Tick", notification.tickerText.toString());
		assertEquals(R.drawable.notify, notification.icon);
		assertEquals(Uri.parse("android.resource://com.calranor.monkeyking/raw/snd"), notification.sound);
		assertArrayEquals(new long[] {0, 300}, notification.vibrate);
		Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OnyxActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"), launch.getStringExtra("com.calranor.monkeyking.msdk_PN_id"));
		assertNull(EngineLog.last("PushNotificationCallback"));
		String[] pushes = MsdkGcmReceiver.GetPushes();
		assertEquals("-1", pushes[0]);
		assertEquals("Body", new JSONObject(pushes[1]).getString("body"));

		Utils.OnMsdkResume();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject payload = new JSONObject((String) EngineLog.last("PushNotificationCallback").args[0]);
		assertEquals("Title", payload.getString("title"));
		assertEquals(0, shadowOf(manager).size());
		assertNull(MsdkGcmReceiver.GetPushes());
	}
}
