/*
 * Loads the page named by the "URL" extra into the layout's WebView and closes the activity when
 * the close button is tapped.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

//Shows the web news page named by the "URL" extra.
public class WebNewsActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webnews);
		
		WebView webView = (WebView)findViewById(R.id.webView1);
		webView.loadUrl(getIntent().getStringExtra("URL"));
		findViewById(R.id.btnClose).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the close button gets this listener, so any click here means close.
		finish();
	}
}
