/*
 * Native engine stand-in for OnyxActivity: each native method records its call into EngineLog.
 */
package host;

import com.calranor.OnyxEngine.OnyxActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Through ShadowNativeActivity, OnyxActivity's inherited onCreate only runs Activity.onCreate and
 * sets a plain View as its content. On a device, NativeActivity.onCreate loads the native library
 * named in the manifest and hands it the window instead.
 */
@Implements(OnyxActivity.class)
public class ShadowOnyxActivity extends ShadowNativeActivity {

    @Implementation
    protected static void onCreateOptionsMenuNative() {
        EngineLog.record("onCreateOptionsMenuNative");
    }

    @Implementation
    protected static void onQuitApplication() {
        EngineLog.record("onQuitApplication");
    }

    @Implementation
    protected static void onSwipeDetected(float x, float y, int direction) {
        EngineLog.record("onSwipeDetected", x, y, direction);
    }

    @Implementation
    protected static void onPinchDetected(float x, float y, float scale, int state) {
        EngineLog.record("onPinchDetected", x, y, scale, state);
    }

    @Implementation
    protected static void onLongPressDetected(float x, float y) {
        EngineLog.record("onLongPressDetected", x, y);
    }

    @Implementation
    protected static void onDoubleTapDetected(float x, float y) {
        EngineLog.record("onDoubleTapDetected", x, y);
    }

    @Implementation
    protected static void onSingleTapDetected(float x, float y) {
        EngineLog.record("onSingleTapDetected", x, y);
    }

    @Implementation
    protected static void onDragDetected(float startX, float startY, float x, float y, int state) {
        EngineLog.record("onDragDetected", startX, startY, x, y, state);
    }

    @Implementation
    protected static void onActivityStopNative() {
        EngineLog.record("onActivityStopNative");
    }

    @Implementation
    protected static void onKeyPressed(char keyPressed) {
        EngineLog.record("onKeyPressed", keyPressed);
    }

    @Implementation
    protected static void onBackPressedNative() {
        EngineLog.record("onBackPressedNative");
    }

    @Implementation
    protected static void onActivityResultNative(int requestCode, int resultCode, Object data) {
        EngineLog.record("onActivityResultNative", requestCode, resultCode, data);
    }

    @Implementation
    protected static void onActivityRestartNative() {
        EngineLog.record("onActivityRestartNative");
    }

    @Implementation
    public static void OnUserNameEntered(String name) {
        EngineLog.record("OnUserNameEntered", name);
    }
}
