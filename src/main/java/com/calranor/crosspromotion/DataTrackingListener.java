package com.calranor.crosspromotion;

import java.util.HashMap;

//Hears the cross promotion events (loaded, shown, closed, continued to URL).
public interface DataTrackingListener
{
	void onLogEvent(String eventName);
	
	/**
	 * The same event, with named string parameters sent along with it.
	 */
	void onLogEvent(String eventName, HashMap<String, String> params);
}
