package com.calranor.crosspromotion;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Vector;

//Base of the news managers: the context and package they work for, the tracking listener and the shown counter.
public abstract class NewsManagerBase
{
	Context							context;
	String							packageName;
	DataTrackingListener			dataTrackingListener;
	int								m_counter;
	
	/**
	 * The listener starts null and m_counter starts at zero until they are set.
	 */
	NewsManagerBase(Context context_, String packageName_)
	{
		context		= context_;
		packageName	= packageName_;
	}
	
	//The caller hands in the listener that hears the cross promotion events.
	public void setDataTrackingListener(DataTrackingListener listener)
	{
		dataTrackingListener = listener;
	}
	
	//News are fetched only while the device is not low on memory.
	boolean isMemoryCriteriaSatisfied(Context context_)
	{
		ActivityManager activityManager = (ActivityManager)context_.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Android sets lowMemory when available memory falls to its threshold, so that case
		// answers false.
		activityManager.getMemoryInfo(memoryInfo);
		return !memoryInfo.lowMemory;
	}
	
	abstract void fetchNewsFromServer();
	
	abstract void downloadingCompleted(boolean isSuccess, Vector<Integer> vec_adsID);
}
