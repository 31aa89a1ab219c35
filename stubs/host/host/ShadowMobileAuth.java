/*
 * Native engine stand-in for MobileAuth: each native method records its call into EngineLog.
 */
package host;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileAuth.MobileAuth;

@Implements(MobileAuth.class)
public class ShadowMobileAuth {

    @Implementation
    protected static void MobileAuthInit(Context ctx) {
        EngineLog.record("MobileAuthInit", ctx);
    }

    @Implementation
    protected static void MobileAuthDeinit() {
        EngineLog.record("MobileAuthDeinit");
    }
}
