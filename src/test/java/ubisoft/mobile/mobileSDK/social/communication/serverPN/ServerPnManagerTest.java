/*
 * Tests ServerPnManager.Register against a local JDK HttpServer that records each /push query and
 * answers with the current status. It also tests how MsdkGcmReceiver handles pushes broadcast to
 * the app. setUp clears the static gcm field so registration starts afresh in every test.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calranor.OnyxEngine.OnyxActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class ServerPnManagerTest {

	private OnyxActivity activity;
	private HttpServer server;
	private String url;
	/**
	 * The server's handler thread writes queries and reads status while the test thread does the
	 * reverse, hence a Vector and a volatile field.
	 */
	private final List<String> queries = new Vector<String>();
	private volatile int status = 200;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_NO_LOG);
		ReflectionHelpers.setStaticField(ServerPnManager.class, "gcm", null);
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/push", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(status, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String register() {
		// The product "game one" and the device id "dev&1" are URL-encoded in the query as
		// game+one and dev%261.
		return ServerPnManager.Register("1234", url, "game one", "dev&1", "google play");
	}

	@Test
	public void registrationIsSentAndCachedForTheAppVersion() {
		String id = register();
		String query = queries.get(0);
		assertTrue(query.startsWith("action=register_device&productid=game+one&devicetype=google&deviceuid=dev%261&gcm_regid=1234%3A"));
		assertTrue(query.endsWith("&appversion=1.0&store=google+play&msdk_version=1.14b"));
		// A second call returns the same id, yet the server still gets a second query. Raising the
		// app's versionCode then yields a different id.
		assertEquals(id, register());
		assertEquals(2, queries.size());
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		assertNotEquals(id, register());
	}

	@Test
	public void aRefusedOrFailedRegistrationIsNotCached() {
		// The refused call (status 500) reaches the server, while calls after the server stops do
		// not. Each call returns a new id, so neither outcome is reused by the next call.
		status = 500;
		String refused = register();
		server.stop(0);
		String failed = register();
		assertNotEquals(refused, failed);
		assertNotEquals(failed, register());
		assertEquals(1, queries.size());
	}

	@Test
	public void withoutNetworkGcmGivesNoId() {
		// Without an active network, Register returns null and sends nothing.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertNull(register());
		assertTrue(queries.isEmpty());
	}

	/**
	 * Broadcasts a GCM receive intent to this app's package, then idles the main looper so the
	 * receiver runs before push returns.
	 */
	private void push(String key, String value) {
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(activity.getPackageName()).putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverPushesAreShownAndKeptInTenSlotsWhilePaused() throws Exception {
		// GetPushes is null while nothing is stored. The send_error and deleted_messages messages
		// show no notification: there are 11 notifications for the 11 id pushes.
		Utils.OnMsdkPause();
		assertNull(MsdkGcmReceiver.GetPushes());
		push("message_type", "send_error");
		push("message_type", "deleted_messages");
		for (int i = 0; i < 11; ++i) {
			push("id", "p" + i);
		}
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		assertEquals(11, shadowOf(manager).size());

		// The launch intent names push p3, and GetPushes puts "3" first, then the stored pushes
		// joined by commas. Only ten are kept, and the last slot holds p9. Reading clears them, so
		// a second read gives null.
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
