package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class MsdkTest {

	@Test
	public void eachLifecycleEventReachesTheEngine() {
		EngineLog.clear();
		Bundle state = new Bundle();
		Intent intent = new Intent("a");
		Msdk.MsdkOnCreate(state);
		Msdk.OnResume();
		Msdk.OnPause();
		Msdk.OnStop();
		Msdk.OnRestart();
		Msdk.OnSaveInstanceState(state);
		Msdk.OnNewIntent(intent);
		Msdk.OnActivityResult(8004, -1, intent);
		Msdk.OnDestroy();
		assertEquals(Arrays.asList("MsdkJniOnCreate(" + state + ")", "MsdkJniOnResume()", "MsdkJniOnPause()",
				"MsdkJniOnStop()", "MsdkJniOnRestart()", "MsdkJniOnSaveInstanceState(" + state + ")",
				"MsdkJniOnNewIntent(" + intent + ")", "MsdkJniOnActivityResult(8004, -1, " + intent + ")",
				"MsdkJniOnDestroy()"), EngineLog.lines());
	}
}
