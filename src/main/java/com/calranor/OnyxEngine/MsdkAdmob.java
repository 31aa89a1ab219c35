/*
 * Drives one static interstitial ad from the Google Mobile Ads library on behalf of native code.
 * initAdmob must run first: it creates the ad on OnyxActivity's activity, sets its unit id and
 * installs a listener. loadInterstitial and showInterstitial both use that ad. The listener
 * reports load success and failure to the native onInterstitial on the UI thread, as codes 5 and
 * 3. showInterstitial shows the ad only once it has loaded and otherwise just logs.
 */
package com.calranor.OnyxEngine;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.logging.Logger;

public class MsdkAdmob {
	
	private static final String unitId = "ADMOB_AD_UNIT_ID";

	private static final String unitName = "MKE GPlay \ufffd Interstitial";
	
    /**
     * Event codes passed to the native onInterstitial; the native side must use the same numbers.
     */
    private static final int LEAVE_APPLICATION = 1 ;
    private static final int DISMISS_INTERSTITIAL = 2;
    private static final int INTERSTITIAL_FAILED = 3;       // An ad network fails to load an ad
    private static final int INTERSTITIAL_INTERACTION = 4 ;
    private static final int INTERSTITIAL_LOADED = 5 ;       // Ad received an ad.
    private static final int SHOW_INTERSTITIAL_SCREEN = 6 ;
    
    private static native void onInterstitial(int eventCode);
    
    /**
     * Null until initAdmob runs, and both loadInterstitial and showInterstitial dereference it.
     */
    private static InterstitialAd interstitialAd;	

    private static Logger log = Logger.getLogger("Admob");
    
    public static void initAdmob(){
    	log.info("initAdmob");
    	interstitialAd = new InterstitialAd(OnyxActivity.getActivity());
    	interstitialAd.setAdUnitId(unitId);
    	
    	 interstitialAd.setAdListener(new AdListener() {
    		 @Override
    		            public void onAdLoaded() {
    		        log.info("Admob onAdLoaded");
    		            	// The callback is moved onto the UI thread before native code is
    		            	// called, so both load events reach native code on that one thread.
    		            	OnyxActivity.getActivity().runOnUiThread(new Runnable() {
    		            	    public void run() {
    		            	    	onInterstitial(INTERSTITIAL_LOADED);
    		            	    }
    		            	});
    		            }

    		            @Override
    		            public void onAdFailedToLoad(int errCode) {
    		                // Handle the error
    		            	
    		        	log.info(String.format("Admob onAdFailedToLoad (%s)", getErrorReason(errCode)));
    		    		
    		            	OnyxActivity.getActivity().runOnUiThread(new Runnable() {
    		            	    public void run() {
    		            	    	onInterstitial(INTERSTITIAL_FAILED);
    		            	    }
    		            	});
    		            }
    		        });
    }

    public static void loadInterstitial(){
    	log.info("Admob loadInterstitial");
    	

        // Prepare an Interstitial Ad Request.
        AdRequest adRequest = new AdRequest.Builder()
        		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("DD35A99CC00AA3228F4DC5A4652C5B96")
                .build();
        // Request for Ads
        interstitialAd.loadAd(adRequest);
    }

    public static void showInterstitial(){
    	log.info("Admob showInterstitial");
    	
        // Show Ad when it's loaded
        if (interstitialAd.isLoaded()) {
        	interstitialAd.show();
        }
        else {
        	log.info("Admob Interstitial ad was not ready to be shown.");
        }
  }
    
    private static String getErrorReason(int errorCode) {
        // Error codes outside the four cases below give an empty reason in the log.
        String errorReason = "";
        switch(errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            errorReason = "Internal error";
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            errorReason = "Invalid request";
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            errorReason = "Network Error";
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            errorReason = "No fill";
            break;
        }
        
        return errorReason;
      }
}
