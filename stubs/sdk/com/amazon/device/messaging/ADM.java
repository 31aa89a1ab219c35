/*
 * Stand-in for Amazon Device Messaging (Amazon's push service, not served): keeps each app's
 * registration id in memory; startRegister issues one and delivers it to the app's handler service.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.development.ADMManifest;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class ADM {

    /** Registration ids by application (one install of the app). */
    private static final Map<Context, String> registrations = new WeakHashMap<>();

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public String getRegistrationId() {
        synchronized (registrations) {
            return registrations.get(context.getApplicationContext());
        }
    }

    /** Issues an id, stores it and sends it to the handler service (onRegistered). */
    public void startRegister() {
        String id = "amzn1.adm-registration." + UUID.randomUUID();
        synchronized (registrations) {
            registrations.put(context.getApplicationContext(), id);
        }
        Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .setComponent(ADMManifest.handler(context))
                .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, id);
        context.startService(intent);
    }
}
