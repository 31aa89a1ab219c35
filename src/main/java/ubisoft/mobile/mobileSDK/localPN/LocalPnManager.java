package ubisoft.mobile.mobileSDK.localPN;

import android.app.NotificationManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ubisoft.mobile.mobileSDK.Utils;

public class LocalPnManager
{
	public static final String MSDK_PREFERENCES_LOCAL_PN = "msdk_local_pn_preferences";
	private final static String TAG = "MSDK Pn";

	/**
	 * Next id used by SchedulePnCct. It is saved with the list and reloaded by Init; -1 only until
	 * the first successful Init.
	 */
	private static int push_id = -1;
	/**
	 * Neither constant of this enum is referenced by the scheduling code shown here.
	 */
	enum MSDK_PN_TYPE{MSDK_RTC, MSDK_ELAPSED_REALTIME};

	private static LinkedList<LocalPn> scheduledLocalPn = new LinkedList<LocalPn>();
	private static boolean initialized = false;
	
	/**
	 * Parses in the device's default locale and time zone. On a parse failure it logs and returns
	 * 0, which as a type-0 fire time means an already-past date.
	 */
	public static long DateToEpoch(String p_date)
	{
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		long milisSinceEpoch = 0;
		try 
		{
			Date date = df.parse(p_date);
			milisSinceEpoch = date.getTime();
		} catch (ParseException e) 
		{
			Utils.Log(Utils.MSDK_LOG_ERR, "DateToEpoch Can't parse date: " + p_date + "\nDate format should be: yyyy-mm-dd hh:mm:ss");
		}
		
		return milisSinceEpoch;
	}

	/************************************************************************
	 * Reload the push notifications that are scheduled in the OS.
	 ************************************************************************/
	private static void Init() 
	{
		// Runs once per process, and only after an activity exists. Calls made before that see the
		// in-memory list only, and Init retries on a later call.
		if(initialized == false)
		{
			Context act = Utils.GetGameActivity();			
			if (act != null)
			{
				// Get pns.
				initialized = true;		
				final String FILE_NAME_PARAMETER = "LocalPn.data";
				FileInputStream fileInput = null;
				try 
				{
					fileInput = act.openFileInput(FILE_NAME_PARAMETER);
					ObjectInputStream reader = new ObjectInputStream(fileInput);
					// Replaces the list wholesale. Entries added before the first successful Init,
					// while the activity was null, are lost from memory.
					scheduledLocalPn = (LinkedList<LocalPn>) reader.readObject();	
					try
					{
						// Files written without a trailing id end here, and numbering restarts at
						// 0.
						push_id = reader.readInt();						
					} catch (Exception e) 
					{
						push_id = 0;
					}					
					fileInput.close();

				} catch (FileNotFoundException e) 
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init FileNotFoundException: " + e.getMessage());
				} catch (IOException e) 
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init IOException: " + e.getMessage());
				}catch (ClassNotFoundException e) 
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init ClassNotFoundException: " + e.getMessage());
				}
				finally
				{
					try { if (fileInput != null) fileInput.close(); } catch (IOException e) { }
				}
				if(scheduledLocalPn != null)
				{
					Utils.Log(Utils.MSDK_LOG_DBG, "LoadedPN: ");					
					Date currentDate = new Date();
					Iterator<LocalPn> it = scheduledLocalPn.iterator();
					while(it.hasNext())
					{
						LocalPn pn = it.next();
						// The strict comparison drops entries that fire exactly now; GetScheduled
						// keeps those.
						if(pn.GetFireDate().compareTo(currentDate) > 0)
						{
							Utils.Log(Utils.MSDK_LOG_DBG, pn.toString());
						}
						else
						{
							// Delete the expired pn from the linked list
							it.remove();
						}							
					}																						
				}
				else
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "scheduledLocalPn is null !");
				}								
			}			
		}
	}
	
	/**
	 * Adds to memory first, so the entry is kept even when there is no context or the write fails.
	 * The whole list and push_id are then rewritten, replacing the file. A null p_pn only
	 * rewrites the file, after entries were removed.
	 */
	private static void SavePN(LocalPn p_pn)
	{
		if (p_pn != null)
			scheduledLocalPn.add(p_pn);
		Context act = Utils.GetGameActivity();
		if (act != null) 
		{
			final String FILE_NAME_PARAMETER = "LocalPn.data";
			ObjectOutputStream out = null;
			try
			{
				out = new ObjectOutputStream(act.openFileOutput(FILE_NAME_PARAMETER, Context.MODE_PRIVATE));
				out.writeObject(scheduledLocalPn);					
				out.writeInt(push_id);
				out.close();	
			} 
			catch (FileNotFoundException e) 
			{
				Utils.Log(Utils.MSDK_LOG_WARNING, "SavePN FileNotFoundException: " + e.getMessage());
			}catch (IOException e)
			{
				Utils.Log(Utils.MSDK_LOG_WARNING, "SavePN IOException: " + e.getMessage());
			}
			finally
			{
				try { if (out != null) out.close(); } catch (IOException e) { }
			}
		}		
	}
	
	/************************************************************************
	 * Create a push notification and schedule it into the OS
	 *
	 * @param p_pnId        the notification ID (unique id used to cancel the notification)
	 * @param p_pnType 	    the notification type: 0 for date, otherwise, elapseTime give in milliseconds 
	 * @param p_pnFireTime  date (in Epoch format) if type is 0, elapsedtime in milliseconds in other case
	 * @param p_pnTitle     notification title
	 * @param p_pnBody      notification body
	 * @param p_pnIcon      notification Icon (resource name in drawable)
	 * @param p_pnSound     notification Sound (resource name in raw)
	 ************************************************************************/
	public static void SchedulePn(String portal, int p_pnId, int p_pnType, long p_pnFireTime, String p_pnTitle, String p_pnTicker, String p_pnBody, String p_pnSound, String p_pnIcon)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePn:"+p_pnId+"\n"+
				"    type: "+p_pnType + "\n"+
				"    fireTime: "+p_pnFireTime + "\n" +
				"    title: "+p_pnTitle + "\n" +
                "    ticker: "+p_pnTicker + "\n" +
				"    body: "+p_pnBody);
		// Init has to run before saving; otherwise its later load would replace a list that
		// already holds this entry.
		Init();
		LocalPn pn = new LocalPn(portal, p_pnId, p_pnType, p_pnFireTime, p_pnTitle, p_pnTicker, p_pnBody, p_pnSound, p_pnIcon, null);
		pn.Schedule();
		SavePN(pn);		
	}
	/************************************************************************
	 * Schedule a push notification.
	 *
	 * @param params 	the PN fields separated by ";/@", followed by key/value extras
	 *
	 ************************************************************************/	
	public static void SchedulePnCct(String params)
	{
		long startTime = System.currentTimeMillis();
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePnCct("+params+")");
		String sep =";/@";
		// Field 0 is ignored. Fields 1–7 are type, fire time, title, ticker, body, sound and icon.
		// Example: "x;/@1;/@60000;/@T" gives type 1, fire time 60000 and title "T".
		String[] paramsSep = params.split(sep);
		int type = 0;
		long fireTime = 0;
		String title = null;
		String ticker = null;
		String body = null;
		String sound = null;
		String icon = null;
		HashMap<String, String> extras = null;
		String tmpKey = null;
		for(int i=0 ; i<paramsSep.length ; ++i)
		{
			if(i==0)
			{
				continue;
			}
			else if(i == 1)
			{
				// The fallbacks are type 1 and fire time 1, but they apply only when the field is
				// present and unparsable. If the field is missing, both stay 0.
				type =1;
				try
				{
					type = Integer.parseInt(paramsSep[i]);					
				}
				catch(Exception  e)
				{
				}
			}
			else if(i==2)
			{
				fireTime=1;
				try
				{
					fireTime = Long.parseLong(paramsSep[i]);
				}
				catch(Exception  e)
				{
				}
			}
			else if(i==3)
			{
				title = paramsSep[i];					
			}
			else if(i==4)
			{
				ticker = paramsSep[i];
			}
			else if(i==5)
			{
				body = paramsSep[i];					
			}
			else if(i==6)
			{
				sound = paramsSep[i];					
			}
			else if(i==7)
			{
				icon = paramsSep[i];					
			}
			else //Muliple extras
			{
				if(extras == null){
					extras = new HashMap<String, String>();
				}

				// From index 8 onward, even indexes are keys and odd indexes are values. A
				// trailing key with no value is dropped. A repeated key keeps its last value.
				if(i%2==0){
					//Key
					tmpKey = paramsSep[i];
				}
				else
				{
					//Value
					extras.put(tmpKey , paramsSep[i]);
				}
			}
		}
	
		Init();
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct 0: ["+(System.currentTimeMillis()-startTime)+"]");
		// The id comes from push_id, and push_id++ advances it before SavePN persists it. Before
		// any successful Init it starts at -1.
		LocalPn pn = new LocalPn("Google",push_id++, type, fireTime, title,ticker, body, sound, icon, extras);
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct 1: ["+(System.currentTimeMillis()-startTime)+"]");
		pn.Schedule();
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct 2: ["+(System.currentTimeMillis()-startTime)+"]");
		SavePN(pn);		
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct: ["+(System.currentTimeMillis()-startTime)+"]");
	}	
	/************************************************************************
	 * Schedule a push notification.
	 *
	 * @param p_pn 	the PN
	 *
	 ************************************************************************/
	public static void SchedulePn(LocalPn p_pn)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePn:"+p_pn+"\n");
		Init();
		// Takes the next push_id, as SchedulePnCct does, so their alarms never share an id.
		p_pn.m_Id = push_id++;
		p_pn.Schedule();		
		SavePN(p_pn);		
	}

	/************************************************************************
	* Return the push notifications that are still scheduled, dropping expired ones.
	************************************************************************/
	public static LinkedList<LocalPn> GetScheduled() 
	{
		Context act = Utils.GetGameActivity();			
		if (act != null)
		{
			// Get pns.
			Init();
		}
					
		// Runs even without a context, and then filters only the in-memory list. Pruned entries
		// are not written back to the file.
		Date currentDate = new Date();
		Iterator<LocalPn> it = scheduledLocalPn.iterator();
		while(it.hasNext())
		{
			LocalPn pn = it.next();
			if(pn.GetFireDate().compareTo(currentDate) >= 0)
			{ 							
			}
			else
			{
				// Delete the expired pn from the linked list
				it.remove();
			}							
		}
		Utils.Log(Utils.MSDK_LOG_DBG, "Number of Local PN scheduled: "+scheduledLocalPn.size());        
		// Returns the live shared list, not a copy, so changes the caller makes affect the
		// manager.
		return scheduledLocalPn;
	}

	/************************************************************************
	 * Cancel a push notification that is scheduled in the OS.
	 * @param p_pnId        the notification ID (unique id used to cancel the notification)
	 *
	 ************************************************************************/
	public static boolean CancelPn(int p_pnId) 
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> CancelPn("+p_pnId+")");
		boolean ret=false;
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			// Find the notification and cancel it.
			Init();
			Iterator<LocalPn> it = scheduledLocalPn.iterator();
			while(it.hasNext())
			{
				LocalPn pn = it.next();
				// Only the first entry with a matching id is cancelled, and it leaves the list and
				// the file.
				if(pn.GetId() == p_pnId)
				{
					pn.Cancel();
					it.remove();
					SavePN(null);
					ret=true;
					Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelPn:"+ret);
					return ret;
				}
			}
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelPn:"+ret);
		return ret;
	}
	
	/************************************************************************
	 * Cancel all push notifications that are scheduled in the OS.
	 *
	 ************************************************************************/
	public static void CancelAllPns() 
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> CancelAllPns()");
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			// Cancel a notification.
			Init();
			for(LocalPn pn : scheduledLocalPn)
			{
				pn.Cancel();				
			}
			scheduledLocalPn.clear();
			SavePN(null);
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelAllPns");
	}
	
	/************************************************************************
	 * From native OnResume, removes all displayed notifications from the OS.
	 ************************************************************************/
	public static void OnResume()
	{
		Utils.Log(Utils.MSDK_LOG_DBG, "Java LocalPnManager OnResume");
		Context act = Utils.GetGameActivity();			
		if (act != null) 
		{
			// Cancel all local and remote push notifications
			NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app is showing, including ones not posted by this
			// class. Scheduled alarms are not affected.
			notificationManager.cancelAll();
		}
	}
}
