/*
 * Checks that each Msdk lifecycle entry point forwards to its matching engine call, in call order,
 * by clearing EngineLog, calling every entry point once and comparing the recorded lines.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class MsdkTest {

	@Test
	public void eachLifecycleEventReachesTheEngine() {
		// Clearing first keeps lines left by earlier tests out of the exact-list comparison at the
		// end.
		EngineLog.clear();
		Msdk.MsdkOnCreate(null);
		Msdk.OnResume();
		Msdk.OnPause();
		Msdk.OnStop();
		Msdk.OnRestart();
		Msdk.OnSaveInstanceState(null);
		Msdk.OnNewIntent(null);
		Msdk.OnActivityResult(8004, -1, null);
		Msdk.OnDestroy();
		assertEquals(Arrays.asList("MsdkJniOnCreate(null)", "MsdkJniOnResume()", "MsdkJniOnPause()", "MsdkJniOnStop()",
				"MsdkJniOnRestart()", "MsdkJniOnSaveInstanceState(null)", "MsdkJniOnNewIntent(null)",
				"MsdkJniOnActivityResult(8004, -1, null)", "MsdkJniOnDestroy()"), EngineLog.lines());
	}
}
