/*
 * Receives the alarm broadcast scheduled by OnyxActivity.PushNotification, copies its message
 * extra into an intent for OnyxNotificationService and starts that service. A missing extra throws
 * inside the try and is only logged, so no service starts.
 */
package com.calranor.OnyxEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnyxNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            String message = intent.getExtras().get("com.calranor.OnyxEngine.message").toString();
            
            Intent service = new Intent(context, OnyxNotificationService.class);
            service.putExtra("com.calranor.OnyxEngine.message", message);
            
            context.startService(service);
        }
        catch (Exception e) {
            Log.w("Onyx Engine", " Caught Java exception : " + Log.getStackTraceString(e));
        }
    }
}
