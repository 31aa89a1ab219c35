/*
 * Shows a cross-promotion badge in a popup over the current activity, picked at random from a
 * downloaded JSON list of ads. createInstance builds the one shared instance, and startComponent
 * then runs fetchNewsFromServer on a repeating timer. Each fetch starts a DownloadManager thread,
 * and its downloadingCompleted callback saves the delivered ad IDs in shared preferences for the
 * next request. Once that thread has ended, showInfoBadge reads infoBadge.json from the app's
 * external data folder. parseAndProcessJson picks an ad, scales its image and places it by
 * mAlignment. Transparent buttons over the image either open a link or hide the badge through the
 * animator.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoBadge extends NewsManagerBase implements View.OnClickListener, AnimationSource{
	private static final String 	TAG						 = "InfoBadge";
	private static final String		PREFS_NAME	  			 = "InfoBadgePrefFile";
	private static final String		PREFS_ID_IS_SUCCESS 	 = "InfoBadge_isSuccess";  
	private static final String		PREFS_ID_ADS_ID 		 = "InfoBadge_adsID";
	/**
	 * Picks the placement in parseAndProcessJson: 0 centre, 1 top, 2 left, 3 bottom, 4 right.
	 * SlideInAnimator reads it through getAlignment to choose the slide direction.
	 */
	private int     mAlignment;
	/**
	 * Used as layout margins for the image and passed to the animator; it has to be set before a
	 * badge is shown, because its x and y are read there.
	 */
	private Point mMargin;
	/**
	 * Offsets passed to PopupWindow.showAtLocation together with mGravity; like mMargin, it must
	 * be set before a badge is shown.
	 */
	Point mPosition;
	/**
	 * Used directly as the timer period. Zero turns fetching off, and then no download thread
	 * exists, so showInfoBadge never shows anything.
	 */
	private long						mUpdateInterval;
	CustomAnimator                      mAnimator;

	/**
	 * Latest download thread. While it is alive, a new fetch is skipped and showInfoBadge returns
	 * early, so showing waits until the latest download has ended.
	 */
	DownloadManager			mDmThread;
	
	/**
	 * Gravity for both the image and the popup. It keeps its previous value when mAlignment is
	 * outside 0 to 4.
	 */
	int   mGravity;
	
	//Each activity will call getInstance to get the instance if already created.
	private static InfoBadge				mObjInfoBadge = null;
	private    String					mURL;			
	/**
	 * Folder on external storage, built from the package name, where the badge JSON and the ad
	 * images are looked up.
	 */
	String						mStrDirPath;
	String						mStrFileName;
	/**
	 * Stops a second popup from stacking on the first; only removeInfoBadge clears it.
	 */
	private boolean                     mIsInfoBadgeShown;
	
	/**
	 * Size of the scaled bitmap, used as the popup size and as the animation offsets.
	 */
	int          mInfoBadgeImgWidth;
	int          mInfoBadgeImgHeight;
	
	/**
	 * Activity from the last showInfoBadge call. hideInfoBadge posts to its UI thread, so a badge
	 * must have been requested before hiding.
	 */
	Activity 	                        mCurrentActivity;	
	PopupWindow                         mPopUp;
	/**
	 * Root view of the popup. Its first child is the ad image and any later children are the tap
	 * buttons.
	 */
	FrameLayout                         frameLayout;	
    
	public void setURL(String URL)
	{
		this.mURL = URL;
	}
	
	public void setAlignment(int alignment)
	{
		this.mAlignment = alignment;
	}
	
	public void setMargin(Point margin)
	{
		this.mMargin = margin;
	}
	
	public void setPosition(Point position)
	{
		this.mPosition = position;
	}
	
	public void setMinimumUpdateIntervalSeconds(long updateInterval) 
	{
		this.mUpdateInterval	= updateInterval;				//The value must be in milliseconds.
	}
	
	public CustomAnimator getAnimator()
	{
		return mAnimator;
	}
	
	public void setAnimator(CustomAnimator animator)
	{
		this.mAnimator = animator;
	}
	
/////////////////////////////////////////////////////////////////////////////////////	
	
	private InfoBadge(Context context, String packageName_)
	{
		// Private so that instances come only from createInstance. The file name is fixed to
		// infoBadge.json inside the package's external data folder.
		super(context, packageName_);
		mStrDirPath			= Environment.getExternalStorageDirectory().toString() + "/Android/data/"+packageName_;
		mStrFileName   	    = "infoBadge.json";
		mAlignment          = 0; //Initialize mAlignment
		mIsInfoBadgeShown   = false;
		mInfoBadgeImgWidth  = 0;
		mInfoBadgeImgHeight = 0; 
		mGravity            = Gravity.CENTER;
	}
	
	/**
	 * Replaces the shared instance with a new one; code still holding the old reference keeps
	 * using the old object.
	 */
	public static void createInstance(Context context, String packageName_)
	{		
		if(mObjInfoBadge != null)
			mObjInfoBadge = null;
		
		mObjInfoBadge =  new InfoBadge(context, packageName_);
	}
	
	void fetchNewsFromServer()
	{
		// Skips this round while the previous download thread is still running.
		if((mDmThread != null) && (mDmThread.isAlive()))
		{
			return;
		}
		else
		{
			Log.d(TAG, "fetchNewsFromServer started");
			String strCurSavedAdsIDs = "-1";				
			//No save ids so get it from the shared preferences.
					
			//Get with shared preferences with is succede and adsID.
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Comma-separated IDs saved by downloadingCompleted, or -1 when nothing has been saved
			// yet; they go to the new thread with the URL, package name and file name.
			strCurSavedAdsIDs = settings.getString(PREFS_ID_ADS_ID, "-1");				
	
			//Create Thread and pass mURL, packageName, mStrFileName and strCurSavedAdsIDs as arguments to the constructor.
			mDmThread= new DownloadManager(mURL, packageName, mStrFileName, this, strCurSavedAdsIDs); 
			mDmThread.setInfoBadgeDownloader(true);
			mDmThread.start();
		}
	}
	/**
	 * Logs an error and returns null when createInstance has not run yet.
	 */
	public static InfoBadge getInstance()
	{
		if(mObjInfoBadge == null)
		{
			Log.e(TAG, "Info Badge Instance is not created. : ");
		}
		return mObjInfoBadge; 
	}
	
	/**
	 * Does nothing unless the memory check passes and an instance exists. The context must be an
	 * Activity because of the cast. The timer fires once at once and then every mUpdateInterval
	 * milliseconds. fetchNewsFromServer runs on the timer's own thread, not the UI thread.
	 */
	public void startComponent()
	{
		if (isMemoryCriteriaSatisfied(context) && mObjInfoBadge != null)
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
	
	/**
	 * Returns early if a badge is already showing, if no fetch has started yet, or while the
	 * download thread is alive. Otherwise it builds a new FrameLayout on the activity's UI thread
	 * and passes the whole text of infoBadge.json to parseAndProcessJson. A missing file or a read
	 * error means no badge.
	 */
	public void showInfoBadge(Activity oActivity)
	{
		if(mIsInfoBadgeShown)
		{
			return;
		}
		
		if((mDmThread == null) || (mDmThread.isAlive()))
		{
			return;
		}
		
		mCurrentActivity = oActivity;
		mCurrentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				frameLayout=new FrameLayout(mCurrentActivity);
				
				File file = new File(mStrDirPath,mStrFileName);	
				StringBuilder text = new StringBuilder(); 
				BufferedReader br=null;
				String strJson;
				try 
				{
					if (file.exists())
					{
						br = new BufferedReader(new FileReader(file));
						String line;					
						// Lines are joined without newlines; the JSON parser does not need them
						// between tokens.
						while ((line = br.readLine()) != null) 
						{
							text.append(line);
						}
						strJson = new String(text);
						parseAndProcessJson(strJson);		
					}
				} 
				catch (IOException e) 
				{
				}
				finally
				{
					try { if (br != null) br.close(); } catch (IOException e) { }
				}
			}
		});
	}
	
	/**
	 * Expects a JSON array of ad objects. Each object holds an integer probability and an adImage
	 * path, plus the button keys read by addButtonsOnFrameLayout. A missing probability or adImage
	 * raises JSONException, which is printed and leaves nothing shown.
	 */
	void parseAndProcessJson(String strJson)
	{
		try
		{						
			JSONArray jsonReply = new JSONArray(strJson);
			int i;
						
			int probability = 0;
			// Probabilities are relative weights, not percentages. An empty array or weights that
			// add up to 0 leave the total at 0, and the method returns without showing anything.
			int totalProbability = 0;			
			JSONObject jobj = null;
			
			//Calculate total probabilty of all ads
			for(i= 0; i < jsonReply.length(); i++)
			{
				jobj		= jsonReply.getJSONObject(i);
				probability	= jobj.getInt("probability");
				totalProbability += probability;
			}			
		    
			//Nothing to choose from.
			if (totalProbability == 0)
				return;

			//Calculates the random value.				
			int random;
			Random rand = new Random();
			random		= Math.abs(rand.nextInt()) % totalProbability;
			
			//Iterate thru ads and compare probability against random value and chooses proper ad.
			totalProbability = 0;	
			// Walks the running sum until it exceeds random, so each ad wins in proportion to its
			// weight. Example: weights 10, 30 and 60 add up to 100; random 45 passes the sums 10
			// and 40 and stops at 100, choosing the third ad.
			for(i= 0; i < jsonReply.length(); i++)
			{
				jobj		= jsonReply.getJSONObject(i);
				probability	= jobj.getInt("probability");
				totalProbability += probability;
				
				if(random < totalProbability)
				break;
			}			
			
			// Only the part after the last slash is kept, and the image is looked up under that
			// name in mStrDirPath. For example, img/badge.png becomes mStrDirPath plus /badge.png.
			String strAdImageUrl = jobj.getString("adImage");
			int index = strAdImageUrl.lastIndexOf('/');
			String strImageUrl = strAdImageUrl.substring(index+1);
			strImageUrl = this.mStrDirPath + "/" + strImageUrl;

			Bitmap bitmap;
			ImageView imgView = new ImageView(context);           
			bitmap = LoadImage(strImageUrl);
			// A missing or undecodable image stops here, before any popup exists.
			if (bitmap == null)
				return;
			
			//Code to modify the bitmap
			Display display = mCurrentActivity.getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();
			
			float imageWidth = bitmap.getWidth();
			float imageHeight = bitmap.getHeight();
			float scalefactor;
			// Keeps the aspect ratio. On a portrait screen the width fills four fifths of the
			// display; on a landscape or square screen the height does. Example: a 1080 by 1920
			// display is portrait, so the width is 1080 - 216 = 864, a 432 by 200 image gets
			// factor 2.0 and becomes 864 by 400.
			if(displayWidth < displayHeight)
			{
				//PORTRAIT
				float scaleWidth = displayWidth - (displayWidth/5);
				scalefactor = scaleWidth/imageWidth;
			}
			else
			{
				float scaleHeight = displayHeight - (displayHeight/5);
				scalefactor = scaleHeight/imageHeight;
			}
			
			int scaleWidth = (int) (imageWidth * scalefactor);
            int scaleHeight = (int) (imageHeight * scalefactor);            
            try
            {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);            
            } 
            catch(Exception ex) 
            {
            	Log.d(TAG, "Bitmap not created " + ex.getMessage());
            	bitmap = null;
            	return;
            }
            
            mInfoBadgeImgWidth  = bitmap.getWidth();
            mInfoBadgeImgHeight = bitmap.getHeight();
            
            imgView.setImageBitmap(bitmap);

			// This left and top placement is kept only when mAlignment is outside 0 to 4.
			LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
			// Each case sets the gravity used inside the frame and for the popup. The
			// right-aligned case uses mMargin.x as the right margin and the others use it as the
			// left margin. Only the top-aligned case uses mMargin.y as a top margin; the others
			// use it as a bottom margin.
			switch (mAlignment) {
			case 0:
				mGravity = Gravity.CENTER;
			    params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, mGravity);
			    params.leftMargin=mMargin.x;
			    params.bottomMargin=mMargin.y;
				break;
			case 1:
				mGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, mGravity);
				params.leftMargin = mMargin.x;
				params.topMargin = mMargin.y;
				break;
			case 2:
				mGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, mGravity);
				params.leftMargin = mMargin.x;
				params.bottomMargin = mMargin.y;
				break;
			case 3:
				mGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, mGravity);
				params.leftMargin = mMargin.x;
				params.bottomMargin = mMargin.y;
				break;
			case 4:
				mGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, mGravity);
				params.rightMargin = mMargin.x;
				params.bottomMargin = mMargin.y;
				break;
			}
			frameLayout.setLayoutParams(params);
			if( dataTrackingListener != null)
    		{
    			dataTrackingListener.onLogEvent("CrossPromotion : InfoBadge shown");
    		}
        	
	        // The animation is attached to the image before the image is added to the frame and
	        // the popup appears.
	        if (mAnimator != null) 
	        { 
	            mAnimator.startAnimationForSource(this, imgView, mMargin,mInfoBadgeImgWidth, mInfoBadgeImgHeight); 
	        }
			
			// The popup is sized to the scaled image, has no background, and is placed with the
			// same gravity, offset by mPosition.
			mPopUp = new PopupWindow(mCurrentActivity);
			mPopUp.setWidth (mInfoBadgeImgWidth);
			mPopUp.setHeight (mInfoBadgeImgHeight);	
			mPopUp.setWindowLayoutMode (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mPopUp.setBackgroundDrawable (null);
			frameLayout.addView(imgView, params);
			mPopUp.setContentView (frameLayout);
			mPopUp.showAtLocation(frameLayout, mGravity, mPosition.x, mPosition.y);
	        mPopUp.update();		
			// Buttons are added after the popup is on screen. They lie above the image because
			// they are later children of the frame.
			mIsInfoBadgeShown = true;
	        
			//Add Buttons to Framelayout
			addButtonsOnFrameLayout(frameLayout,jobj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the count from the buttons key. For each n from 1 up to that count it reads xn, yn,
	 * widthn and heightn, plus an optional urln; buttons 2 needs x1 to height1 and x2 to height2.
	 * Each transparent button is placed from the frame's top-left corner at x, y, and its tag
	 * holds the URL, or nothing for a close button. Any exception stops adding the rest but keeps
	 * the buttons already added.
	 */
	private void addButtonsOnFrameLayout(FrameLayout frameLayout,JSONObject jobj)
	{				
		if(jobj != null)
		{
			try
			{	
				//Add transparent buttons to the framelayout.	
				int iButtons = jobj.getInt("buttons");				
				for(int i = 1; i<= iButtons; i++)
				{	
					int x = jobj.getInt("x"+i);
					int y = jobj.getInt("y"+i);
					
					int width = jobj.getInt("width"+i);
					int height = jobj.getInt("height"+i);
					
					Button btn = new Button(context);
					btn.setBackgroundColor(Color.TRANSPARENT);			
					
					if (jobj.has("url"+i)){ 
						String url = jobj.getString("url"+i);
						btn.setTag(url);
					} 
											
					btn.setWidth(width);
					btn.setHeight(height);
					
					FrameLayout.LayoutParams  lp= new  FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					lp.leftMargin = x;
					lp.topMargin = y;
					frameLayout.addView(btn,lp);
					btn.setOnClickListener(this);
				}
			}
			catch (Exception e)
			{
				System.out.println("Exception while adding InfoBadge Buttons: " + e.toString());
			}
		}
	}
	
	/**
	 * A button with no tag logs a close event and hides the badge. A button with a URL tag logs
	 * the URL, opens it in a browsable ACTION_VIEW activity, and leaves the badge on screen.
	 */
	@Override
	public void onClick(View v) 
	{
		Object obj = v.getTag();
		if (obj == null)
		{
			if ( dataTrackingListener!=null )
	    	{
	    		dataTrackingListener.onLogEvent("CrossPromotion : InfoBadge Closed");
	    	}
			hideInfoBadge();
		}
		else
		{
			String strURL = (String)obj;
			if ( dataTrackingListener!=null )
	    	{
	    		HashMap<String, String> kvp = new HashMap<String, String>();
	    		kvp.put("URL", strURL);
	    		dataTrackingListener.onLogEvent("CrossPromotion : InfoBadge continued to URL", kvp);
	    	}
	    	
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(strURL));
	    	browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			context.startActivity(browserIntent);
		}
	}

	/**
	 * Returns null when the file cannot be decoded or when decoding throws.
	 */
	private Bitmap LoadImage(String strFile)
	{
		Bitmap bitmap = null;
		try 
		{					
			bitmap =BitmapFactory.decodeFile(strFile);						
		} 
		catch (Exception e) 
		{
		}
		return bitmap;		
	}
	
	
	//Slide out the badge if an animator is set, then remove it.
	public void hideInfoBadge()
	{
		// Needs mCurrentActivity from showInfoBadge. If the frame is null or empty nothing
		// happens, and mIsInfoBadgeShown keeps its value.
		mCurrentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {	
				if(frameLayout != null && frameLayout.getChildCount() > 0)
				{
					// Child 0 is the image, because parseAndProcessJson adds it before any button.
					ImageView imgView = (ImageView)frameLayout.getChildAt(0);
					
				    if (mAnimator != null)
				    {
	    	            mAnimator.startReverseAnimationForSource(InfoBadge.this, imgView, mMargin, mInfoBadgeImgWidth, mInfoBadgeImgHeight);
	    	            
	    	            //Remove with delay.
	    	            Handler handler = new Handler();
	    	            // Removal waits for the animator's duration so the slide-out ends before
	    	            // the popup is dismissed.
	    	            handler.postDelayed(new Runnable(){
					    @Override
					    public void run(){
					    		removeInfoBadge();
					    }
				    	}, mAnimator.getDuration());
				    }
	    	        else
	    	        {
	    	        	removeInfoBadge();
	    	        }
				 }	
			}
		});
	}

	//Remove the badge from popup window and dismiss.
	private void removeInfoBadge()
	{
		// Clearing mIsInfoBadgeShown lets the next showInfoBadge call show a badge again.
		frameLayout.removeAllViewsInLayout();
		mPopUp.dismiss();
		mIsInfoBadgeShown = false;
	}
	
	/**
	 * Joins the delivered IDs with commas, so 3, 7 and 12 become 3,7,12, and saves them with the
	 * success flag on every call. fetchNewsFromServer sends this string with the next request.
	 */
	@Override
	void downloadingCompleted(boolean isSuccess,Vector<Integer> vec_adsID) 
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
		SharedPreferences.Editor editor = settings.edit();
		{
			editor.putBoolean(PREFS_ID_IS_SUCCESS, isSuccess);
			editor.putString(PREFS_ID_ADS_ID, strAds);
		}
		editor.commit();		
	}	
	
	/**
	 * Read by the animator to choose the slide direction.
	 */
	@Override
	public int getAlignment()
	{
		return mAlignment;
	}
	
	/**
	 * Left empty; the delayed call in hideInfoBadge removes the badge instead.
	 */
	@Override
	public void animationDidFinishReversed(boolean reversed)
	{
		
	}
}
