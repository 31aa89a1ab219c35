/*
 * Robolectric's part of the device: android.app.ContextImpl as Robolectric shadows it, except that
 * an implicit service intent (no component, no package) is refused the way the device refuses it:
 * only for an app targeting API 21 or later; Robolectric refuses it for every app.
 */
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // Below API 21 this passes without the warning Android logs.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
