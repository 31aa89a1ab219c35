/*
 * Bridges the Facebook Android SDK to native code: native callers log in, run Graph API requests
 * and log app events through static methods, and results return through the native callback
 * methods. All state is static and shared: the current Session, the UiLifecycleHelper created once
 * by FacebookInit, the session status listener, the per-event parameter bundles and the event
 * logger. Each login method builds a new Session and attaches a SessionCallBack, which reports the
 * outcome and stores an auto-connect flag in shared preferences. Graph requests run on worker
 * threads. A permission error requests a publish permission and parks the request in the
 * SessionCallBack, to be replayed from onActivityResult or a token update. Event tracking posts a
 * message to the main looper, where parameters collected by addEventStringParam or
 * addEventIntParam are sent with the event and then discarded.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class FacebookBindings
{
	private static final String TAG = "MSDK Social";
	
	/**
	 * Session built by the latest FacebookAuthorize or FacebookAutoConnect and replaced on each
	 * such call; logout, permission queries, Graph requests and permission upgrades all act on it.
	 */
	public static Session					s_session;
	/**
	 * Created once by FacebookInit; onActivityResult and the lifecycle forwarders use it, so one
	 * of the connect methods must have run before them.
	 */
	public static UiLifecycleHelper 		uiHelper;
	
	/**
	 * Listener attached to the current session; it also holds a Graph request waiting for a new
	 * permission, which onActivityResult and GraphApiRequestRunnable reach through this field.
	 */
	private static SessionCallBack 			s_sessionCallBack;
	private static FacebookDialog.Callback 	s_facebookDialogCallback = null;

	/**
	 * Parameter names indexed by the paramEnum that native code passes to addEventStringParam and
	 * addEventIntParam, e.g. paramEnum 2 maps to fb_currency; indexes at or past the end are
	 * ignored.
	 */
	static String[] facebookParemeters = 
		{
			"fb_content_id",
			"fb_content_type",
			"fb_currency",
			"fb_description",
			"fb_level",
			"fb_max_rating_value",
			"fb_num_items",
			"fb_payment_info_available",
			"fb_registration_method",
			"fb_search_string",
			"fb_success",
		};
	
	/**
	 * Pending parameters keyed by event index; filled by the addEvent*Param methods and removed
	 * once the event is logged with them.
	 */
	static HashMap<Integer, Bundle> eventParemeters = new HashMap<Integer, Bundle>();

	/**
	 * Event names indexed by the eventEnum from native code, e.g. 8 maps to fb_mobile_purchase;
	 * index 1 goes through activateApp rather than being logged by name.
	 */
	static String[] facebookEvents = 
		{
			"fb_mobile_level_achieved",
			"fb_mobile_activate_app",
			"fb_mobile_add_payment_info",
			"fb_mobile_add_to_cart",
			"fb_mobile_add_to_wishlist",
			"fb_mobile_complete_registration",
			"fb_mobile_tutorial_completion",
			"fb_mobile_initiated_checkout",
			"fb_mobile_purchase",
			"fb_mobile_rate",
			"fb_mobile_search",
			"fb_mobile_spent_credits",
			"fb_mobile_achievement_unlocked",
			"fb_mobile_content_view",
		};

	/**
	 * Created lazily on the main looper with the app id of the first tracked event, then reused
	 * for every later event whatever app id is passed.
	 */
	static AppEventsLogger logger = null;

	static private boolean alreadyInit = false;

	/**
	 * Facebook Activity result
	 */
	public static void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// The session handles a login or permission activity result first, and only then may a
		// parked Graph request be replayed or reported; without a session nothing reaches it, but
		// the dialog helper still runs.
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "-> FacebookBindings.onActivityResult");
		if (s_session != null)
		{
			s_session.onActivityResult(Utils.GetGameActivity(), requestCode, resultCode, data);
			
			// Acts only when a Graph request is parked and requestCode is the session's default
			// authorize code.
			if (s_sessionCallBack != null)
				s_sessionCallBack.CheckNewPermission(requestCode, resultCode, data);
		}
		else
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Facebook onActivityResult : Activity result is not intented for facebook connection");

		// Maps share dialog outcomes onto FacebookRequestDialogCallback codes: 0 completed, 1
		// cancelled, 2 failed or aborted.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Facebook dialog error: " + error.getMessage());
                FacebookRequestDialogCallback(2);
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            	Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Success!");
            	
                if (FacebookDialog.getNativeDialogDidComplete(data)) 
                {
                	Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook success");
                	
                	// A completed dialog reports 0 unless its gesture is "cancel", which reports
                	// 1; a null or unknown gesture also counts as success.
                	if ( "post".equals(FacebookDialog.getNativeDialogCompletionGesture(data)) )
                		FacebookRequestDialogCallback(0);
                	else if ( "cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data)) )
                		FacebookRequestDialogCallback(1);
                	else
                		// success
                		FacebookRequestDialogCallback(0);
                }
                else 
                {
                	Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook not very much a success");
                	
                	// aborted
                	FacebookRequestDialogCallback(2);
                }
            }
        });
		
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- FacebookBindings.onActivityResult");
	}
	
	/**
	 * Forwards to uiHelper, so this needs FacebookInit to have run through a connect call.
	 */
	public static void onResume()
	{
		uiHelper.onResume();
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		uiHelper.onSaveInstanceState(outState);
	}
	
	public static void onPause()
	{
		uiHelper.onPause();
	}

	//Native calls 

	private static void FacebookInit ()
	{
		// Only the first call creates the helper; later calls reuse it, still bound to the
		// activity seen at that first call.
		if(!alreadyInit)
		{
			alreadyInit = true;
			uiHelper = new UiLifecycleHelper(Utils.GetGameActivity(),null);
		}
	}

	/**
	 * Starts an interactive login: builds a fresh session for p_appID, attaches a SessionCallBack
	 * with autoconnect false, and opens the session for publishing or reading. The result arrives
	 * later through SessionCallBack.call, which invokes FacebookCallback. If the activity is null
	 * or the new session is in neither CREATED nor CREATED_TOKEN_LOADED, only a log line is
	 * written and no callback is sent.
	 */
	public static void FacebookAuthorize (String p_appID, String p_permissions)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookAuthorize(" + p_appID + ", " + p_permissions + ")");
		
		final Activity activity = Utils.GetGameActivity();
		
		if (activity != null)
		{
			//Initialise facebook Uilifecyclehelper
			FacebookInit();
			//Create facebook instance
			Session.Builder sb = new Session.Builder(activity);
			
			sb.setApplicationId(p_appID);
			s_session = sb.build();
			
			//check session state 
			if (s_session.getState() == SessionState.CREATED || s_session.getState() == SessionState.CREATED_TOKEN_LOADED)
			{
				Session.OpenRequest openRequest = new Session.OpenRequest(activity);
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				
				s_sessionCallBack = new SessionCallBack(p_appID, false);
				s_session.addCallback(s_sessionCallBack);

				// A null or empty permission string leaves the open request without permissions.
				if (p_permissions != null && !p_permissions.equals(""))
					openRequest.setPermissions(p_permissions);
				
				// Any permission string containing "publish_", e.g. "publish_actions", opens for
				// publish; everything else, including null, opens for read.
				if (p_permissions != null && p_permissions.contains("publish_") == true)
					s_session.openForPublish(openRequest);
				else
					s_session.openForRead(openRequest);
			}
			else
				Utils.Log(Utils.MSDK_LOG_WARNING, "Invalid state while creating facebook Session instance : " + s_session.getState().name());
		}
		else
		{
			Utils.Log(Utils.MSDK_LOG_ERR, "Null Activity : You need to initialise the mobile SDK before calling: FacebookBindings.FacebookAuthorize");
		}
			
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookAuthorize");
	}

	/**
	 * Silent reconnect: it opens a session only when an earlier login stored do_autoconnect and
	 * the new session loaded a cached token (CREATED_TOKEN_LOADED), so no login screen is
	 * expected. Each path that does not open a session calls FacebookCallback with "fail" and
	 * autoconnect true at once; the open path reports through SessionCallBack with autoconnect
	 * true.
	 */
	public static void FacebookAutoConnect (String p_appID)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookAutoConnect(" + p_appID+ ")");
		
		final Activity activity = Utils.GetGameActivity();
		if (activity !=  null)
		{
			//Initialise facebook Uilifecyclehelper
			FacebookInit();
			if (p_appID != null)
			{
				// The flag is written only by SessionCallBack.call after a successful login; this
				// class never clears it, not even on logout.
				boolean do_autoconnect = Utils.GetGameActivity().getSharedPreferences("msdk_facebook", Context.MODE_PRIVATE).getBoolean("do_autoconnect", false);
				
				if (do_autoconnect == true)
				{
					//Create facebook instance
					Session.Builder sb = new Session.Builder(activity);
					
					sb.setApplicationId(p_appID);
					s_session = sb.build();
					
					//check session state 
					if (s_session.getState() == SessionState.CREATED_TOKEN_LOADED)
					{
						Session.OpenRequest openRequest = new Session.OpenRequest(activity);
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						
						s_sessionCallBack = new SessionCallBack(p_appID, true);
						s_session.addCallback(s_sessionCallBack);
						s_session.openForRead(openRequest);
					}
					else
					{
						Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Impossible to autoconnect !!");
						FacebookCallback("fail", s_session.getAccessToken(), true);
					}
				}
				else
					// just to let know that autoconnect failed
					FacebookCallback("fail", null, true);
			}
			else
			{
				Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Facebook app id == NULL");
				FacebookCallback("fail", null, true);
			}
		}
		else
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Null Activity : You need to initialise the mobile SDK before calling: FacebookBindings.FacebookAuthorize");
			FacebookCallback("fail", null, true);
		}

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookAuthorize");
	}

	/**
	 * Closes the current session and clears its cached token; needs a prior connect call because
	 * it uses s_session directly. The do_autoconnect preference stays set.
	 */
	public static void FacebookLogout ()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookLogout");
		
		FacebookBindings.s_session.closeAndClearTokenInformation();

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookLogout");
	}

	/**
	 * Permissions of the current session as the SDK reports them; needs a prior connect call.
	 */
	public static List<String> GetUserPermissions()
	{
		return s_session.getPermissions();
	}

    /**
     * Builds a Graph request on the current session and runs it on a new thread; the outcome comes
     * back through GraphAPICallback tagged with p_requestId. Any method other than exactly "GET"
     * or "DELETE", including lower-case "get", is sent as POST.
     */
    public static void GraphAPIRequest (String p_request, Bundle p_requestParams, Bundle p_requestParamsBinary, String p_httpMethod, byte p_requestId)
    {
    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> GraphAPIRequest(...)");

    	HttpMethod httpMode;
    	if (p_httpMethod.equals("GET"))
    		httpMode = HttpMethod.GET;
    	else if (p_httpMethod.equals("DELETE"))
    		httpMode = HttpMethod.DELETE;
    	else
    		httpMode = HttpMethod.POST;

    	// Each binary parameter's value is an image file path. A decodable image is re-encoded as
    	// JPEG at quality 100 and its bytes are put into p_requestParams under the same key,
    	// replacing any entry there. Paths that fail to decode are skipped without a log.
    	if (p_requestParamsBinary != null)
    	{
    		for (String key : p_requestParamsBinary.keySet())
    		{
    			String value = p_requestParamsBinary.getString(key);
    			if (value != null)
    			{
    				Bitmap bi = BitmapFactory.decodeFile(value);
    				if (bi != null)
    				{
            			ByteArrayOutputStream baos= new ByteArrayOutputStream();
            	        bi.compress(Bitmap.CompressFormat.JPEG,100, baos);
            	        byte[] data = baos.toByteArray();
            	        
            	        p_requestParams.putByteArray(key, data);
    				}
    			}
    			else
                	Utils.Log(Utils.MSDK_LOG_WARNING, "GraphAPIRequest: No value found for binary parameter: " + key);
    		}
    	}
    	
        // executeAndWait blocks only the worker thread, so the caller returns at once.
        Request req = new Request(s_session, p_request, p_requestParams, httpMode);
        new Thread(new GraphApiRequestRunnable(req, p_requestId)).start();
        
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<- GraphAPIRequest");
    }

    /**
     * Stores a string parameter for the next tracked eventEnum, creating its bundle on first use.
     * An out-of-range paramEnum still creates an empty bundle but stores nothing, and a repeated
     * paramEnum overwrites the earlier value.
     */
    public static void addEventStringParam(int eventEnum, int paramEnum, String p_value)
    {
    	Bundle params = eventParemeters.get(new Integer(eventEnum));
    	if (params == null)
    	{
    		Utils.Log(Utils.MSDK_LOG_INFORMATION, "Creating a bundle parameter for event: " + eventEnum);
    		
    		Bundle newBundle = new Bundle();
    		if(paramEnum < facebookParemeters.length)
    			newBundle.putString(facebookParemeters[paramEnum], p_value);
    		
    		eventParemeters.put(new Integer(eventEnum), newBundle);
    	}
    	else
    	{
    		if(paramEnum < facebookParemeters.length)
    			params.putString(facebookParemeters[paramEnum], p_value);
    	}
    }

    /**
     * Same as addEventStringParam but stores an int; a key set by both methods keeps whichever was
     * put last.
     */
    public static void addEventIntParam(int eventEnum, int paramEnum, int p_value)
    {
    	Bundle params = eventParemeters.get(new Integer(eventEnum));
    	
    	if (params == null)
    	{
    		Utils.Log(Utils.MSDK_LOG_INFORMATION, "Creating a bundle parameter for event: " + eventEnum);
    		
    		Bundle newBundle = new Bundle();
    		if(paramEnum < facebookParemeters.length)
    			newBundle.putInt(facebookParemeters[paramEnum], p_value);
    		
    		eventParemeters.put(new Integer(eventEnum), newBundle);
    	}
    	else
    	{
    		if(paramEnum < facebookParemeters.length)
    			params.putInt(facebookParemeters[paramEnum], p_value);
    	}
    }

    /**
     * Hands the logging to the game activity's main looper through a one-shot trackEventHandler,
     * so the logger is only touched there; needs the game activity to be set.
     */
    public static void trackEvent(int eventEnum, String p_appId)
    {
        trackEventHandler myHandler = new trackEventHandler(Utils.GetGameActivity().getMainLooper(), eventEnum, p_appId);
        myHandler.sendMessage(myHandler.obtainMessage());
     }

    /**
     * Like trackEvent, but p_value is passed to logEvent as the event's numeric value.
     */
    public static void trackEventWithValue(int eventEnum, float p_value, String p_appId)
    {
    	trackEventHandler myHandler = new trackEventHandler(Utils.GetGameActivity().getMainLooper(), eventEnum, p_appId, p_value);
    	myHandler.sendMessage(myHandler.obtainMessage());
    }
    
	// Native callbacks
	/**
	 * FacebookCallback is called to inform whether the user is logged or not.
	 * Status: success -> logged ; fail -> not logged
	 * Key: the key that represent the session key
	 * autoconnect: a boolean that informs if this connect was done through the auto-connect mechanism or not
	 */
	public native static void FacebookCallback (String status, String key, boolean autoconnect);
	
	public native static void FacebookInviteCallback (int result, String message, Vector<String> request);

	/**
	 *  returns the outcome of a Facebook dialog
	 *  - result = 0 -> completed
	 *  - result = 1 -> cancelled
	 *  - result = 2 -> failed or aborted
	 * */
	public native static void FacebookRequestDialogCallback (int result);

    /**
  	 *  returns the status of the graphAPI request
  	 *  - success = whether the request succeeded
  	 *  - jsonOutput = the json response on success, otherwise empty or "user_cancel"
  	 *  - requestId = client request ID
  	 * */
	public native static void GraphAPICallback (boolean success, String jsonOutput, byte requestId);

	public native static void InitEnv ();

	/**
	 * This class is called every time the active session changes its state.
	 */
	private static class SessionCallBack  implements Session.StatusCallback
	{
		/**
		 * Echoed back in FacebookCallback so native code can tell auto-connect results from
		 * interactive ones.
		 */
		private boolean m_autoconnect;
		
		/**
		 * Graph request waiting for a permission grant; while it is set, call() replays or reports
		 * it instead of handling login. CheckNewPermission clears it once the grant is resolved.
		 */
		private Request m_req;
		private byte m_reqId;
		
		public SessionCallBack(String p_appId, boolean p_autoconnect)
		{
			m_autoconnect = p_autoconnect;
			m_req = null;
		}
		
		/**
		 * Parks a request before a permission request is launched, so the later activity result or
		 * status change can replay it under the same id.
		 */
		public void AfterNewPermissionLaunchRequest(Request p_req, byte p_reqId)
		{
			Utils.Log(Utils.MSDK_LOG_DBG, "Facebook : AfterNewPermissionLaunchRequest: " + p_reqId);

			m_req = p_req;
			m_reqId = p_reqId;
		}

        /**
         * Resolves a parked request from the authorize activity's result: cancelled reports
         * "user_cancel", OK replays the request on a new thread, and either way the request is
         * cleared. Other result codes leave it parked.
         */
        public void CheckNewPermission(int requestCode, int resultCode, Intent data)
        {
        	if (m_req != null && requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
        	{
        		Utils.Log(Utils.MSDK_LOG_DBG, "Facebook : CheckNewPermission: " + requestCode + " ; " + resultCode + " ; " + ((data != null && data.getExtras() != null) ? data.getExtras().size() : 0));
        		
				// Facebook permission error
        		if (resultCode == Activity.RESULT_CANCELED)
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "Fail of the facebook request ID: User refuse permission request");
					GraphAPICallback(false, "user_cancel", m_reqId);

					m_req = null;
				}
				else if (resultCode == Activity.RESULT_OK)
				{
					// new permissions added
	                new Thread(new GraphApiRequestRunnable(m_req, m_reqId)).start();
	            	
	            	m_reqId = 0;
					m_req = null;
				}
        	}
        }

		/**
		 * With no parked request this tracks login. OPENED or OPENED_TOKEN_UPDATED records
		 * do_autoconnect and reports success, CLOSED or CLOSED_LOGIN_FAILED reports fail, and both
		 * end by detaching this listener; other states such as OPENING are ignored. With a parked
		 * request, a token update replays it and any other state reports failure for its id.
		 */
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Facebook : Status of the session changed: " + state.name());
			
			if (m_req != null)
			{
				if(state == SessionState.OPENED_TOKEN_UPDATED)
				{
					// We do the request
		            new Thread(new GraphApiRequestRunnable(m_req, m_reqId)).start();
				}
				else
				{
					GraphAPICallback(false, "", m_reqId);
				}
			}
			else
			{
				// Doing the log-in
				if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)
				{
					Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook login success");
					
					// Facebook Login Success
					//saving that the user connect to facebook at least once for auto-connect
					SharedPreferences sp = Utils.GetGameActivity().getSharedPreferences("msdk_facebook", Context.MODE_PRIVATE);
					// commit writes synchronously, so the flag is stored before native code hears
					// of the success.
					sp.edit().putBoolean("do_autoconnect", true).commit();

					FacebookCallback("success", session.getAccessToken(), m_autoconnect);
					session.removeCallback(this);
				}
				else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED)
				{					
					Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Facebook login fail");

					// Facebook login fail
					FacebookCallback("fail", session.getAccessToken(), m_autoconnect);
					session.removeCallback(this);
				}
			}
		}
	}
	
	/**
	 * Runnable class to run a graph api request
	 */
	private static class GraphApiRequestRunnable implements Runnable
	{
		Request m_req;
		byte m_reqId;
		
		GraphApiRequestRunnable(Request p_req, byte p_reqId)
		{
			m_req = p_req;
			m_reqId = p_reqId;
		}
		
		/**
		 * Blocks on the request, then returns the response JSON through GraphAPICallback on
		 * success. A PERMISSION error instead requests a publish permission and parks this request
		 * in s_sessionCallBack to be replayed after the grant, so its callback comes later. Other
		 * errors report failure with an empty string.
		 */
		public void run()
		{
    		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Running facebook request ID : " + m_reqId);

	        Response res = m_req.executeAndWait();
	    	
	    	FacebookRequestError err = res.getError();
	    	if (err == null)
	    	{
	    		Utils.Log(Utils.MSDK_LOG_INFORMATION, "Success of the facebook request ID : " + m_reqId);
	    		// Runs on the worker thread, so native code receives this callback off the UI
	    		// thread.
	    		FacebookBindings.GraphAPICallback(true, res.getGraphObject().getInnerJSONObject().toString(), m_reqId);
	    	}
	    	else
	    	{
	    		Utils.Log(Utils.MSDK_LOG_ERR, "Error description : " + err.getErrorMessage());

				if (err.getCategory() == FacebookRequestError.Category.PERMISSION)
	    		{
					String message = err.getErrorMessage();
					// The message text is parsed for the missing permission. The extra 1 in the
					// substring offset skips one character after the colon, taken to be a space.
					// Only "publish_" permissions are requested. Any other permission fails the
					// request.
					int index = message.indexOf("permission:");
					
					if (index > -1)
					{
						// For a message ending in "permission: publish_actions", index + 11 + 1
						// lands on the "p", giving "publish_actions"; any text after the name
						// stays in perm.
						String perm = message.substring(index + ("permission:").length() + 1);
						
						// can we add it ?
    		    		Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission : " + perm + " to the facebook session");
    		    		
						if (perm.startsWith("publish_"))
						{
	    		    		// Parked before the permission request starts, so the activity result
	    		    		// that follows can find it.
	    		    		FacebookBindings.s_sessionCallBack.AfterNewPermissionLaunchRequest(m_req, m_reqId);
							
	    					List<String> perms = new LinkedList<String>();
	    					perms.add(perm);
	    					
	    					try
	    					{
	    						Session.NewPermissionsRequest permReq = new Session.NewPermissionsRequest(Utils.GetGameActivity(), perms);
		    					s_session.requestNewPublishPermissions(permReq);
	    					}
		    				catch(UnsupportedOperationException e)
		    				{
		    					Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission UnsupportedOperationException: " + e.getMessage());
		    					// The SDK refused the permission request, so this id is reported
		    					// as failed.
		    					FacebookBindings.GraphAPICallback(false, "", m_reqId);
		    				}
						}
						else
						{
							FacebookBindings.GraphAPICallback(false, "", m_reqId);
						}
					}
					else
					{						
						// can we add it ?
	    		    	Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission : \"publish_actions\" to the facebook session");

						// Without a named permission in the message, publish_actions is requested
						// by default.
						FacebookBindings.s_sessionCallBack.AfterNewPermissionLaunchRequest(m_req, m_reqId);
						
    					List<String> perms = new LinkedList<String>();
    					perms.add("publish_actions");
    					
    					try
    					{
    						Session.NewPermissionsRequest permReq = new Session.NewPermissionsRequest(Utils.GetGameActivity(), perms);
	    					s_session.requestNewPublishPermissions(permReq);
    					}
	    				catch(UnsupportedOperationException e)
	    				{
	    					Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission UnsupportedOperationException: " + e.getMessage());
	    					FacebookBindings.GraphAPICallback(false, "", m_reqId);
	    				}
					}	    	    		
				}
	    		else
	    		{
    		    	// Non-permission errors are logged with their codes and end the request.
    		    	Utils.Log(Utils.MSDK_LOG_ERR, "Fail of the facebook request ID : " + m_reqId + " error code(" + err.getErrorCode() + ", " + err.getSubErrorCode() + ")");
    		    	
    		    	// report the error
    		    	FacebookBindings.GraphAPICallback(false, "", m_reqId);
	    		}
	    	}
		}
	}
	
	/**
	 * One-shot Handler on the main looper that logs a single event; the constructor that takes a
	 * value sets hasValue, so the value overload of logEvent is used.
	 */
	private static class trackEventHandler extends Handler
	{
		private int eventEnum;
		private String appId;
	    private boolean hasValue = false;
	    private float value;
        
	    public trackEventHandler(Looper looper, int eventEnum, String p_appId)
        {
	        super(looper);
	        
	        this.eventEnum = eventEnum;
	        this.appId = p_appId;
        }
        
        public trackEventHandler(Looper looper, int eventEnum, String p_appId, float value)
        {
	        super(looper);
	        
	        this.hasValue = true;
	        this.eventEnum = eventEnum;
	        this.appId = p_appId;
	        this.value = value;
        }

        /**
         * Creates the shared logger on first use, then dispatches by index: eventEnum 1 calls
         * activateApp, indexes below facebookEvents.length log that name with any stored
         * parameters, and larger indexes are dropped. Stored parameters are removed after use, so
         * they apply to one event only. For example, eventEnum 8 with stored fb_currency logs
         * fb_mobile_purchase with that bundle and then clears it.
         */
        @Override
        public void handleMessage(Message msg)
        {
    		//if no logger, create it
     		if (logger == null && Utils.GetGameActivity() != null)
     			logger = AppEventsLogger.newLogger(Utils.GetGameActivity(), appId);
    		
     		if (logger != null)
     		{
         		if (eventEnum == 1) // Activated App
         		{
         			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "calling AppEventsLogger.activateApp(activity);");
        		
         			AppEventsLogger.activateApp(Utils.GetGameActivity());
         		}
         		else if (eventEnum < FacebookBindings.facebookEvents.length)
         		{
         			Bundle params = eventParemeters.get(new Integer(eventEnum));
     
         			if (hasValue == true)
         			{
         				if (params == null)
             				logger.logEvent(FacebookBindings.facebookEvents[eventEnum], value);
             			else
                		{
             				logger.logEvent(FacebookBindings.facebookEvents[eventEnum], value, params);
             				eventParemeters.remove(new Integer(eventEnum));
                		}
         			}
         			else
         			{
                 		if (params == null)
                 			logger.logEvent(FacebookBindings.facebookEvents[eventEnum]);
                 		else
                 		{
                 			logger.logEvent(FacebookBindings.facebookEvents[eventEnum], params);
                 			eventParemeters.remove(new Integer(eventEnum));
                 		}
         			}
         		}
     		}
     		else
     		{
     			Utils.Log(Utils.MSDK_LOG_ERR, "Can't create facebook logger !! Did you pass the game activity durring the init ?");
     		}
        }
    };
}
