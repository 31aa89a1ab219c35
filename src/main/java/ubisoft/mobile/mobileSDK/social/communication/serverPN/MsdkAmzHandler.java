/*
 * Receives Amazon Device Messaging callbacks and turns each incoming message into a system
 * notification and a JSON record for native code. Registration results are passed straight to the
 * native CallbackRegistration. onMessage reads the optional extras title, body, icon, sound,
 * ticker, vibrate and action to build the notification, and falls back to app defaults for each
 * one that is missing. It then copies all extras into JSON and hands them to the native
 * PushNotificationCallback while the game runs, or parks them in up to ten preference slots. The
 * private preferences file also holds a counter that serves as both the notification id and the
 * tap intent's request code.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkAmzHandler extends ADMMessageHandlerBase
{
	private static final String TAG = "MSDK Comm";
	
	// PN Properties
	private final static String PREFERENCE_NAME = "msdk_adm_push_notification";
	/**
	 * A slot index from 0 to 9 is appended, giving keys ADM_PN_0 through ADM_PN_9, each holding
	 * one stored push as JSON.
	 */
	private final static String PROPERTY_PN = "ADM_PN_";
	/**
	 * Counter key whose value is the id of the next notification, and the request code for its
	 * launch intent.
	 */
	private final static String PROPERTY_PN_ID = "ADM_PN_ID";
	
	// AMAZON 
	private static final String MSDK_IS_LOCAL = "isLocal";
	private static final String MSDK_PN_TITLE = "title";
	private static final String MSDK_PN_BODY = "body";
	private static final String MSDK_PN_SOUND = "sound";
	private static final String MSDK_PN_TICKER = "ticker";
	private static final String MSDK_PN_ICON = "icon";
	private static final String MSDK_PN_VIBRATE = "vibrate";
	private static final String MSDK_PN_ACTION = "action";
	private static final String MSDK_PN_URL = "url";
	private static final String MSDK_PN_TIME = "time";
	private static final String MSDK_PN_ID = "id";
	
	/**
	 * A service handler needs a no-argument constructor so the system can create it; this one
	 * names the handler after this class.
	 */
	public MsdkAmzHandler()
	{
		super(MsdkAmzHandler.class.getName()); 
	}

	/**
	 * Lets a subclass pass its own class name to the base handler.
	 */
	public MsdkAmzHandler(String className)
	{
		super(className);
	}
	
	/**
	 * Same native callback that Init uses for a locally stored token, so native code gets the
	 * token the same way from either path.
	 */
	@Override
	protected void onRegistered(final String newRegistrationId)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onRegistered("+newRegistrationId+")");
		CallbackRegistration(newRegistrationId);
	}

	/**
	 * Only logs; native code is not told about unregistration.
	 */
	@Override
	protected void onUnregistered(final String registrationId) 
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onUnregistered("+registrationId+")");
	}

	@Override
	protected void onRegistrationError(final String errorId) 
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onRegistrationError("+errorId+")");
		// Native code is always told the outcome; null means no ADM token.
		CallbackRegistration(null);
	}
	
	@Override
	protected void onMessage(final Intent intent)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onMessage(intent)");
		// While the game is closed, the handler service itself is the context.
		Context context = (Utils.GetGameActivity() != null) ? Utils.GetGameActivity() : this;
		if (context != null) 
		{
			Utils.Log (Utils.MSDK_LOG_DBG, "Received: "+intent.getExtras()); // Use for debugging

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			Bundle extras = intent.getExtras();
			// The id that notify gives this notification, so its tap intent is its own.
			int notifyId = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PROPERTY_PN_ID, 0);
		
			if (extras != null)
			{
				// Setting title
				String value = extras.getString(MSDK_PN_TITLE);
				// Without a title, the app's label resource is shown instead.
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
					// getIdentifier returns 0 when the package has no drawable of that name, so an
					// unknown name falls back to the app icon; for example "icon":"pn_star"
					// resolves to R.drawable.pn_star if that drawable exists.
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
					// The sound name is looked up as a file in the app's private files directory,
					// not as a raw resource, and the default notification sound is used when no
					// such file exists.
					File file = context.getFileStreamPath(value);
					if (file.exists() && file.isFile())
					{
						mBuilder.setSound(Uri.fromFile(file));
					}
					else
					{
						Utils.Log(Utils.MSDK_LOG_ERR, "Invalide sound, not available in that game");
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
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
						// Default length in milliseconds. The pattern {0, length} means no delay
						// and then one buzz: "vibrate":"1200" gives {0, 1200}, and "abc" gives {0,
						// 500}.
						long vibrationLength = 500;
						// Trying to get a new value
						try
						{
							vibrationLength = Long.parseLong(value);
						}
						catch (NumberFormatException e)
						{
							Utils.Log(Utils.MSDK_LOG_ERR, "The received push contain a key ["+MSDK_PN_VIBRATE+"]"
								+ "with value: "+value);
							Utils.Log(Utils.MSDK_LOG_ERR, "It can't be parsed as a long !!!!");
						}
						
						mBuilder.setVibrate(new long[] {0, vibrationLength});
					}
					else
					{
						Utils.Log(Utils.MSDK_LOG_WARNING, "Can't add vibration to the push, you miss the "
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
						// Without a known game activity class, no content intent is set for this
						// action.
						if (Utils.GetGameActivityClass(context) != null)
						{
							Intent launchIntent = new Intent(context, Utils.GetGameActivityClass(context));
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// The whole extras bundle rides along under "<package>.msdk_PN", and
							// the id under "<package>.msdk_PN_id", so the launched activity can
							// tell which push opened it.
							launchIntent.putExtra(context.getPackageName()+".msdk_PN", extras);
							String pn_id = extras.getString(MSDK_PN_ID);
							if(pn_id != null)
							{
								launchIntent.putExtra(context.getPackageName()+".msdk_PN_id", pn_id);
							}
							// Each notification's own request code keeps its extras apart from the others.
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
							// Intents with different URLs differ in their data, so each URL gets
							// its own PendingIntent even though every one uses request code 0.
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
					// With no action key, the notification behaves like LAUNCH and opens the game
					// carrying the push extras.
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
			
			// Pushing notification
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			SharedPreferences prefs = null;
			int pn_id = 0;
			// The counter only advances while the game activity exists; otherwise every
			// notification is posted with id 0, so each one replaces the last id-0 notification.
			if (Utils.GetGameActivity() != null)
			{
				prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				pn_id = notifyId;
				SharedPreferences.Editor ed = prefs.edit(); 
				ed.putInt(PROPERTY_PN_ID, pn_id+1);
				ed.apply();
			}
			mNotificationManager.notify(pn_id, mBuilder.build());
			
			// Feeding the call back function
			JSONObject jsonObj = new JSONObject();
			if (extras != null)
			{
				// Each extra is copied as-is through JSONObject.put, so a key whose value JSON
				// rejects is skipped and logged rather than ending the loop.
				for (String key : extras.keySet())
				{
					try
					{
						jsonObj.put(key, extras.get(key));
					}
					catch (JSONException e)
					{
						Utils.Log(Utils.MSDK_LOG_ERR, "Can't insert key-value: "+key );
					}
				}
			}
			// Marks the push as remote unless the sender set isLocal.
			if (extras == null || extras.get(MSDK_IS_LOCAL) == null)
			{
				try
				{
					jsonObj.put("IsLocalPn", "0");
				}
				catch (JSONException e)
				{
					Utils.Log(Utils.MSDK_LOG_ERR, "Can't insert key-value: IsLocalPn" );
				}
			}
			
			// If game is suspended we save PN for later
			if ((Utils.GetGameActivity() != null) && Utils.msdkState == Utils.MsdkState.MSDK_RUNNING)
			{
				PushNotificationCallback(jsonObj.toString());
			}
			else
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Push stored");
				// Takes the lowest free slot; with ADM_PN_0 and ADM_PN_1 taken, the push goes to
				// ADM_PN_2. When all ten are taken, the push is not stored.
				for (int i=0; i<10; i++)
				{
					// We first need to check that we still have slot available
					prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
					if (!prefs.contains(PROPERTY_PN+i))
					{
						SharedPreferences.Editor ed = prefs.edit(); 
						ed.putString(PROPERTY_PN+i, jsonObj.toString());
						ed.apply();
						break;
					}
				}
			}
		}
		else 
		{
			Utils.Log(Utils.MSDK_LOG_ERR, "ADM, received context is null");
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MsdkAmzHandler.onMessage");
	}
	
	// CALLBACKS
	public static native void CallbackRegistration(String registrationId);
	/**
	 * Receives one push as a JSON string built from the message extras.
	 */
	public static native void PushNotificationCallback(String jsonData);
}
