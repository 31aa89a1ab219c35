/*
 * Native engine stand-in for Msdk: each native method records its call into EngineLog.
 */
package host;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.Msdk;

@Implements(Msdk.class)
public class ShadowMsdk {

    @Implementation
    protected static void MsdkJniOnCreate(Bundle savedInstanceState) {
        EngineLog.record("MsdkJniOnCreate", savedInstanceState);
    }

    @Implementation
    protected static void MsdkJniOnResume() {
        EngineLog.record("MsdkJniOnResume");
    }

    @Implementation
    protected static void MsdkJniOnPause() {
        EngineLog.record("MsdkJniOnPause");
    }

    @Implementation
    protected static void MsdkJniOnStop() {
        EngineLog.record("MsdkJniOnStop");
    }

    @Implementation
    protected static void MsdkJniOnRestart() {
        EngineLog.record("MsdkJniOnRestart");
    }

    @Implementation
    protected static void MsdkJniOnDestroy() {
        EngineLog.record("MsdkJniOnDestroy");
    }

    @Implementation
    protected static void MsdkJniOnSaveInstanceState(Bundle outState) {
        EngineLog.record("MsdkJniOnSaveInstanceState", outState);
    }

    @Implementation
    protected static void MsdkJniOnNewIntent(Intent intent) {
        EngineLog.record("MsdkJniOnNewIntent", intent);
    }

    @Implementation
    protected static void MsdkJniOnActivityResult(int requestCode, int resultCode, Intent data) {
        EngineLog.record("MsdkJniOnActivityResult", requestCode, resultCode, data);
    }
}
