/*
 * Posts a JSON log string to a server over HTTP with Basic authentication, off the main thread,
 * and hands the resulting status code to native code. initServerSetting fills the static site,
 * user and password fields, which send reads only when the task runs, so they must be set before
 * that. sendLog posts to the main looper, which starts a SendLogTask. Its doInBackground does the
 * POST, and onPostExecute passes the result to the native onResponse. A negative result means no
 * status code was read.
 */
package com.calranor.OnyxEngine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class GiConnection
{
	private class SendLogTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
            	return send(params[0]);
            }
            catch (IOException e) {
                // An IOException from send, such as a malformed site URL or a failure to open the
                // connection, is reported as -1.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
        	// Runs on the main thread after doInBackground returns, so native code also receives
        	// failure codes.
        	onResponse(result);
        }

        private Integer send(String log) throws IOException{
            int response = -1;
        	
            // Joined as user:password and Base64-encoded below with NO_WRAP, since the
            // Authorization header must be a single line.
            String userAndPassword = String.format("%s:%s", GiConnection.user, GiConnection.password);
        	URL url = new URL(GiConnection.site);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The fixed length is the body's UTF-8 byte count, as it is written below.
                conn.setFixedLengthStreamingMode(log.getBytes("UTF-8").length);
                conn.setRequestProperty("Content-Type", "application/json");
                String basicAuth = "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
        
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(log);
                try {
                    writer.flush();
                }
                catch(IOException e) {
                	// The -2 is kept only if a later step throws before GetResponse overwrites it.
                	response = -2;
                }
                writer.close();
                os.close();
               	
                // getOutputStream has already opened the connection, so this call is ignored, and
                // the request completes when the response code is read.
                conn.connect();

                // Get the response from the gi server.
                response = GetResponse(conn);
            }
            catch (Throwable e) {
                // Any failure after the connection is created returns the last recorded code, -1
                // or -2 after a failed flush, while finally still disconnects.
                return new Integer(response);
            }
            finally {
                // Make sure we disconnect.
                conn.disconnect();
            }

            return new Integer(response);
        }
        
        /**
         * Returns the status code, or -1 for a null connection or when both attempts throw; a
         * logged failure gets exactly one retry.
         */
        private int GetResponse(HttpURLConnection conn) {
            
        	int response = -1;
        	
            if (conn != null) {
                try {
                	response = conn.getResponseCode();
                }
                catch (Exception e) {
                	Log.e("onyx", "Exception during getResponseCode.");
                    try {
                    	response = conn.getResponseCode();
                    } catch (Throwable ee) {}
                }
            }
            
            return response;
        }
        
    }	

	/**
	 * Native callback, invoked from onPostExecute on the main thread with the code produced by
	 * send.
	 */
	private static native void onResponse(int responseCode);

    public static String site;
    public static String user;
    public static String password;
    
	public void sendLog(final String log, Context applicationContext) {
		// Start the AsyncTask from the main thread
		Handler mainHandler = new Handler(applicationContext.getMainLooper());

		// AsyncTask is created and executed on the main thread here, which lets sendLog itself be
		// called from any thread.
		mainHandler.post(new Runnable() {
		     @Override
		     public void run() {
				 new SendLogTask().execute(log);
		     }
		});
	}

	
	public static void initServerSetting(String site_, String user_, String password_) {
		site = site_;
		user = user_;
		password = password_;
	}	
}
