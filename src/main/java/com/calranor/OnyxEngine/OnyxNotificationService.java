/*
 * Posts a status-bar notification showing the message passed by OnyxNotificationReceiver, then
 * stops itself for that start. Tapping it reopens OnyxActivity, reusing a running instance at the
 * top of its task.
 */
package com.calranor.OnyxEngine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calranor.monkeyking.R;

public class OnyxNotificationService extends Service {

    private NotificationManager m_manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try{
            super.onStart(intent, startId);
            // A missing extra throws here and skips the notification, but stopSelf after the catch
            // still runs.
            String message = intent.getExtras().get("com.calranor.OnyxEngine.message").toString();
       
			m_manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    		Intent notificationIntent = new Intent(getApplicationContext(), OnyxActivity.class);
    		Notification notification = new Notification(R.drawable.notify, message, System.currentTimeMillis());
    		// CLEAR_TOP with SINGLE_TOP brings back an existing OnyxActivity, finishing any
    		// activities above it, instead of stacking a new one.
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		
    		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		// AUTO_CANCEL removes the notification when tapped; ONLY_ALERT_ONCE keeps a repost
    		// under the same id from alerting again.
    		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;
    		notification.setLatestEventInfo(getApplicationContext(), "MonkeyKing", message, pendingNotificationIntent);
    		
    		// The fixed id 0 makes each new notification replace the previous one instead of
    		// adding another.
    		m_manager.notify(0, notification);
            
        }
        catch (Exception e) {
            Log.w("Onyx Engine", " Caught Java exception : " + Log.getStackTraceString(e));
        }
        // The notification is posted (or failed), so the service has nothing left to do.
        stopSelf(startId);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
