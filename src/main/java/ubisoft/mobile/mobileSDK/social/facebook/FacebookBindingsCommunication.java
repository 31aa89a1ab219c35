/*
 * Opens Facebook SDK dialogs for the game: feed, link share, app requests and Open Graph action
 * share, and opens a wall URL. Most public methods capture their arguments in a Handler or
 * Runnable bound to the game activity's main looper and post it, so the dialog is built and shown
 * on the UI thread and the public call returns at once; OpenWall starts its activity directly. Web
 * dialogs use the session in FacebookBindings.s_session and report back asynchronously through
 * FacebookBindings callbacks with 0 for success, 1 for cancel and 2 for error. Share dialogs
 * register their pending call with FacebookBindings.uiHelper instead.
 */
package ubisoft.mobile.mobileSDK.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.Vector;

import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;

public class FacebookBindingsCommunication
{
	// *************************************************************************
	// ************************************************************ MEMBERS
	// *************************************************************************

	private static final String TAG				= "[MSDK Social]";
	
	
	// *************************************************************************
	// ************************************************************ METHODS
	// *************************************************************************

	// ---------------------------------------------------------
	// FeedDialog
	// ---------------------------------------------------------

	private static class OpenFacebookFeedDialogHandler extends Handler
	{
		/**
		 * Passed to the feed builder unchanged, so its keys are the feed dialog's own parameters.
		 */
		Bundle	m_params;

		OpenFacebookFeedDialogHandler(Looper p_looper, Bundle p_params)
		{
			super(p_looper);
			m_params = p_params;
		}

		public void handleMessage(Message msg)
		{
			// Built only when the message is handled, which happens on the main looper the handler
			// was created with.
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(Utils.GetGameActivity(), FacebookBindings.s_session, m_params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
			{
				// 0 ok 1 cancel 2 error
				public void onComplete(Bundle values, FacebookException error)
				{
					if(error == null)
					{
						// When the story is posted, the post Id is returned.
						String postId = values.getString("post_id");
						// A completion without error and without a post id is reported as a
						// cancel.
						if(postId != null)
						{
							FacebookBindings.FacebookRequestDialogCallback(0);
						}
						else
						{
							// User clicked the Cancel button
							FacebookBindings.FacebookRequestDialogCallback(1);
						}
					}
					else if(error instanceof FacebookOperationCanceledException)
					{
						// User clicked the "x" button
						FacebookBindings.FacebookRequestDialogCallback(1);
					}
					else
					{
						// Generic, ex: network error
						FacebookBindings.FacebookRequestDialogCallback(2);
					}
				}
			}).build();
			feedDialog.show();
		}
	}

	public static void OpenFeedDialog(Bundle p_params)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "->FacebookBindings.OpenFeedDialog(" + p_params + ")");
		// The message carries no data; the parameters travel in the handler's field.
		Handler myHandler = new OpenFacebookFeedDialogHandler(Utils.GetGameActivity().getMainLooper(), p_params);
		myHandler.sendMessage(myHandler.obtainMessage());
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<-FacebookBindings.OpenFeedDialog");
	}

	// ---------------------------------------------------------
	// ShareDialog
	// ---------------------------------------------------------

	private static class OpenFacebookShareDialogHandler extends Handler
	{
		Bundle	m_params;

		OpenFacebookShareDialogHandler(Looper p_looper, Bundle p_params, String p_appId)
		{
			super(p_looper);
			m_params = p_params;
		}

		public void handleMessage(Message msg)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->OpenFacebookShareDialogHandler.handleMessage(msg)");
			
			// The share builder is created on the main thread when the posted message is handled.
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(Utils.GetGameActivity());
			
			// Fixed request code for the share dialog result
			builder.setRequestCode(Utils.REQUEST_FACEBOOK_SHARE_DIALOG);
			
			// Only these five keys are read from the bundle; a missing key leaves that builder
			// field at its default, and any other key is ignored.
			String val = m_params.getString("link");
			if (val != null) {
				builder.setLink(val);
			}
			val = m_params.getString("picture");
			if (val != null) {
				builder.setPicture(val);
			}
			val = m_params.getString("name");
			if (val != null) {
				builder.setName(val);
			}
			val = m_params.getString("caption");
			if (val != null) {
				builder.setCaption(val);
			}
			val = m_params.getString("description");
			if (val != null) {
				builder.setDescription(val);
			}
			
			FacebookDialog dialog = builder.build();
			
			// present launches the share dialog, and trackPendingDialogCall lets uiHelper match
			// the later activity result to this call.
			FacebookBindings.uiHelper.trackPendingDialogCall(dialog.present());
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-OpenFacebookShareDialogHandler.handleMessage");
		}
	}

	/**
	 * Availability is checked on the calling thread before posting, so true means the dialog was
	 * queued, not that the user shared anything.
	 */
	public static boolean OpenShareDialog(Bundle p_params, String p_appId)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->FacebookBindings.OpenShareDialog(p_params)");
		boolean res = false;
		
		// Availability is checked with the feature of the link share that is built. When it
		// returns false, nothing is shown and the caller gets false.
		if (FacebookDialog.canPresentShareDialog(Utils.GetGameActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
		{
			Handler myHandler = new OpenFacebookShareDialogHandler(Utils.GetGameActivity().getMainLooper(), p_params, p_appId);
			myHandler.sendMessage(myHandler.obtainMessage());
			res = true;
		}
		else
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenShareDialog: Facebook return false for: FacebookDialog.canPresentShareDialog(Activity, ShareDialogFeature.SHARE_DIALOG)");
		}
		
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-FacebookBindings.OpenShareDialog");

		return res;
	}

	// ---------------------------------------------------------
	// RequestDialog
	// ---------------------------------------------------------

	private static class OpenFacebookRequestDialogHandler extends Handler
	{
		String m_message;
		String m_title;
		/**
		 * Flat key/value array: even indexes hold keys and the following odd indexes hold their
		 * values.
		 */
		String[] m_extraDatas;

		OpenFacebookRequestDialogHandler(Looper p_looper, String p_message, String p_title, String[] p_extraDatas)
		{
			super(p_looper);
			m_message = p_message;
			m_title = p_title;
			m_extraDatas = p_extraDatas;
		}

		public void handleMessage(Message msg)
		{
			Bundle params = new Bundle();
			params.putString("message", m_message);
			params.putString("title", m_title);
			
			// JSON object built from the key/value pairs
			String extraDataStr = null;
			
			// A null or empty array adds no data parameter at all.
			if (m_extraDatas != null && m_extraDatas.length > 0)
			{
				extraDataStr = "{";
				// Steps by two and reads i + 1, so the array length must be even. For example,
				// {"level","3","mode","hard"} becomes {"level":"3", "mode":"hard"}.
				for (int i = 0; i < m_extraDatas.length; i += 2)
				{
					if (i > 0) {
						// Separator
						extraDataStr += ", ";
					}
					
					// Key & Value
					String key = m_extraDatas[i];
					String val = m_extraDatas[i + 1];
					// JSONObject.quote escapes quotes and backslashes, and String.valueOf turns a
					// null entry into the quoted text "null".
					extraDataStr += JSONObject.quote(String.valueOf(key)) + ":" + JSONObject.quote(String.valueOf(val));
				}
				extraDataStr += "}";
				
				Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Extra data: " + extraDataStr);
			}
			
			if (extraDataStr != null)
			{
				params.putString("data", extraDataStr);
			}
			
			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(Utils.GetGameActivity(), FacebookBindings.s_session, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
					public void onComplete(Bundle values, FacebookException error)
					{
						// Every error path reports null request and recipients.
						if (error != null)
						{
							Utils.Log(Utils.MSDK_LOG_DBG, "FB invite onComplete error: " + error.getMessage());
							if (error instanceof FacebookOperationCanceledException)
							{
								FacebookBindings.FacebookInviteCallback(1, null, null);
							}
							else
							{
								if (error instanceof FacebookServiceException)
								{
									FacebookServiceException e = (FacebookServiceException)error;
									Utils.Log(Utils.MSDK_LOG_DBG, "FacebookServiceException: " + e.toString());
									// Service errors carrying code 4201 are reported as cancel
									// (1); every other service error is reported as error (2).
									if (e.getRequestError().getErrorCode() == 4201)
									{
										FacebookBindings.FacebookInviteCallback(1, null, null);
									}
									else
									{
										FacebookBindings.FacebookInviteCallback(2, null, null);
									}
								}
								else
								{
									Utils.Log(Utils.MSDK_LOG_DBG, "error type: " + error.getClass().getName());
									FacebookBindings.FacebookInviteCallback(2, null, null);
								}
							}
						}
						else
						{
							// A returned request id means the requests were sent; its absence
							// without an error is treated as a cancel.
							final String requestId = values.getString("request");
							if (requestId != null)
							{
								// Recipient keys are only logged here; unlike CallSendRequest, the
								// callback receives no recipient list.
								for (String key : values.keySet())
								{
									Utils.Log(Utils.MSDK_LOG_VERBOSE, key + " is a key in the bundle");
									if (key.startsWith("to["))
									{
										Utils.Log(Utils.MSDK_LOG_VERBOSE, key + " is set to " + values.getString(key));
									}
								}
								
								FacebookBindings.FacebookInviteCallback(0, requestId, null);
							}
							else
							{
								FacebookBindings.FacebookInviteCallback(1, null, null);
							}
						}
					}
				}).build();
			requestsDialog.show();
		}
	}
	
	/**
	 * Creates and displays a request dialog.
	 * 
	 * @param p_message Message to displays and send to recipient.
	 * @param p_title Text for the Title of the Dialog.
	 * @param p_extraDatas Additional key/value pairs sent to recipient as a JSON message.
	 */
	public static void OpenFacebookRequestDialog(String p_message, String p_title, String[] p_extraDatas)
	{
		// Returns right away; the outcome arrives later through FacebookInviteCallback.
		Handler myHandler = new OpenFacebookRequestDialogHandler(Utils.GetGameActivity().getMainLooper(), p_message, p_title, p_extraDatas);
		myHandler.sendMessage(myHandler.obtainMessage());
	}
	
	// ---------------------------------------------------------
	// OPEN GRAPH DIALOG
	// ---------------------------------------------------------
	private static class OpenGraphActionShareDialogHandler extends Handler
	{
		String[]	m_actionProperties;		// key/value pairs
		String[]	m_objectProperties;		// key/value pairs
		
		/**
		 * Combined with the namespace as namespace:type for both the action and the created
		 * object.
		 */
		private final String m_actionType;
		private final String m_objectType;
		private final String m_fbNamespace;
		
		OpenGraphActionShareDialogHandler(Looper p_looper, String facebookNamespace, String actionType, String objectType, String[] actionProperties, String[] objectProperties)
		{
			super(p_looper);
			m_actionProperties = actionProperties;
			m_objectProperties = objectProperties;
			m_actionType = actionType;
			m_objectType = objectType;
			m_fbNamespace = facebookNamespace;
		}
		
		/**
		 * Availability is checked again when the message is handled; if it fails now, only a
		 * warning is logged and no callback is made.
		 */
		public void handleMessage(Message msg)
		{
			 // make sure the Facebook app is installed and up-to-date
			 if (FacebookDialog.canPresentShareDialog(Utils.GetGameActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
			 {
				 OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
				 action.setType(m_fbNamespace + ":" + m_actionType);
				 
				 boolean appOwnedStory = false; // true if the action properties already provide the object
				 
				 // Action properties come in key/value pairs and are set as strings; the array
				 // length must be even, since i + 1 is read.
				 if (m_actionProperties != null && m_actionProperties.length > 0)
				 {
					 for (int i = 0; i < m_actionProperties.length; i += 2)
					 {
						 action.setProperty(m_actionProperties[i], m_actionProperties[i + 1]);
						 
						 // A key equal to the object type means the action already references the
						 // object, so no new object is created below.
						 if (m_actionProperties[i].equals(m_objectType))
						 appOwnedStory = true;
					 }
				 }
				 
				 if (!appOwnedStory)
				 {
					 // Create an Open Graph object
					 OpenGraphObject fbObj = OpenGraphObject.Factory.createForPost(m_fbNamespace + ":" + m_objectType);
					 
					 // Add properties if any
					 if (m_objectProperties != null && m_objectProperties.length > 0)
					 {
						 for (int i = 0; i < m_objectProperties.length; i += 2)
						 {
							 fbObj.setProperty(m_objectProperties[i], m_objectProperties[i + 1]);
						 }
					 }
					 
					 // Add object to action
					 action.setProperty(m_objectType, fbObj);
				 }
				 
				 // Create builder
				 FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(Utils.GetGameActivity(), action, m_objectType).build();
				 
				 // As in the link share, uiHelper tracks the pending call so the activity result
				 // can be delivered.
				 FacebookBindings.uiHelper.trackPendingDialogCall(shareDialog.present());
			 }
			 else
			 {
				 Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Share dialog not supported");
			 }
		}
	}

	/**
	 * Creates and displays the open graph share dialog.
	 * 
	 * @param facebookNamespace The app namespace on Facebook
	 * @param actiontype The type of action
	 * @param objectType The type of object
	 * @param p_actionProperties A pair Key/Value array of action's properties.
	 * @param p_objectProperties A pair Key/Value array of object's properties.
	 * @return true if the dialog can be presented
	 */
	public static boolean OpenGraphActionShareDialog(String facebookNamespace, String actiontype, String objectType, String[] p_actionProperties, String[] p_objectProperties)
	{
		// True only means the handler was posted; the handler repeats the availability check
		// before building anything.
		boolean res = false;
		
		// Post the share action to the main thread
		if (FacebookDialog.canPresentShareDialog(Utils.GetGameActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
		{
			Handler myHandler = new OpenGraphActionShareDialogHandler(Utils.GetGameActivity().getMainLooper(), facebookNamespace, actiontype, objectType, p_actionProperties, p_objectProperties);
			myHandler.sendMessage(myHandler.obtainMessage());
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Takes the user to the friend's wall.
	 * 
	 * @param p_wallUrl Url of the friend's wall
	 */
	public static void OpenWall(String p_wallUrl)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> OpenWall("+p_wallUrl+")");
		
		try
		{
			// getPackageInfo throws when the Facebook app package is not installed, which sends
			// control to the catch and its plain URL.
			Utils.GetAppContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			
			// The wall URL is inserted as the href parameter without encoding.
			Uri uri = Uri.parse("fb://facewebmodal/f?href="+p_wallUrl);
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (Exception e)
		{
			// Also reached if starting the fb: intent fails, since every exception is caught; the
			// URL then opens with whatever handles it.
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_wallUrl)));
		}
	}
	
	// *************************************************************************
	// ************************************************************ METHODS - REQUESTS
	// *************************************************************************

	public static void StatusGetRequests(final Utils.msdk_Service p_service)
	{
	}

	public static void ResultGetRequests(final Utils.msdk_Service p_service)
	{
	}

	public static void ReleaseGetRequests(final Utils.msdk_Service p_service)
	{
	}

	public static void CallGetRequests(final Utils.msdk_Service p_service)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> CallGetRequests(p_service)");
		// A plain Handler with a posted Runnable does the same main-thread hop as the handler
		// subclasses above.
		Handler hdl = new Handler(Utils.GetGameActivity().getMainLooper());
		hdl.post(new Runnable()
		{
			public void run()
			{
				Bundle params = new Bundle();
				// A fixed message text and no recipients, so the user chooses whom to send to.
				params.putString("message", "/me/apprequests");

				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(Utils.GetGameActivity(), FacebookBindings.s_session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
					public void onComplete(Bundle values, FacebookException error)
					{
						// Same result mapping as CallSendRequest, but a success passes no
						// recipient list.
						if(error != null)
						{
							if(error instanceof FacebookOperationCanceledException)
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request cancelled");
								FacebookBindings.FacebookInviteCallback(1, null, null);
							}
							else
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Network Error");
								FacebookBindings.FacebookInviteCallback(2, null, null);
							}
						}
						else
						{
							final String requestId = values.getString("request");
							if(requestId != null)
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request sent");
								FacebookBindings.FacebookInviteCallback(0, requestId, null);
							}
							else
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request cancelled 1");
								FacebookBindings.FacebookInviteCallback(1, null, null);
							}
						}
					}
				}).build();
				requestsDialog.show();
			}
		});
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<- CallGetRequests(p_service)");
	}

	/**
	 * Displays the request dialog.
	 */
	public static void OpenFacebookShareDialog(String p_message, String p_title, String[] p_extraDatas)
	{
		// Posts the same request-dialog handler as OpenFacebookRequestDialog, so the behaviour is
		// identical to that method.
		Handler myHandler = new OpenFacebookRequestDialogHandler(Utils.GetGameActivity().getMainLooper(), p_message, p_title, p_extraDatas);
		myHandler.sendMessage(myHandler.obtainMessage());
	}

	public static void CallSendRequest(final Invitation.msdk_InvitationRequest request)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> CallSendRequest(request)");
		Handler hdl = new Handler(Utils.GetGameActivity().getMainLooper());
		hdl.post(new Runnable()
		{
			public void run()
			{
				Bundle params = new Bundle();
				// The request's message is the only other parameter; there is no title or extra
				// data here.
				params.putString("message", request.message);

				// With no recipients array, the dialog opens without a "to" parameter and lets the
				// user pick friends.
				if(request.recipients != null)
				{
					String rec = "";
					for(int i = 0; i < request.recipients.length; i++)
					{
						if(request.recipients[i] != null)
						{
							// Null recipients are skipped, e.g. {a, null, b, null} gives "a,b".
							if(rec.equals("") == false)
								rec += ",";
							// Builds a comma-separated list of user ids, e.g. recipients a, null,
							// b give "a,b".
							rec += request.recipients[i].userId;
						}
					}
					Utils.Log(Utils.MSDK_LOG_VERBOSE, "CallSendRequest to: " + rec);
					// When every recipient is null, "to" is left out, just as for a null array.
					if(rec.equals("") == false)
						params.putString("to", rec);
				}

				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(Utils.GetGameActivity(), FacebookBindings.s_session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
					public void onComplete(Bundle values, FacebookException error)
					{
						if(error != null)
						{
							if(error instanceof FacebookOperationCanceledException)
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request cancelled");
								FacebookBindings.FacebookInviteCallback(1, null, null);
							}
							else
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Network Error");
								FacebookBindings.FacebookInviteCallback(2, null, null);
							}
						}
						else
						{
							final String requestId = values.getString("request");
							if(requestId != null)
							{
								// Collects the values of the returned to[n] keys, which are the
								// recipients the dialog reports.
								Vector<String> recipients = new Vector<String>();
								for(String key : values.keySet())
								{
									if(key.startsWith("to["))
									{
										recipients.add(values.getString(key));
									}
								}
								
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request sent");
								// Success passes both the request id and the collected recipients.
								FacebookBindings.FacebookInviteCallback(0, requestId, recipients);
							}
							else
							{
								Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request cancelled 1");
								FacebookBindings.FacebookInviteCallback(1, null, null);
							}
						}
					}
				}).build();
				requestsDialog.show();
			}
		});
		// Logged before the dialog is shown, since the Runnable only runs later on the main
		// thread.
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<- CallSendRequest");
	}
}
