package ubisoft.mobile.mobileAuth;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class MobileAuthTest {

	static MatrixCursor profile;
	static List<Proxy> proxies;

	public static class Profiles extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return profile; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Context context;

	@Before
	public void setUp() {
		EngineLog.clear();
		context = RuntimeEnvironment.getApplication();
		MobileAuth.init(context);
	}

	@Test
	public void initKeepsTheContextForTheDeviceIds() {
		assertEquals("[MobileAuthInit(" + context + ")]", EngineLog.lines().toString());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		assertEquals("01234567-9abc-ef01-3456-89abcdef0123", MobileAuth.getUDUID());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String random = MobileAuth.getUDUID();
		assertEquals(random, UUID.fromString(random).toString());
		assertNotEquals(random, MobileAuth.getUDUID());
		assertEquals("com.calranor.monkeyking;MonkeyKing;1.0(1); (android;" + Build.MANUFACTURER + " " + Build.MODEL
				+ ";" + Build.VERSION.RELEASE + ")", MobileAuth.getUserAgent());
	}

	@Test
	public void userNameIsTheProfileName() {
		Robolectric.setupContentProvider(Profiles.class, ContactsContract.AUTHORITY);
		profile = new MatrixCursor(new String[] {ContactsContract.Profile.DISPLAY_NAME});
		assertEquals("unkown", MobileAuth.getUserName());
		profile = new MatrixCursor(new String[] {ContactsContract.Profile.DISPLAY_NAME});
		profile.addRow(new Object[] {"Ana"});
		assertEquals("Ana", MobileAuth.getUserName());
	}

	@Test
	public void proxyIsDescribedByType() {
		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { return proxies; }
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
		});
		proxies = Collections.singletonList(Proxy.NO_PROXY);
		assertEquals("no_proxy;;", MobileAuth.getProxy("http://game/"));
		proxies = Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("px", 8080)));
		assertEquals("http;px;8080", MobileAuth.getProxy("http://game/"));
		proxies = Collections.singletonList(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("sx", 1080)));
		assertEquals("socks;sx;1080", MobileAuth.getProxy("http://game/"));
		proxies = Collections.emptyList();
		assertEquals("unkown;;", MobileAuth.getProxy("http://game/"));
		ProxySelector.setDefault(saved);
	}

	@Test
	public void timeStampIsInUtc() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		assertEquals("1970-01-01T00:00Z", MobileAuth.getTimeStamp(0));
		TimeZone.setDefault(saved);
	}

	@Test
	public void keyChainKeepsValuesInTheSaveFileAndThePreferences() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.setStaticField(MobileAuth.class, "_ExtAndSharedPrefSynced", false);
		SharedPreferences prefs = context.getSharedPreferences(MobileAuth.PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("old", "kept").commit();
		assertTrue(MobileAuth.keyChainSetValueForKey("token", "secret"));
		assertEquals("secret", prefs.getString("token", null));
		File save = new File(Environment.getExternalStorageDirectory(), "ubisoft/ubisoftGlobalSave.dat");
		assertFalse(new String(Files.readAllBytes(save.toPath()), "UTF-8").contains("secret"));
		prefs.edit().clear().commit();
		assertEquals("kept", MobileAuth.keyChainGetDataForKey("old"));
		assertEquals("secret", MobileAuth.keyChainGetDataForKey("token"));
		assertTrue(MobileAuth.keyChainRemoveValueForKey("token"));
		assertNull(MobileAuth.keyChainGetDataForKey("token"));
		ReflectionHelpers.setStaticField(MobileAuth.class, "_ExtAndSharedPrefSynced", false);
		MobileAuth.keyChainGetDataForKey("old");
		assertEquals("kept", prefs.getString("old", null));
	}
}
