/*
 * Decides when to open a full-screen urgent news activity for promotions downloaded from a server.
 * After createInstance, startComponent fetches on a repeating timer. downloadingCompleted compares
 * the delivered ad IDs with the saved ones; when they differ, it resets the launch counter, and
 * after a successful download it also clears the already-launched flag. showUrgentNewsDialog asks
 * canLaunchUrgentNews, which counts calls against launchesUntilView from urgentNews.json. When
 * that allows it and no download is running, it marks the news as launched and starts
 * UrgentNewsActivity. The flags, counter and IDs are kept in shared preferences so they last
 * across restarts.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrgentNews extends NewsManagerBase
{	
	private static final String 					TAG						 = "UrgentNews";
	private static final String						PREFS_NAME				 = "UrgentNewsPrefFile";
	private static final String						PREFS_ID_IS_SUCCESS  	 = "UrgentNews_isSuccess";
	/**
	 * Set when the activity is started. It is cleared only when a successful download brings a
	 * different ID list, so the same news shows only once.
	 */
	private static final String						PREFS_ID_ISLAUNCHED  	 = "UrgentNews_isLaunched";
	/**
	 * Number of canLaunchUrgentNews calls since the last reset, compared against
	 * launchesUntilView.
	 */
	private static final String         			PREFS_ID_COUNTER         = "UrgentNews_Counter";
	private static final String         			PREFS_ID_ADS_ID      	= "UrgentNews_adsID";	
	private long									mUpdateInterval;
	private DownloadManager							mDThread;
	
	private static UrgentNews 	mObjUrgentNews = null;
	private String 				mURL;
	public void setURL(String URL)
	{
		this.mURL = URL;
	}
	
	public void setMinimumUpdateIntervalSeconds(long updateInterval) 
	{
		this.mUpdateInterval	= updateInterval;				//The value must be in milliseconds.
	}
	
	private UrgentNews(Context context, String packageName_)
	{
		super(context, packageName_);
	}
	
	public static void createInstance(Context context, String packageName_)
	{
		if(mObjUrgentNews != null)
			mObjUrgentNews = null;
		
		mObjUrgentNews =  new UrgentNews(context, packageName_);
	}	
	
	/**
	 * While a download is still running, this call only logs. Otherwise the saved IDs are sent
	 * only if the last download succeeded; if not, -1 is sent, the same value used when nothing is
	 * saved yet. Any exception while starting the thread is logged and swallowed.
	 */
	void fetchNewsFromServer()
	{
		if ((mDThread!=null) && (mDThread.isAlive()))
		{
					Log.d(TAG, "fetchNewsFromServer returning");
		}
		else
		{		
			Log.d(TAG, "fetchNewsFromServer started");
			try
			{			
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				boolean bIsSuccess = settings.getBoolean(PREFS_ID_IS_SUCCESS, false);
				String strCurSavedAdsIDs= settings.getString(PREFS_ID_ADS_ID, "-1");
			
				if(bIsSuccess)
				{			
					mDThread= new DownloadManager(mURL, packageName, "urgentNews.json", this, strCurSavedAdsIDs);
				}
				else
				{
					mDThread= new DownloadManager(mURL, packageName, "urgentNews.json", this, "-1"); 			
				}			
	
				mDThread.setUrgentNewsDownloader(true);
				mDThread.start();
			}catch(Exception ex)
			{
				Log.d(TAG, "fetchNewsFromServer exception " + ex.getMessage());
			}

			Log.d(TAG, "fetchNewsFromServer end");
		}
	}
	
	public static UrgentNews getInstance()
	{
		if(mObjUrgentNews == null)
		{
			Log.e(TAG, "Urgent News Instance is not created Call create instance first ");
		}
		return mObjUrgentNews; 
	}
	
	/**
	 * Same timer scheme as InfoBadge. Nothing happens unless the memory check passes and the
	 * instance exists, and the context must be an Activity. A zero interval means no fetch ever
	 * runs, so showUrgentNewsDialog never opens anything.
	 */
	public void startComponent()
	{
		Log.e(TAG, "UrgentNews started");
		
		if (isMemoryCriteriaSatisfied(context))
		{
			if(mObjUrgentNews != null)
			{
				Activity activity = (Activity)context;
				final long updateInterval = this.mUpdateInterval;
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {	
						
						if(updateInterval != 0)
						{
							Timer myTimer = new Timer();
							myTimer.schedule(new TimerTask() {			
								@Override
								public void run() {				
									fetchNewsFromServer();
								}
							},0, updateInterval );
						}
					}
				});				
			}
		}		
	}
	
	//Check whether to show urgent news or not. This fucntion is called just before showing urgent news.
	boolean canLaunchUrgentNews()
	{
		// Returns false at once when the news was already launched. Otherwise it counts this call
		// and allows the launch once the count reaches launchesUntilView.
		boolean bCanLaunch = false;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean isAlreadyLaunched = settings.getBoolean(PREFS_ID_ISLAUNCHED, false);
		
		if(isAlreadyLaunched)
		{
			Log.e(TAG, "canLaunchUrgentNews isAlreadyLaunched");
			bCanLaunch = false;
		}
		else
		{				
			//Get launch until view count from the Json file.
			int iLaunchesUntilView = 0;
			// Loads the saved count into the shared m_counter field.
			m_counter = settings.getInt(PREFS_ID_COUNTER, 0);
			
			//Read Counter variable from the Jsion file.
			String strDirPath   = Environment.getExternalStorageDirectory().toString() + "/Android/data/"+packageName;
			String strFileName 	= "urgentNews.json";
			
			// Only the first object of the array is read, for its launchesUntilView value. A
			// missing file, bad JSON or a missing key leaves the value at 0, which allows the
			// launch.
			File file = new File(strDirPath,strFileName);	
			StringBuilder text = new StringBuilder(); 
			BufferedReader br = null;
			String strJson;			
			JSONArray jsonReply;
			JSONObject jobj;
			String line;
			
			try
			{
				if (file.exists())
				{
					//File opened for read.
					br = new BufferedReader(new FileReader(file));
					
					//Read file and extract json string.					
					while ((line = br.readLine()) != null) 
					{
						text.append(line);
					}
					
					strJson = new String(text);
					
					//Parse json				
					jsonReply = new JSONArray(strJson);
					jobj = jsonReply.getJSONObject(0);
					iLaunchesUntilView = jobj.getInt("launchesUntilView");
				} // end if
				
	 		} 
			catch (Exception e) 
			{
	 			Log.e(TAG, "Error while checking can launch counter parameter." + e.getMessage());
			}
			finally
			{
				try { if (br != null) br.close(); } catch (IOException e) { }
			}
			
			//Check the count and decide whether we can show the urgent news or not and increment the count.
			m_counter ++;
			// Example: launchesUntilView 3 and a saved count of 1 give 2, which is below 3, so 2
			// is saved and the result is false. The next call makes 3 and returns true.
			if (iLaunchesUntilView == 0)
				bCanLaunch = true;
			if (m_counter >= iLaunchesUntilView)
				bCanLaunch = true;			
			
			//Store the incremented count in the Pref.
			SharedPreferences.Editor editor = settings.edit();				
			// The incremented count is stored before m_counter is cleared below, so the reset only
			// changes the field in memory, not the saved value.
			editor.putInt(PREFS_ID_COUNTER, m_counter);
			
			//Set launch count to zero
			if(bCanLaunch)
			{
				m_counter = 0;
				//Data tracking for UrgentNews loaded event.
				if( dataTrackingListener != null)
	        	{
	        		dataTrackingListener.onLogEvent("CrossPromotion : UrgentNews loaded");
		        }
			}
			
			editor.commit();				
		}
			
		return bCanLaunch;
	}
	
	public void showUrgentNewsDialog()
	{
		// This runs, and so advances the counter, even when the download thread is missing or
		// still alive and nothing gets shown.
		boolean canLaunch = canLaunchUrgentNews();
		
		if(canLaunch && (mDThread != null) && (mDThread.isAlive()==false))
		{				
			//Before Displaying increment the count for tracking
			m_counter = m_counter + 1;		     
			
			//Data tracking for UrgentNews shown event.
	        if( dataTrackingListener != null)
	        {
	        	dataTrackingListener.onLogEvent("CrossPromotion : UrgentNews shown");
	        }

			Activity activity = (Activity) context;
			final String packageName_ = packageName;
			
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{		
					// The launched flag is committed before the activity starts, so later checks
					// refuse the launch until downloadingCompleted clears the flag.
					SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
					SharedPreferences.Editor editor = settings.edit();				
					editor.putBoolean(PREFS_ID_ISLAUNCHED, true);
					editor.commit();
					
					Intent i = new Intent(context, UrgentNewsActivity.class);
					i.putExtra("packageName", packageName_);
					context.startActivity(i);
				}
			});
		}
	}
	
	/**
	 * Writes only when the comma-joined ID list differs, ignoring case, from the saved one. A
	 * changed list resets the counter to 0 and records the success flag. The launched flag is
	 * cleared only after a successful download, so a failed download with new IDs keeps
	 * already-shown news blocked.
	 */
	@Override
	void downloadingCompleted(boolean isSuccess, Vector<Integer> vec_adsID) 
	{
		String strAds = "";			
		
		//Construct current adsID from vector
		int count = vec_adsID.size();
		int i = 0;
		for(i = 0; i < count; i++)
		{
			if(i != 0)
			{
				strAds += ",";
			}
			strAds += vec_adsID.elementAt(i).intValue();
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		//Check for new ads						
		String preStrAds = settings.getString(PREFS_ID_ADS_ID, "");
		
		if (preStrAds.equalsIgnoreCase(strAds) == false)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putBoolean(PREFS_ID_IS_SUCCESS, isSuccess);
			editor.putString(PREFS_ID_ADS_ID, strAds);		
			editor.putInt(PREFS_ID_COUNTER, 0);		
			
			if(isSuccess)
			{
				editor.putBoolean(PREFS_ID_ISLAUNCHED, false);
			}
			
			editor.commit();
		}
	}
}
