/*
 * Forwards analytics calls to an SDK class that is looked up by reflection at runtime, so the app
 * builds and runs whether or not that class is present. create must run first: it loads the class
 * and caches four static Method handles. Every other public method forwards to one cached handle
 * and does nothing while that handle is null. Event parameters arrive as one delimited string and
 * become a map before the call. Exceptions from reflection or from the SDK are caught and logged
 * under the tag "onyx", never rethrown.
 */
package com.calranor.OnyxEngine;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Tracking 
{
	/**
	 * Passed as the second argument when a session starts.
	 */
	private static final String releaseApiKey = "YOUR_RELEASE_API_KEY";
	private static final String debugApiKey = "YOUR_DEBUG_API_KEY";
	/**
	 * Method names looked up on the loaded class; their parameter types are fixed in
	 * createTrackingMethods.
	 */
	private static final String sendTrackingLogName = "logEvent";
	private static final String endTrackingLogName = "endTimedEvent";
	private static final String startSessionMethodName = "onStartSession";
	private static final String endSessionMethodName = "onEndSession";
	/**
	 * Stored with '|' characters mixed in; createTrackingClass strips them before Class.forName.
	 */
	private static final String trackingClassName = "com.fl|urry.android.Fl|urryA|gent";
	
	/**
	 * Set only by create. If the class is missing, all handles stay null. If one getMethod fails,
	 * handles looked up before it keep their value and later ones stay null.
	 */
	private static Class<?>		trackingClass        = null;
	private static Method 		startSessionMethod   = null;
	private static Method 		endSessionMethod     = null;
	private static Method   	sendTrackingLog      = null;
	private static Method   	endTrackingLog       = null;
	
	public static void create(Context context)
	{
		createTrackingClass(context);
		createTrackingMethods();
	}
	
	public static void startSession(Context context)
	{
		invokeStartSession(context);
	}
	
	public static void endSession(Context context)
	{
		invokeEndSession(context);
	}
	
	/**
	 * Example: params "a=1;b=2" with separatorChar '=' and splitterChar ';' sends {a=1, b=2}.
	 */
	public static void logEvent(String eventName, String params, char separatorChar, char splitterChar)
	{
		Map<String, String> mapParams = paramsStringToMap(params, separatorChar, splitterChar);			
		invokeLogEvent(eventName, mapParams);
	}

	public static void startTimedEvent(String eventName, String params, char separatorChar, char splitterChar)
	{
		Map<String, String> mapParams = paramsStringToMap(params, separatorChar, splitterChar);			
		invokeStartTimedEvent(eventName, mapParams);
	}

	public static void endTimedEvent(String eventName, String params, char separatorChar, char splitterChar)
	{
		Map<String, String> mapParams = paramsStringToMap(params, separatorChar, splitterChar);			
		invokeEndTimedEvent(eventName, mapParams);
	}
	
	private static void invokeLogEvent(String eventName, Map<String, String> params) 
	{
		Log.d("onyx", "try_invokeLogEvent");
		if (sendTrackingLog != null) 
		{
			Log.d("onyx", "invokeLogEvent");
			try 
			{				
				// The static method is called with a null receiver. It differs from
				// invokeStartTimedEvent only in passing false as the boolean third argument.
				sendTrackingLog.invoke(null, eventName, params, false);
			}
			catch (Exception e) 
			{
				Log.e("onyx", "exception:" + Log.getStackTraceString(e));
			}				
		}
	}
	
	private static void invokeStartTimedEvent(String eventName, Map<String, String> params) 
	{
		Log.d("onyx", "try_invokeStartTimedEvent");
		if (sendTrackingLog != null) 
		{
			Log.d("onyx", "invokeStartTimedEvent");
			try 
			{				
				// Reuses the same handle as invokeLogEvent, passing true as the boolean argument.
				sendTrackingLog.invoke(null, eventName, params, true);
			}
			catch (Exception e) 
			{
				Log.e("onyx", "exception:" + Log.getStackTraceString(e));
			}				
		}
	}
	
	private static void invokeEndTimedEvent(String eventName, Map<String, String> params) 
	{
		Log.d("onyx", "try_invokeEndTimedEvent");
		if (endTrackingLog != null) 
		{
			Log.d("onyx", "invokeEndTimedEvent");
			try 
			{				
				// Two arguments, matching the (String, Map) signature resolved for endTrackingLog.
				endTrackingLog.invoke(null, eventName, params);
			}
			catch (Exception e) 
			{
				Log.e("onyx", "exception:" + Log.getStackTraceString(e));
			}				
		}
	}

	private static void invokeStartSession(Context context)
	{
		Log.d("onyx", "try_invokeStartSession");
		if (startSessionMethod != null) 
		{
			Log.d("onyx", "invokeStartSession");
			try 
			{
				// The release key is used on every start.
				String apiKey = releaseApiKey;
				
				startSessionMethod.invoke(null, context, apiKey);
			}
			catch (Exception e) 
			{
				Log.e("onyx", "exception:" + Log.getStackTraceString(e));
			}				
		}		
	}
	
	private static void invokeEndSession(Context context)
	{
		Log.d("onyx", "try_invokeEndSession");
		if (endSessionMethod != null) 
		{
			Log.d("onyx", "invokeEndSession");
			try 
			{
				// The end-session lookup takes only a Context.
				endSessionMethod.invoke(null, context);
			}
			catch (Exception e) 
			{
				Log.e("onyx", "exception:" + Log.getStackTraceString(e));
			}				
		}	
	}
	
	/**
	 * Splits the string into entries on splitterChar, then splits each entry on separatorChar,
	 * keeping only entries with exactly two parts. For example, "a=1;b;c=2=3;d=" gives {a=1},
	 * because split drops the trailing empty string of "d=". Both chars are treated as regular
	 * expressions by String.split, so a character such as '.' or '|' does not match literally. A
	 * null params throws inside the try, so an empty map is returned. For a duplicate key, the
	 * last value wins.
	 */
	private static Map<String, String> paramsStringToMap(String params, char separatorChar, char splitterChar)
	{
		Map<String, String> mapParams = new HashMap<String, String>(20);		
		try
		{
			String []paramsArray = params.split(Character.toString(splitterChar));
			for(String param : paramsArray)
			{
				String []pair = param.split(Character.toString(separatorChar));
				if(pair.length == 2)
				{
					mapParams.put(pair[0], pair[1]);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("onyx", "exception:" + Log.getStackTraceString(e));
		}
		return mapParams;
	}
	
	private static void createTrackingClass(Context context)
	{
		String fullClassName =  trackingClassName;
		// Removes every '|' to form the name passed to Class.forName.
		fullClassName = fullClassName.replace("|", "");
		
		try
		{
			trackingClass = Class.forName(fullClassName);
		}
		catch(Exception e)
		{			
			// On failure trackingClass stays null, so createTrackingMethods and all invoke helpers
			// do nothing.
			Log.w("onyx", String.format("Failed to create class %s", "exception:" + Log.getStackTraceString(e)));
		}	
	}
	
	private static void createTrackingMethods()
	{
		if (trackingClass != null)
		{
			try
			{
				// getMethod needs exact parameter types, including primitive boolean.class, or it
				// throws and the remaining handles stay null.
				startSessionMethod = trackingClass.getMethod(startSessionMethodName, Context.class, String.class);
				endSessionMethod   = trackingClass.getMethod(endSessionMethodName,   Context.class);
				sendTrackingLog    = trackingClass.getMethod(sendTrackingLogName,    String.class, Map.class, boolean.class);
				endTrackingLog     = trackingClass.getMethod(endTrackingLogName,     String.class, Map.class);
			}
			catch(Exception e)
			{
				Log.e("onyx", String.format("Failed to getMethod %s", "exception:" + Log.getStackTraceString(e)));
			}
		}
	}
}
