/*
 * Runs as a background thread that fetches a JSON feed and collects ad ids and image URLs from it.
 * When the first collected id differs from the saved one, it writes the feed to external storage
 * and downloads each image next to it. run calls downloadData, then reports the result flag and
 * collected ids to the NewsManagerBase. The two flags pick the parser: urgent news reads the first
 * object and info badge reads every object. With neither flag set, nothing is parsed and the feed
 * is saved every time.
 */
package com.calranor.crosspromotion;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadManager extends Thread {

	private final static String TAG = "DownloadManager";
	private final static int CONNECTION_TIMEOUT = 20*1000;
	String mDownloadUrl, mPackageName,mStrOutputFile;
	boolean mIsUrgentNewsDownloader;
	boolean mIsInfoBadgeDownloader;
	Vector<Integer> mVecAdsID;
	Vector<String>  mVecStrImgs;
	NewsManagerBase mNewsmanager;
	/**
	 * First id from the saved list, or -1 when there is none.
	 */
	int mCurSavedAdId;
	String mStrCurSavedAdsIDs;
	public boolean isUrgentNewsDownloader() {
		return mIsUrgentNewsDownloader;
	}

	public void setUrgentNewsDownloader(boolean isUrgentNewsDownloader) {
		mIsUrgentNewsDownloader = isUrgentNewsDownloader;
	}

    public boolean isInfoBadgeDownloader()
    {
        return mIsInfoBadgeDownloader;
    }

    public void setInfoBadgeDownloader(boolean isInfoBadgeDownloader)
    {
        mIsInfoBadgeDownloader = isInfoBadgeDownloader;
    }

	/**
	 * Takes the first comma-separated id, so "42,17" gives 42. An empty string or leading comma
	 * gives -1, and null leaves -1. A non-numeric id throws NumberFormatException out of the
	 * constructor.
	 */
	public DownloadManager(String downloadUrl_,String packageName_, String strOutputFile_,NewsManagerBase newsmanager,String strCurSavedAdsIDs_) {
		mDownloadUrl = downloadUrl_;
		mPackageName = packageName_;
		mStrOutputFile= strOutputFile_;
		mNewsmanager=newsmanager;
		mStrCurSavedAdsIDs=strCurSavedAdsIDs_;
		mVecAdsID=new Vector<Integer>();
		mVecStrImgs=new Vector<String>();
		mCurSavedAdId=-1;
		if(mStrCurSavedAdsIDs!=null)
		{
			int iCharPos=mStrCurSavedAdsIDs.indexOf(',');
			String strCurSavedAdID;
			if(iCharPos!=-1)
			{
				strCurSavedAdID=mStrCurSavedAdsIDs.substring(0,iCharPos);
			}
			else
				strCurSavedAdID=mStrCurSavedAdsIDs;
			
			if(strCurSavedAdID.equalsIgnoreCase(""))
				strCurSavedAdID="-1";
			
			mCurSavedAdId=Integer.parseInt(strCurSavedAdID);
		}
	}

	@Override
	public void run() {
		// The callback runs even on failure, with whatever ids were parsed before it.
		boolean isSuccess=downloadData();
		mNewsmanager.downloadingCompleted(isSuccess,mVecAdsID);
		Log.d(TAG, TAG+" Run() isSuccess = "+isSuccess);
	}

	public boolean downloadData() {
		boolean isSuccess = true;
		InputStream input = null;
		OutputStream output = null;

		try {
			String rootFolder = Environment.getExternalStorageDirectory().toString() + "/Android/data/"+mPackageName;
			String fileName = mStrOutputFile;

			File fileDir = new File(rootFolder);
			// The mkdirs result is ignored; an existing directory is fine.
			fileDir.mkdirs();
			Log.d(TAG, TAG+" URL "+mDownloadUrl);
			URL url = new URL(mDownloadUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.connect();
			// download the file
			input = new BufferedInputStream(connection.getInputStream());
			// a single read may return only part of the response
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte chunk [] = new byte[1024];
			int read;
			while ((read = input.read(chunk)) != -1)
				buffer.write(chunk, 0, read);
			input.close();
			byte data [] = buffer.toByteArray();
			int count = data.length;
			
			File outputFile = new File(rootFolder, fileName);
			// Stays true when neither parser flag is set.
			isSuccess=true;
			if(isUrgentNewsDownloader())
				isSuccess=parseUrgentNews(data);
			else
                if(isInfoBadgeDownloader())
                    isSuccess = parseInfoBadge(data);
	
			// The feed file is written before the images, so a failed image still leaves the new
			// feed saved. Images download one at a time, and the first failure stops the rest and
			// returns false.
			if(isNewContentOnServer() && isSuccess)
			{
				output = new FileOutputStream(outputFile);			
				output.write(data, 0, count);
				output.flush();
				output.close();
				int iCount=mVecStrImgs.size();
				for(int i=0;i<iCount;i++)
				{
					String strImageUrl=mVecStrImgs.elementAt(i);
					if(!downloadImage(strImageUrl))
					{
						isSuccess=false;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e);
			isSuccess = false;
			// Hook that does nothing here; a subclass can override it.
			onFailed();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Exception e) {
				Log.e(TAG, "Close Exception:" + e);
				isSuccess = false;
				onFailed();
			}
		}

		return isSuccess;
	}

	/**
	 * Compares only the first parsed id. For example, saved 42 and first parsed 42 means no new
	 * content. With no ids parsed, this returns true.
	 */
	public boolean isNewContentOnServer()
	{
		boolean isNewContent=true;
		if(mVecAdsID.size()>0)
		{
			int iCurAdID =mVecAdsID.elementAt(0);
			if(mCurSavedAdId==iCurAdID) isNewContent=false;
		}
		
		return isNewContent;
	}
	
	/**
	 * Reads only element 0. If parsing fails, jobj stays null, so each later block throws, logs
	 * and adds nothing, and the method returns false. A missing id or image key is only logged and
	 * does not change the result. Empty image URLs are skipped. The dialog image is queued before
	 * the main image.
	 */
	public boolean parseUrgentNews(byte[] data)
	{
	    boolean isSuccess=true;
	    String strJson = new String(data);
	    JSONArray jsonArray = null;
	    JSONObject jobj=null;
	    try {
	    jsonArray = new JSONArray(strJson);
	    jobj = jsonArray.getJSONObject(0);
	    } catch (JSONException e) {
	        Log.d(TAG, TAG+" "+e.getMessage());
	        isSuccess=false;
	    }
	
	    try{
			int id = jobj.getInt("id");
			mVecAdsID.add(id);
	    } catch (Exception e) {
	        Log.d(TAG, TAG+" "+e.getMessage());
	    }
    
	    try{
	    	String imgURLDlg= jobj.getString("imageUrlDlg");
	        if(!imgURLDlg.equals(""))
	        mVecStrImgs.add(jobj.getString("imageUrlDlg"));
	        Log.d(TAG, TAG+" ImageURLDLG"+imgURLDlg);
	    } catch (Exception e) {
	        Log.d(TAG, TAG+" "+e.getMessage());
	    }
    
	    try{
	    	String imgURL= jobj.getString("imageUrl");
	        if(!imgURL.equals(""))
	        mVecStrImgs.add(jobj.getString("imageUrl"));
	        Log.d(TAG, TAG+" ImageURL "+imgURL);
	    } catch (Exception e) {
	        Log.d(TAG, TAG+" "+e.getMessage());
	    }
	    return isSuccess;
	}

    /**
     * Each object needs both id and adImage. The first failure returns false, but entries added
     * before it stay in the vectors. An empty array returns true with nothing added.
     */
    public boolean parseInfoBadge(byte[] data)
    {
        try
        {
            boolean isSuccess = true;
            JSONArray jsonArray = new JSONArray(new String(data));
            int length = jsonArray.length();

            for (int i = 0; i < length; i++)
            {
                JSONObject jobj = jsonArray.getJSONObject(i);

                int id = jobj.getInt("id");
                mVecAdsID.add(id);
                mVecStrImgs.add(jobj.getString("adImage"));
            }

            return isSuccess;
        }
        catch (Exception e)
        {
            System.out.println("" + e.toString());
        }
        return false;
    }

	protected void onSuccess() {

	}

	protected void onFailed() {

	}
	
	/**
	 * Names the local file after the text following the last '/', so "a/b/pic.png" is saved as
	 * pic.png. An existing file with that name is overwritten, and a URL without '/' uses the
	 * whole string as the name.
	 */
	public boolean downloadImage(String strImgDownloadURL)
	{
		int indexOfSlash=strImgDownloadURL.lastIndexOf('/');
		String strImgOutFile=strImgDownloadURL.substring(indexOfSlash+1);
		boolean isSuccess=true;
		InputStream input = null;
		OutputStream output = null;

		try {
			String rootFolder = Environment.getExternalStorageDirectory().toString() + "/Android/data/"+mPackageName;
			String fileName = strImgOutFile;
			File fileDir = new File(rootFolder);
			fileDir.mkdirs();
			URL url = new URL(strImgDownloadURL);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.connect();
			int fileLength = connection.getContentLength();
			// download the file
			input = new BufferedInputStream(connection.getInputStream());

			File outputFile = new File(rootFolder, fileName);
			output = new FileOutputStream(outputFile);
			

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
			  total += count;
			  output.write(data, 0, count);
			}
			
			output.flush();
			output.close();
		} catch (Exception e) {
			Log.d(TAG, "Exception while downloading image :"+strImgDownloadURL+":" + e);
			isSuccess = false;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Exception e) {
				Log.d(TAG, "Close Exception:" + e);
				isSuccess = false;
			}
		}

		return isSuccess;
	}

}
