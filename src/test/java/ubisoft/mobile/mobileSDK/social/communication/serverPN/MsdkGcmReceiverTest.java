package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calranor.OnyxEngine.OnyxActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class MsdkGcmReceiverTest {

	private void push(OnyxActivity activity, String key, String value) {
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(activity.getPackageName()).putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverPushesAreShownAndKeptInTenSlotsWhilePaused() throws Exception {
		EngineLog.clear();
		OnyxActivity activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_NO_LOG);
		Utils.OnMsdkPause();
		assertNull(MsdkGcmReceiver.GetPushes());
		push(activity, "message_type", "send_error");
		push(activity, "message_type", "deleted_messages");
		for (int i = 0; i < 11; ++i) {
			push(activity, "id", "p" + i);
		}
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(11, shadowOf(manager).size());
		assertNull(EngineLog.last("PushNotificationCallback"));

		activity.setIntent(new Intent().putExtra("com.calranor.monkeyking.msdk_PN_id", "p3"));
		String[] pushes = MsdkGcmReceiver.GetPushes();
		assertEquals("3", pushes[0]);
		JSONArray stored = new JSONArray("[" + pushes[1] + "]");
		assertEquals(10, stored.length());
		assertEquals("p9", stored.getJSONObject(9).getString("id"));
		assertEquals("0", stored.getJSONObject(9).getString("IsLocalPn"));
		assertNull(MsdkGcmReceiver.GetPushes());
	}
}
