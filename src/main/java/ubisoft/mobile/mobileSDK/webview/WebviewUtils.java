/*
 * A WebViewClient that reports page navigation to native code and holds JavaScript until a page
 * has finished loading. Each native callback receives the handle given to the constructor. Scripts
 * passed in before the first non-fragment page finish are queued, then injected in order when that
 * finish arrives.
 */
package ubisoft.mobile.mobileSDK.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;

import ubisoft.mobile.mobileSDK.Utils;

public class WebviewUtils
{
	public static class MsdkWebViewClient extends WebViewClient
	{
		public native void CallbackUrlLoading(long instance, String url);
		public native void CallbackUrlLoaded(long instance, String url);
		
		public MsdkWebViewClient(long p_instance)
		{
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "->MsdkWebViewClient("+p_instance+")" );
			loaded = false;
			webview = null;
			m_instance = p_instance;
			m_scriptsToExecute = new LinkedList<String>();
		}
		
		/**
		 * Before loading completes, the script is queued with the javascript: prefix for
		 * onPageFinished to run; afterwards it runs at once through the stored view.
		 */
		public void ExecuteScript(String p_script)
		{
			if( !loaded )
				m_scriptsToExecute.add("javascript: "+p_script);
			else
			{
				Utils.Log( Utils.MSDK_LOG_VERBOSE, "-> inject: "+p_script );
				webview.loadUrl("javascript: "+p_script);
			}
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String p_url)
		{
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "->shouldOverrideUrlLoading(view, "+p_url+")" );
			CallbackUrlLoading( m_instance, p_url );
			// Returning false lets the WebView load the URL itself, so native code only observes.
			return false;
		}
		
		public void onPageFinished(WebView p_view, String p_url)
		{
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "->onPageFinished(view, "+p_url+")" );
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "URL : "+p_view.getUrl());
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "Original URL : "+p_view.getOriginalUrl());
			
			String url = p_view.getUrl();
			String original_url = p_view.getOriginalUrl();
			
			// A fragment-only change on the original page is reported as a URL load with just the fragment
			if(url != null && original_url != null && url.startsWith(original_url) && url.length() > original_url.length() && url.charAt(original_url.length()) == '#')
			{
				Utils.Log( Utils.MSDK_LOG_DBG, "MSDK fix for fragment");
				CallbackUrlLoading( m_instance, p_url.substring(original_url.length() ));	
			}
			else
			{
				CallbackUrlLoaded( m_instance, p_url );
				// Storing the view and setting the flag make ExecuteScript inject directly from
				// now on; nothing resets the flag.
				webview = p_view;
				loaded = true;
				
				for (String script : m_scriptsToExecute)
				{
					Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> inject: " + script);
					p_view.loadUrl(script);
				}
			
				// Clearing the queue keeps these scripts from running again on a later page
				// finish.
				m_scriptsToExecute.clear();
			}
		}
		
		public void onLoadResource (WebView p_view, String p_url)
		{
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "->onLoadResource(p_view, "+p_url+")" );
		}
		
		public void onPageStarted (WebView p_view, String p_url, Bitmap p_favicon)
		{
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "->onPageStarted(p_view, "+p_url+", p_favicon)" );
		}
		
		public WebResourceResponse shouldInterceptRequest (WebView p_view, String p_url)
		{
			Utils.Log( Utils.MSDK_LOG_VERBOSE, "->shouldInterceptRequest(p_view, "+p_url+")" );
			// Returning null lets the WebView fetch the resource normally.
			return null;
		}
			
		/**
		 * Native handle passed back on every callback.
		 */
		private long m_instance;
		private LinkedList<String> m_scriptsToExecute;
		
		private boolean loaded;
		private WebView webview;
	}
}
