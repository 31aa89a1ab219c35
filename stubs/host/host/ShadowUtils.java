/*
 * Native engine stand-in for the SDK's Utils: the native method records its call into EngineLog.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.Utils;

@Implements(Utils.class)
public class ShadowUtils {

    @Implementation
    public static void CallCppFunction(long p_functionPointer, long p_paramPointer) {
        EngineLog.record("CallCppFunction", p_functionPointer, p_paramPointer);
    }
}
