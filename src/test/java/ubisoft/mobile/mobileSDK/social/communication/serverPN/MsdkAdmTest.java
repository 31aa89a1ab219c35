/*
 * Covers the Amazon Device Messaging path. MsdkAdm.Init registers the device. MsdkAmzHandler
 * receives pushes: it shows a notification for each one, passes it to the engine while the game
 * runs, and stores it in shared preferences when the game is paused or closed. setUp clears the
 * static adm field so every test starts as if Init had never run.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.calranor.OnyxEngine.OnyxActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class MsdkAdmTest {

	private OnyxActivity activity;

	@Before
	public void setUp() {
		EngineLog.clear();
		activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_INFORMATION);
		ReflectionHelpers.setStaticField(MsdkAdm.class, "adm", null);
	}

	/** Runs the handler service on an intent as Android does, and waits for its worker. */
	private void handle(Intent intent) {
		MsdkAmzHandler handler = Robolectric.buildService(MsdkAmzHandler.class, intent).create().startCommand(0, 1).get();
		// The service does its work on the looper held in its mServiceLooper field, not on the
		// main looper; idling that looper finishes the handling before handle returns.
		shadowOf((Looper) ReflectionHelpers.getField(handler, "mServiceLooper")).idle();
	}

	@Test
	public void initReportsANewThenTheStoredTokenThenNull() {
		// The first Init reports nothing itself. It starts a service, and the registration
		// callback comes only once that service's intent is handled.
		MsdkAdm.Init();
		assertNull(EngineLog.last("CallbackRegistration"));
		handle(shadowOf(activity).getNextStartedService());
		String token = new ADM(activity).getRegistrationId();
		assertEquals("CallbackRegistration(" + token + ")", EngineLog.last("CallbackRegistration").toString());

		// With adm cleared, the next Init reports the stored token at once. A further Init, with
		// adm now set, reports null.
		ReflectionHelpers.setStaticField(MsdkAdm.class, "adm", null);
		EngineLog.clear();
		MsdkAdm.Init();
		MsdkAdm.Init();
		assertEquals("[CallbackRegistration(" + token + "), CallbackRegistration(null)]", EngineLog.lines().toString());
	}

	@Test
	public void messagesAreShownAndSentWhileRunningElseStoredOrLogged() throws Exception {
		// While the game runs, the push becomes a notification titled from "title", and its extras
		// go to the engine as JSON with IsLocalPn "0".
		handle(new Intent().putExtra("title", "Sale").putExtra("body", "Now"));
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		assertEquals("Sale", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		JSONObject payload = new JSONObject((String) EngineLog.last("PushNotificationCallback").args[0]);
		assertEquals("Now", payload.getString("body"));
		assertEquals("0", payload.getString("IsLocalPn"));

		// After OnMsdkPause the push is still shown (two notifications now). It is stored under
		// ADM_PN_0 in "msdk_adm_push_notification" and not sent: the log still holds only the
		// first call.
		Utils.OnMsdkPause();
		handle(new Intent().putExtra("title", "Later"));
		assertEquals(2, shadowOf(manager).size());
		String stored = activity.getSharedPreferences("msdk_adm_push_notification", Context.MODE_PRIVATE).getString("ADM_PN_0", null);
		assertEquals("Later", new JSONObject(stored).getString("title"));
		assertEquals(1, EngineLog.calls().size());

		// The local receiver only writes a log line under the tag "MSDK PN".
		ShadowLog.clear();
		activity.sendBroadcast(new Intent(activity, MsdkAmzLocalReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MsdkAmzLocalReceiver PUSH RECEIVED", ShadowLog.getLogsForTag("MSDK PN").get(0).msg);
	}

	@Test
	public void aPushToTheClosedGameIsShownWithItsOwnSoundAndStored() throws Exception {
		File ding = activity.getFileStreamPath("ding.ogg");
		assertTrue(ding.createNewFile());
		// Clearing Utils.s_activity makes the handler treat the game as closed. The "sound" extra
		// names a file in the app's files directory, and that file's URI becomes the notification
		// sound.
		ReflectionHelpers.setStaticField(Utils.class, "s_activity", null);
		handle(new Intent().putExtra("title", "Closed").putExtra("sound", "ding.ogg"));
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		assertEquals(Uri.fromFile(ding), shadowOf(manager).getNotification(0).sound);
		String stored = activity.getSharedPreferences("msdk_adm_push_notification", Context.MODE_PRIVATE).getString("ADM_PN_0", null);
		assertEquals("Closed", new JSONObject(stored).getString("title"));
	}
}
