/*
 * Stand-in for Amazon Device Messaging's manifest check (Amazon's push service, not served):
 * the app's manifest must declare a service that extends ADMMessageHandlerBase.
 */
package com.amazon.device.messaging.development;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.amazon.device.messaging.ADMMessageHandlerBase;

public final class ADMManifest {

    private ADMManifest() {
    }

    public static void checkManifestAuthoredProperly(Context context) {
        if (handler(context) == null) {
            throw new IllegalStateException("No service extending ADMMessageHandlerBase in the manifest");
        }
    }

    /** The manifest's service that extends ADMMessageHandlerBase, or null. */
    public static ComponentName handler(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                if (ADMMessageHandlerBase.class.isAssignableFrom(Class.forName(service.name))) {
                    return new ComponentName(context, service.name);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
        return null;
    }
}
