package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calranor.OnyxEngine.OnyxActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
	private final List<String> queries = new ArrayList<String>();
	private volatile int status = 200;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_NO_LOG);
		ReflectionHelpers.setStaticField(ServerPnManager.class, "gcm", null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/push", exchange -> {
			synchronized (queries) {
				queries.add(exchange.getRequestURI().getRawQuery());
			}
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
		return ServerPnManager.Register("1234", url, "game one", "dev&1", "google play");
	}

	@Test
	public void registrationIsSentAndCachedForTheAppVersion() {
		String id = register();
		assertTrue(id.startsWith("1234:"));
		String query = queries.get(0);
		assertTrue(query, query.startsWith("action=register_device&productid=game+one&devicetype=google&deviceuid=dev%261&gcm_regid=1234%3A"));
		assertTrue(query, query.endsWith("&appversion=1.0&store=google+play&msdk_version=1.14b"));
		assertEquals(id, register());
		assertEquals(2, queries.size());
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		assertNotEquals(id, register());
	}

	@Test
	public void aRefusedOrFailedRegistrationIsNotCached() {
		status = 500;
		String refused = register();
		status = 200;
		server.stop(0);
		String failed = register();
		assertNotEquals(refused, failed);
		assertNotEquals(failed, register());
		assertEquals(1, queries.size());
	}

	@Test
	public void withoutNetworkGcmGivesNoId() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(register());
		assertTrue(queries.isEmpty());
	}
}
