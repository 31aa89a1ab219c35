/*
 * Native engine stand-in for MsdkAdmob: the native method records its call into EngineLog.
 */
package host;

import com.calranor.OnyxEngine.MsdkAdmob;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MsdkAdmob.class)
public class ShadowMsdkAdmob {

    @Implementation
    protected static void onInterstitial(int ui_handle) {
        EngineLog.record("onInterstitial", ui_handle);
    }
}
