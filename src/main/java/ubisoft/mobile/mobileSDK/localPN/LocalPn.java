package ubisoft.mobile.mobileSDK.localPN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

/**
 * The LocalPn represents a local notification, with a title, a body, an icon, etc.
 ****************************************************************************/
public class LocalPn implements Serializable
{
	private final static String TAG = "MSDK Pn";
	/**
	 * Changing this value makes LocalPn.data files written before the change fail to deserialize;
	 * LocalPnManager.Init then logs the exception and keeps its current list.
	 */
	private static final long serialVersionUID = 3803130603411776414L;
	private String m_Portal;
	private Date m_fireDate;
	private String m_Title, m_Ticker, m_Body, m_Sound, m_Icon;
	public int m_Id;// Internal id of the notification
	private HashMap<String, String> m_Extras;
	private int m_pnType;

	/************************************************************************
	 * Constructor
	 *
	 * @param p_pnId       the notification ID (unique id used to cancel the notification)
	 * @param p_pnType 	   the notification type: 0 for date, otherwise, elapseTime give in milliseconds 
	 * @param p_pnFireTime date (in Epoch format) if type is 0, elapsedtime in milliseconds in other case
	 * @param p_pnTitle    notification title
	 * @param p_pnTicker   notification ticker
	 * @param p_pnBody     notification body
	 * @param p_pnIcon     notification Icon (resource name in drawable)
	 * @param p_pnSound    notification Sound (resource name in raw)
	 * @param p_extras     Additional data added to the notification intent
	 ************************************************************************/
	public LocalPn(String p_portal, int p_pnId, int p_pnType, long p_pnFireTime, String p_pnTitle, String p_pnTicker, String p_pnBody, String p_pnSound, String p_pnIcon, HashMap<String, String> p_extras)
	{
		m_Id = p_pnId;
		m_pnType = p_pnType;
		m_Portal = p_portal;
		// Type 0 takes p_pnFireTime as epoch milliseconds. Any other type adds it to the current
		// time, so 60000 at 12:00:00 fires at 12:01:00. Either way m_fireDate ends up absolute.
		if(m_pnType == 0 )
		{
			m_fireDate = new Date(p_pnFireTime); 	
		}
		else
		{
			m_fireDate = new Date();
			m_fireDate.setTime(m_fireDate.getTime() + p_pnFireTime);
		}			
		m_Title = p_pnTitle;
        m_Ticker = p_pnTicker;
		m_Body = p_pnBody;
		m_Sound = p_pnSound;
		m_Icon = p_pnIcon;
		m_Extras = p_extras;
	}
	
    /**
     * No-argument constructor: id 0, type 0, fire date set to now and empty strings. Both branches
     * below assign the same value.
     */
    public LocalPn() {
		m_Id = 0;
		m_pnType = 0;
		if(m_pnType == 0 )
		{
			m_fireDate = new Date();
		}
		else
		{
			m_fireDate = new Date();
		}			
		m_Title = "";
		m_Ticker = "";
		m_Body = "";
		m_Sound = "";
		m_Icon = "";
		m_Extras =null;
	}

	/************************************************************************
	 * Call (from native NotificationManagers) to schedule a local notification into the OS.
	 * If another notification with the same reference has been scheduled, the OS will replace it.
	 ************************************************************************/
	public void Schedule()
	{
		Context act = Utils.GetGameActivity();
		if (act != null)
		{
			// Schedule a notification.
			Intent intent = null;
			int id=m_Id;			
			AlarmManager alarmMgr = (AlarmManager) act.getSystemService (Context.ALARM_SERVICE); 
			// The data Uri carries the id, so intents for different ids are not equal. Cancel must
			// build the same action, Uri and target class to match this alarm.
			intent = new Intent ("com.intent.action.SOMEACTION.XYZ", Uri.parse (Integer.toString (id)), act, MsdkGcmReceiver.class);
			intent.putExtra("isLocal", 1);
			if(m_Title!= null)
				intent.putExtra("title", m_Title);			
			if(m_Body!= null)
				intent.putExtra("body", m_Body);			
			if(m_Sound!= null)
				intent.putExtra("sound", m_Sound);			
			if(m_Icon!= null)
				intent.putExtra("icon", m_Icon);
			
			if(m_Ticker!= null)
				intent.putExtra("ticker", m_Ticker);

			// Extras are added after the fixed fields, so an extra named "title", "body" or
			// similar overwrites that field. "id" is written last and always wins.
			if(m_Extras!= null){
				for(Map.Entry<String, String>entry:m_Extras.entrySet()){
					intent.putExtra(entry.getKey(), entry.getValue());
				}
			}
			
			intent.putExtra("id", Integer.toString(id));
			// Request code and Uri are both the id, so scheduling the same id again replaces the
			// earlier alarm and its extras instead of adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast (act, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Utils.Log (Utils.MSDK_LOG_VERBOSE, "Alarm prepared");				

			// The fire date is always an absolute wall-clock time.
			alarmMgr.set (AlarmManager.RTC, m_fireDate.getTime(), pendingIntent);
		} 
		else 
		{
			Utils.Log (Utils.MSDK_LOG_WARNING, "Can't setup local push, context is NULL !!");

		}
	}

	/************************************************************************
	 * Call (from native NotificationManagers) to cancel a local notification which has already been scheduled into the OS.
	 ************************************************************************/
	public void Cancel()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> Cancel()");
		Context act = Utils.GetGameActivity();
		if (act != null) 
		{
			// The string concatenation calls toString, so this logs id, type, date and title.
			Utils.Log (Utils.MSDK_LOG_DBG, "Jave Cancel " + this);
			AlarmManager alarmMgr = (AlarmManager) act.getSystemService (Context.ALARM_SERVICE); 
            Intent intent = new Intent ("com.intent.action.SOMEACTION.XYZ", Uri.parse (Integer.toString (m_Id)), act, MsdkGcmReceiver.class);
            PendingIntent pendingIntent= PendingIntent.getBroadcast (act, m_Id, intent, 0);
			// Cancelling only removes the OS alarm. LocalPnManager drops the entry from its saved
			// list.
			alarmMgr.cancel (pendingIntent);				
		}
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- Cancel");
	}
	
	/************************************************************************
	 * Serialization hook, uses the default deserialization.
	 * @param aInputStream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 ************************************************************************/
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException 
	{
		// Default serialization covers every non-transient field, including m_Extras. Renaming or
		// retyping a field breaks reading older saved files.
		aInputStream.defaultReadObject();
	}
	
	/************************************************************************
	 * Serialization hook, uses the default serialization.
	 * @param aOutputStream
	 * @throws IOException
	 ************************************************************************/
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException 
	{
		aOutputStream.defaultWriteObject();
	}	
	public Date GetFireDate()  
	{
		return m_fireDate;
	}
	
	public String GetFormatedFireDate()
	{
		String date = null;
		if(m_fireDate != null)
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			date = df.format(m_fireDate);
		}
		
		return date;
	}
	
	public String GetBody()
	{
		return m_Body;
	}
	public String GetTitle()
	{
		return m_Title;
	}
	public String GetIcon()
	{
		return m_Icon;
	}
	public String GetSound()
	{
		return m_Sound;
	}
	
	/**
	 * Milliseconds from now until firing; the result is negative once the date has passed. Returns
	 * -1 when there is no date, which can also be a real "1 ms ago" result.
	 */
	public long GetFireTime()
	{
		long ret = -1;
		if(m_fireDate != null)
		{
			Date now = new Date();
			ret = m_fireDate.getTime() - now.getTime();
		}
		
		return ret;
	}

	public int GetId()
	{
		return m_Id;
	}

	@Override
	public String toString()
	{	
		return "PN["+m_Id + "] Type["+m_pnType+"] Date["+m_fireDate+"] Title["+ m_Title +"]";			
	}
}
