/*
 * Handles Google Cloud Messaging broadcasts and hands pushes to native code, either at once or
 * later through GetPushes. onReceive builds a notification from the message extras, advances a
 * notification counter kept in private preferences, and converts the extras to JSON. While the SDK
 * state is running the JSON goes to native PushNotificationCallback. Otherwise it lands in the
 * first free slot of ten, and the notification reaches the bar only in the paused state. GetPushes
 * later drains those slots in index order, reports which push launched the activity, and cancels
 * bar notifications by counting down from the counter.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkGcmReceiver extends BroadcastReceiver 
{
	private static final String TAG = "MSDK Comm";
	
	// PN Properties
	private final static String PREFERENCE_NAME = "msdk_gcm_push_notification";
	/**
	 * A slot index from 0 to 9 is appended, giving keys GCM_PN_0 through GCM_PN_9.
	 */
	private final static String PROPERTY_PN = "GCM_PN_";
	/**
	 * Holds the id the next notification will get; onReceive bumps it on every data message.
	 */
	private final static String PROPERTY_PN_ID = "GCM_PN_ID";
	
	// GCM IDS
	public static final String MSDK_IS_LOCAL = "isLocal";
	public static final String MSDK_PN_TITLE = "title";
	public static final String MSDK_PN_BODY = "body";
	public static final String MSDK_PN_SOUND = "sound";
	public static final String MSDK_PN_TICKER = "ticker";
	public static final String MSDK_PN_ICON = "icon";
	public static final String MSDK_PN_VIBRATE = "vibrate";
	public static final String MSDK_PN_ACTION = "action";
	public static final String MSDK_PN_URL = "url";
	public static final String MSDK_PN_TIME = "time";
	public static final String MSDK_PN_ID = "id";
	
	/**
	 * Returns null when there is no game activity or no stored push. Otherwise it returns two
	 * strings: the slot index of the push that launched the activity, or "-1", and all stored JSON
	 * joined by commas with no surrounding brackets. For example, two pushes give {"-1",
	 * "{...},{...}"}.
	 */
	public static String[] GetPushes()
	{
		String[] res = null;
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "-> GetPushes()");
		if (Utils.GetGameActivity() != null)
		{
			// We check in the preferences the PN
			int nbPush = 0;
			
			// We get number of notification
			SharedPreferences prefs = Utils.GetAppContext().getSharedPreferences(MsdkGcmReceiver.PREFERENCE_NAME, Context.MODE_PRIVATE);
			int pn_nextId = prefs.getInt(PROPERTY_PN_ID, 0);
		
			// Get the ID under the limit of the number of slot available
			pn_nextId = pn_nextId-1;
			// Counts only the run of filled slots from 0; the first empty slot ends the count.
			for (int i=0; i<10; i++)
			{
				if (prefs.contains(PROPERTY_PN+i))
				{
					nbPush++;
				}
				else
				{
					break;
				}
			}
			
			if (nbPush == 0)
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes: null");
			}
			else
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "nb pushes: "+nbPush);
				
				String startPNId = null;
				Intent startIntent = null;
				if (Utils.GetGameActivity() != null)
				{
					startIntent = Utils.GetGameActivity().getIntent();
				}
				// The launch intent carries "<package>.msdk_PN_id" only when it came from a tapped
				// LAUNCH or default notification whose push had an id.
				if ( (startIntent != null)
					&& (startIntent.getExtras() != null)
					&& startIntent.getExtras().containsKey(Utils.GetAppContext().getPackageName() + ".msdk_PN_id") )
				{
					startPNId = startIntent.getStringExtra(Utils.GetAppContext().getPackageName() + ".msdk_PN_id");
				}
				
				// GET ALL PN
				res = new String[2];
				SharedPreferences.Editor ed = prefs.edit(); 
				res[0] = "-1";
				res[1] = "";
				NotificationManager mNotificationManager = (NotificationManager) Utils.GetAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
				for (int i=0; i<10; i++)
				{
					if (prefs.contains(PROPERTY_PN+i))
					{
						if (i>0)
						{
							res[1] += ",";
						}
						res[1] += prefs.getString(PROPERTY_PN+i, "");
						// Logs the joined string so far, not just this slot's push.
						Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "push "+i+": "+res[1]);
		
						// If the activity was started by the PN we need to return its index
						String storedId = null;
						try
						{
							// optString with a null fallback leaves storedId null when the push
							// has no id, and a parse failure leaves it null too, so such a slot
							// never matches.
							storedId = new JSONObject(prefs.getString(PROPERTY_PN+i, "")).optString(MSDK_PN_ID, null);
						}
						catch (JSONException e)
						{
							Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't read push "+i);
						}
						// If several slots hold the same id, the last one wins.
						if ( (startPNId != null)
							&& startPNId.equals(storedId) )
						{
							res[0] = ""+i;
						}
						
						// Removing push notification
						ed.remove(PROPERTY_PN+i);
		
						// Removing the matching notification from the bar
						mNotificationManager.cancel(pn_nextId);
						pn_nextId--;
					}
					else
					{
						break;
					}
				}
				ed.apply();
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes");
			}
		}
		else
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes: null");
		}
		return res;
	}
	
	// Called when the BroadcastReceiver is receiving an Intent broadcast
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "PUSH RECEIVED");
		
		if (context != null)
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);
			
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR");
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "GoogleCloudMessaging.MESSAGE_TYPE_DELETED");
			}
			else
			{
			
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Received: "+intent.getExtras()); // Use for debugging
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				Bundle extras = intent.getExtras();
				// The id that notify gives this notification, so its tap intent is its own.
				int notifyId = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PROPERTY_PN_ID, 0);
		
				// The extras are read the same way as in the ADM handler, apart from the sound
				// lookup.
				if (extras != null)
				{
					// Setting title
					String value = extras.getString(MSDK_PN_TITLE);
					if (value != null)
					{
						mBuilder.setContentTitle(value);
					}
					else
					{
						int stringId = context.getApplicationInfo().labelRes;
						mBuilder.setContentTitle(context.getString(stringId));
					}
					
					// Setting Body
					value = extras.getString(MSDK_PN_BODY);
					if (value != null)
					{
						mBuilder.setContentText(value);
					}
					else
					{
						mBuilder.setContentText("");
					}
					
					// Setting Icon
					value = extras.getString(MSDK_PN_ICON);
					if (value != null)
					{
						// We get the id in the drawable folder
						int iconid = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
						if (iconid != 0)
						{
							mBuilder.setSmallIcon(iconid);
						}
						else
						{
							mBuilder.setSmallIcon(context.getApplicationInfo().icon);
						}
					}
					else
					{
						mBuilder.setSmallIcon(context.getApplicationInfo().icon);
					}
					
					// Setting Sound
					value = extras.getString(MSDK_PN_SOUND);
					if (value != null)
					{
						mBuilder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+value));
					}
					else
					{
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
					
					// Setting Ticker
					value = extras.getString(MSDK_PN_TICKER);
					if (value != null)
					{
						mBuilder.setTicker(value);
					}
					else
					{
						int stringId = context.getApplicationInfo().labelRes;
						mBuilder.setTicker(context.getString(stringId));
					}
					
					// Setting Vibrate
					value = extras.getString(MSDK_PN_VIBRATE);
					if (value != null)
					{
						// Vibration only if the permission is granted
						if (context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) 
						{
							long vibrationLength = 500;
							// Trying to get a new value
							try
							{
								vibrationLength = Long.parseLong(value);
							}
							catch (NumberFormatException e)
							{
								Utils.LogT(TAG, Utils.MSDK_LOG_ERR,"The received push contain a key ["+MSDK_PN_VIBRATE+"]"
									+ "with value: "+value);
								Utils.LogT(TAG, Utils.MSDK_LOG_ERR,"It can't be parsed as a long !!!!");
							}
							
							mBuilder.setVibrate(new long[] {0, vibrationLength});
						}
						else
						{
							Utils.LogT(TAG, Utils.MSDK_LOG_WARNING,"Can't add vibration to the push, you miss the "
							+ "permission " + Manifest.permission.VIBRATE + " if you want to enable that "
							+ "optional functionality.");
						}
					}
					
					// Setting Action(s)
					value = extras.getString(MSDK_PN_ACTION);
					if (value != null)
					{
						// If we want to treat multiples key for different behavior, then we need to do that here
						// Don't forget to copy PN information into the new one
						
						if (value.equals("LAUNCH")) // Launch Activity setter
						{
							if (Utils.GetGameActivityClass(context) != null)
							{
								Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								launchIntent.putExtra(context.getPackageName()+".msdk_PN", extras);
								String pn_id = extras.getString(MSDK_PN_ID);
								if(pn_id != null)
								{
									launchIntent.putExtra(context.getPackageName()+".msdk_PN_id", pn_id);
								}
								PendingIntent pIntent = PendingIntent.getActivity(context, notifyId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder.setContentIntent(pIntent);
							}
						}
						else if (value.equals("URL")) // Open web browser setter
						{
							// Setting url, if we don't have any it launch game
							String urlString = extras.getString(MSDK_PN_URL);
							if (urlString != null)
							{
								Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
								PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentUrl, 0);
								mBuilder.setContentIntent(pIntent);
							}
							else if (Utils.GetGameActivityClass(context) != null)
							{
								Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
								PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
								mBuilder.setContentIntent(pIntent);
							}
						}
					}
					else // A default case for PN
					{
						if (Utils.GetGameActivityClass(context) != null)
						{
							Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							launchIntent.putExtra(context.getPackageName()+".msdk_PN", extras);
							String pn_id = extras.getString(MSDK_PN_ID);
							if(pn_id != null)
							{
								launchIntent.putExtra(context.getPackageName()+".msdk_PN_id", pn_id);
							}
							PendingIntent pIntent = PendingIntent.getActivity(context, notifyId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(pIntent);
						}
					}
				}
				else
				{
					// Default value
					int stringId = context.getApplicationInfo().labelRes;
					mBuilder.setContentTitle(context.getString(stringId));
					mBuilder.setContentText("");
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				
				// Adding New Properties
				mBuilder.setAutoCancel(true);
				
				// Pushing notification in the bar
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// We get the id and increment
				SharedPreferences prefs = context.getSharedPreferences(MsdkGcmReceiver.PREFERENCE_NAME, Context.MODE_PRIVATE);
				// The counter advances on every data message, whatever the SDK state, so GetPushes
				// can count back from it.
				int pn_id = notifyId;
				SharedPreferences.Editor ed = prefs.edit(); 
				ed.putInt(PROPERTY_PN_ID, pn_id+1);
				ed.apply();
				
				// Feeding the call back function
				JSONObject jsonObj = new JSONObject();
				if (extras != null)
				{
					for (String key : extras.keySet())
					{
						try
						{
							jsonObj.put(key, extras.get(key));
						}
						catch (JSONException e)
						{
							Utils.LogT(TAG, Utils.MSDK_LOG_ERR,"Can't insert key-value: "+key );
						}
					}
				}
				if (extras == null || extras.get(MSDK_IS_LOCAL) == null)
				{
					try
					{
						jsonObj.put("IsLocalPn", "0");
					}
					catch (JSONException e)
					{
						Utils.LogT(TAG, Utils.MSDK_LOG_ERR,"Can't insert key-value: IsLocalPn" );
					}
				}

				// Only the paused state puts the notification in the bar; in the running state the
				// push goes only to native code, and in any other state it is only stored.
				if (Utils.msdkState == Utils.MsdkState.MSDK_PAUSED)
				{
					// If the game is paused, we push it to the phone OS
					mNotificationManager.notify(pn_id, mBuilder.build()); // only push to phone
				}
				
				if (Utils.msdkState == Utils.MsdkState.MSDK_RUNNING)
				{
					// If the native library is not loaded, the call throws UnsatisfiedLinkError;
					// the push is then only logged, not stored.
					try // we need to handle the case where the so was not loaded
					{
						PushNotificationCallback(jsonObj.toString());
					}
					catch (UnsatisfiedLinkError e) 
					{
						Utils.LogT(TAG, Utils.MSDK_LOG_ERR,"onReceive UnsatisfiedLinkError "+e.getMessage() );
					}
				}
				else
				{
					// Takes the lowest free slot, which GetPushes will read later; when all ten
					// slots are taken, the push is not stored.
					for (int i=0; i<10; i++)
					{
						// We first need to check that we still have slot available
						prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
						if (!prefs.contains(PROPERTY_PN+i))
						{
							ed = prefs.edit(); 
							ed.putString(PROPERTY_PN+i, jsonObj.toString());
							ed.apply();
							break;
						}
					}
				}
			}
		}
		else
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "GCM, received context is null");
		}
	}
	
	/**
	 * Implemented in the native library; it takes one push as a JSON string.
	 */
	public static native void PushNotificationCallback(String jsonData);
}
