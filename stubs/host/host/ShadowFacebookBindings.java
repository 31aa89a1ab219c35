/*
 * Native engine stand-in for FacebookBindings: each native method records its call into EngineLog.
 */
package host;

import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.FacebookBindings;

@Implements(FacebookBindings.class)
public class ShadowFacebookBindings {

    @Implementation
    public static void FacebookCallback(String status, String key, boolean autoconnect) {
        EngineLog.record("FacebookCallback", status, key, autoconnect);
    }

    @Implementation
    public static void FacebookInviteCallback(int result, String message, Vector<String> request) {
        EngineLog.record("FacebookInviteCallback", result, message, request);
    }

    @Implementation
    public static void FacebookRequestDialogCallback(int result) {
        EngineLog.record("FacebookRequestDialogCallback", result);
    }

    @Implementation
    public static void GraphAPICallback(boolean success, String jsonOutput, byte requestId) {
        EngineLog.record("GraphAPICallback", success, jsonOutput, requestId);
    }

    @Implementation
    public static void InitEnv() {
        EngineLog.record("InitEnv");
    }
}
