/*
 * Native engine stand-in for GiConnection: the native method records its call into EngineLog.
 */
package host;

import com.calranor.OnyxEngine.GiConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GiConnection.class)
public class ShadowGiConnection {

    @Implementation
    protected static void onResponse(int responseCode) {
        EngineLog.record("onResponse", responseCode);
    }
}
