/*
 * Reads urgentNews.json from this package's folder on external storage, takes the first object of
 * its JSON array and shows the two images it names. Those images sit in the same folder.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

//Shows the urgent news that DownloadManager saved for the package named by the "packageName" extra.
public class UrgentNewsActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "UrgentNewsActivity";
	private String mStrDirPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urgentnews);
		
		mStrDirPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getIntent().getStringExtra("packageName");
		BufferedReader br = null;
		try
		{
			StringBuilder text = new StringBuilder();
			String line;
			br = new BufferedReader(new FileReader(new File(mStrDirPath, "urgentNews.json")));
			while ((line = br.readLine()) != null)
			{
				text.append(line);
			}
			JSONObject jobj = new JSONArray(text.toString()).getJSONObject(0);
			showImage(R.id.imageUrlDlg, jobj.getString("imageUrlDlg"));
			showImage(R.id.imageUrl, jobj.getString("imageUrl"));
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file, bad JSON or an absent key, is only logged, so
			// the screen still opens with whatever images were already set.
			Log.e(TAG, "Error while reading urgent news " + e.getMessage());
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception e)
			{
			}
		}
		// Wired after the try block, so the close button works even when reading failed.
		findViewById(R.id.btnClose).setOnClickListener(this);
	}
	
	//The image was saved under the text after the last '/' of its URL.
	private void showImage(int viewId, String strImageUrl)
	{
		// A URL ending in "/b.png" maps to "b.png" in the folder. With no '/', lastIndexOf gives
		// -1, so the whole string is used as the file name.
		String strFile = mStrDirPath + "/" + strImageUrl.substring(strImageUrl.lastIndexOf('/') + 1);
		((ImageView)findViewById(viewId)).setImageBitmap(BitmapFactory.decodeFile(strFile));
	}
	
	@Override
	public void onClick(View v)
	{
		finish();
	}
}
