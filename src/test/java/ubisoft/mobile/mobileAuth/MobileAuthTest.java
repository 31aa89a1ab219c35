/*
 * Checks MobileAuth's device and storage helpers under Robolectric. These cover the unique id from
 * ANDROID_ID, the UTC timestamp, the user agent and the profile name from the contacts provider.
 * They also cover the proxy description from the default ProxySelector, and the key chain kept in
 * both SharedPreferences and a save file on external storage. setUp clears EngineLog and calls
 * init with the application context before each test. Tests that replace a process-wide default,
 * the time zone or the proxy selector, put the saved one back.
 */
package ubisoft.mobile.mobileAuth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class MobileAuthTest {

	/**
	 * Read by the anonymous selector on every call, so the test can change the answer between
	 * calls.
	 */
	static List<Proxy> proxies;

	/**
	 * A one-row cursor that reports name; while name is null, moveToFirst fails as if no profile
	 * existed.
	 */
	static class Profile extends BaseCursor {
		String name;
		public boolean moveToFirst() { return name != null; }
		public int getColumnIndex(String column) { return 0; }
		public String getString(int column) { return name; }
		public void close() { }
	}

	private Context context;

	@Before
	public void setUp() {
		EngineLog.clear();
		context = RuntimeEnvironment.getApplication();
		MobileAuth.init(context);
	}

	@Test
	public void initKeepsTheContextForTheDeviceFacts() {
		// init reports itself to the engine log together with the context it got.
		assertEquals("[MobileAuthInit(" + context + ")]", EngineLog.lines().toString());
		ContentResolver resolver = context.getContentResolver();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// A fixed ANDROID_ID gives a fixed id in UUID form.
		assertEquals("01234567-9abc-ef01-3456-89abcdef0123", MobileAuth.getUDUID());
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// For this ANDROID_ID the id only has to parse as a UUID.
		String random = MobileAuth.getUDUID();
		assertEquals(random, UUID.fromString(random).toString());
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// Time 0 is formatted in UTC to minute precision, whatever the default zone, here Tokyo.
		assertEquals("1970-01-01T00:00Z", MobileAuth.getTimeStamp(0));
		TimeZone.setDefault(saved);
		// The app's package, name and version, joined with the platform, manufacturer, model and
		// release from Build.
		assertEquals("com.calranor.monkeyking;MonkeyKing;1.0(1); (android;" + Build.MANUFACTURER + " " + Build.MODEL
				+ ";" + Build.VERSION.RELEASE + ")", MobileAuth.getUserAgent());
	}

	@Test
	public void userNameIsTheProfileName() {
		Profile profile = new Profile();
		Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		shadowOf(context.getContentResolver()).setCursor(uri, profile);
		// Without a name the helper returns its fixed fallback text.
		assertEquals("unkown", MobileAuth.getUserName());
		profile.name = "Ana";
		assertEquals("Ana", MobileAuth.getUserName());
	}

	@Test
	public void proxyIsDescribedByType() {
		ProxySelector saved = ProxySelector.getDefault();
		String url = "http://game/";
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { return proxies; }
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
		});
		proxies = List.of(Proxy.NO_PROXY);
		// The answer is type;host;port with a lower-case type. Host and port are empty for a
		// direct connection and when the selector returns no proxy, in which case the type is
		// "unkown".
		assertEquals("no_proxy;;", MobileAuth.getProxy(url));
		proxies = List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("px", 8080)));
		assertEquals("http;px;8080", MobileAuth.getProxy(url));
		proxies = List.of(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("sx", 1080)));
		assertEquals("socks;sx;1080", MobileAuth.getProxy(url));
		proxies = List.of();
		assertEquals("unkown;;", MobileAuth.getProxy(url));
		ProxySelector.setDefault(saved);
	}

	@Test
	public void keyChainKeepsValuesInTheSaveFileAndThePreferences() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so the first key-chain call below syncs the save file and preferences again,
		// whatever an earlier test left behind.
		ReflectionHelpers.setStaticField(MobileAuth.class, "_ExtAndSharedPrefSynced", false);
		SharedPreferences prefs = context.getSharedPreferences(MobileAuth.PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("old", "kept").commit();
		// A set writes to the preferences and to the save file, but the save file does not hold
		// the value as plain text.
		assertTrue(MobileAuth.keyChainSetValueForKey("token", "secret"));
		assertEquals("secret", prefs.getString("token", null));
		File save = new File(Environment.getExternalStorageDirectory(), "ubisoft/ubisoftGlobalSave.dat");
		assertFalse(new String(Files.readAllBytes(save.toPath()), "UTF-8").contains("secret"));
		// With the preferences wiped, both values still come back from the save file, including
		// "old", which was only ever put in the preferences.
		prefs.edit().clear().commit();
		assertEquals("kept", MobileAuth.keyChainGetDataForKey("old"));
		assertEquals("secret", MobileAuth.keyChainGetDataForKey("token"));
		assertTrue(MobileAuth.keyChainRemoveValueForKey("token"));
		assertNull(MobileAuth.keyChainGetDataForKey("token"));
		ReflectionHelpers.setStaticField(MobileAuth.class, "_ExtAndSharedPrefSynced", false);
		// After the flag is reset, a read copies the save file's entries back into the
		// preferences.
		MobileAuth.keyChainGetDataForKey("old");
		assertEquals("kept", prefs.getString("old", null));

		// With external storage unmounted, set, remove and get still work.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MobileAuth.keyChainSetValueForKey("nick", "Ana");
		assertTrue(MobileAuth.keyChainRemoveValueForKey("nick"));
		assertNull(MobileAuth.keyChainGetDataForKey("nick"));
	}
}
