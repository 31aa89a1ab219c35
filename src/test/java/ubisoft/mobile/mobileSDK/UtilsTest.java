/*
 * Exercises the static Utils helpers against a Robolectric OnyxActivity. It covers activity
 * registration and the running or paused state, log filtering by threshold, manifest metadata
 * lookup, device and proxy facts, the error popup, the shared ad view, asset copying and posting
 * engine calls to the main thread. Utils keeps this state in static fields, so setUp registers a
 * fresh activity with logging off before every test. Tests that need log output raise the
 * threshold again themselves.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.calranor.OnyxEngine.OnyxActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private OnyxActivity activity;

	@Before
	public void setUp() {
		EngineLog.clear();
		activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_NO_LOG);
	}

	@Test
	public void setGameActivityStoresTheActivityStateAndClassFile() {
		// Pausing before registering shows that SetGameActivity itself puts the state back to
		// MSDK_RUNNING.
		Utils.OnMsdkPause();
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_WARNING);
		assertSame(activity, Utils.GetGameActivity());
		assertEquals(Utils.MsdkState.MSDK_RUNNING, Utils.msdkState);
		assertEquals(OnyxActivity.class, Utils.GetGameActivityClass(activity.getApplicationContext()));
		// The JNI path is the activity's fully qualified class name with dots replaced by slashes.
		assertEquals("com/calranor/OnyxEngine/OnyxActivity", Utils.GetGameActivityJniPath());
		Utils.OnMsdkPause();
		assertEquals(Utils.MsdkState.MSDK_PAUSED, Utils.msdkState);
		Utils.OnMsdkResume();
		assertEquals(Utils.MsdkState.MSDK_RUNNING, Utils.msdkState);
		// The class lookup depends on GameActivity.ser, so once that file is deleted the result is
		// null.
		activity.deleteFile("GameActivity.ser");
		assertNull(Utils.GetGameActivityClass(activity));
	}

	@Test
	public void logWritesFromTheThresholdUp() {
		// With the threshold at WARNING, INFORMATION and DBG messages are dropped while WARNING
		// and ERR are written. Log writes under the tag MSDK and LogT under the tag it is given,
		// so get(0) being the kept message proves the lower one was filtered out.
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_WARNING);
		ShadowLog.clear();
		Utils.Log(Utils.MSDK_LOG_INFORMATION, "info");
		Utils.Log(Utils.MSDK_LOG_WARNING, "warn");
		Utils.LogT("T", Utils.MSDK_LOG_DBG, "debug");
		Utils.LogT("T", Utils.MSDK_LOG_ERR, "error");
		assertEquals("warn", ShadowLog.getLogsForTag("MSDK").get(0).msg);
		assertEquals("error", ShadowLog.getLogsForTag("T").get(0).msg);
	}

	@Test
	public void prime31ProxyIsTheKeyOfTheProxyMetaData() {
		// With no application metadata present, the lookup yields null.
		assertNull(Utils.GetPrime31ProxyActivityClass());
		Bundle metaData = new Bundle();
		// The lookup finds the entry whose value is UnityPlayerActivityProxy and returns its key,
		// not its value, with dots turned to slashes.
		metaData.putString("com.game.Proxy", "UnityPlayerActivityProxy");
		// The metadata goes into the package manager's stored package info so that lookups through
		// the context see it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
		assertEquals("com/game/Proxy", Utils.GetPrime31ProxyActivityClass());
	}

	@Test
	@Config(qualifiers = "mcc208-mnc10")
	public void deviceFacts() throws Exception {
		// The mcc208-mnc10 qualifiers on this test supply the country and network codes read back
		// here.
		assertEquals("208", Utils.getMCC());
		assertEquals("10", Utils.getMNC());
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setNetworkCountryIso("fr");
		assertEquals("fr", Utils.getCountry());
		// An empty network country makes getCountry fall back to the default locale's country.
		shadowOf(telephony).setNetworkCountryIso("");
		assertEquals(Locale.getDefault().getCountry(), Utils.getCountry());
		assertEquals(activity.getExternalFilesDir(null).getCanonicalPath() + "/", Utils.getExternalStoragePath());
		String dateTime = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		assertTrue(Utils.getDeviceDateTime().matches(dateTime));
		assertTrue(Utils.getDeviceMac().matches(dateTime));
		assertEquals("1.0", Utils.getDeviceGameVersion());
		assertFalse(Utils.isAndroidTv());
		// Switching the UI mode manager to television mode flips isAndroidTv from false to true.
		shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(Utils.isAndroidTv());
	}

	@Test
	public void popupErrorShowsADialogWithOk() {
		Utils.msdk_PopupError("No connection");
		// Idling the main looper runs any work posted to show the dialog before the test looks for
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No connection", shadowOf(dialog).getMessage().toString());
		assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void adViewIsAttachedOnceToTheRootView() {
		// Clearing the cached layout makes GetAdView build a new one and attach it to the decor
		// view, and the second call returns that same instance.
		Utils.adLayout = null;
		ViewGroup adView = Utils.GetAdView();
		assertSame(activity.getWindow().getDecorView(), adView.getParent());
		assertSame(adView, Utils.GetAdView());
	}

	@Test
	public void prepareFileCopiesAnAssetAndLogsAMissingOne() throws Exception {
		// Raising the threshold to ERR lets the missing-asset messages reach the log, and "is ==
		// null" is the second MSDK line written after the clear.
		Utils.SetGameActivity(activity, Utils.MSDK_LOG_ERR);
		File dest = new File(activity.getFilesDir(), "font.png");
		// A leading slash in the asset path is accepted, and the copy matches the asset opened
		// without it byte for byte.
		Utils.PrepareFile("/images/clock_font.png", dest.getPath());
		assertArrayEquals(activity.getAssets().open("images/clock_font.png").readAllBytes(), Files.readAllBytes(dest.toPath()));
		ShadowLog.clear();
		dest.delete();
		Utils.PrepareFile("images/missing.png", dest.getPath());
		assertFalse(dest.exists());
		assertEquals("is == null", ShadowLog.getLogsForTag("MSDK").get(1).msg);
	}

	@Test
	public void proxyComesFromTheSystemProperties() {
		// The port comes from http.proxyPort: a missing, zero or non-numeric value gives -1, and
		// 3128 parses as is.
		System.clearProperty("http.proxyPort");
		assertEquals(-1, Utils.getProxyPort());
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "0");
		assertEquals(-1, Utils.getProxyPort());
		System.setProperty("http.proxyPort", "port");
		assertEquals(-1, Utils.getProxyPort());
		System.setProperty("http.proxyPort", "3128");
		assertEquals(3128, Utils.getProxyPort());
		assertEquals("proxy.local", Utils.getProxyName());
		// Both properties are cleared so they do not leak into other tests running in the same
		// JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void cppInUiThreadCallsTheEngineOnTheMainLooper() {
		// CppInUIThrd only posts the call, so nothing is logged until the main looper runs, and
		// then CallCppFunction(11, 22) appears.
		Utils.CppInUIThrd(11L, 22L);
		assertNull(EngineLog.last("CallCppFunction"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CallCppFunction(11, 22)", EngineLog.last("CallCppFunction").toString());
	}
}
