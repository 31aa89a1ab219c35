/*
 * Bridges an Android NativeActivity to native engine code. Touch events pass through a scale
 * detector and, while no pinch is in progress, a gesture detector whose listener forwards drags,
 * taps, long presses, swipes and pinches to static native callbacks; key events become characters
 * for onKeyPressed. onCreate stores the instance, application context and root view in static
 * fields that the static helpers depend on, so those helpers work only after it has run. Optional
 * modules are located by reflection at startup and each later hook checks that they were found.
 * Notifications are scheduled as AlarmManager broadcasts to OnyxNotificationReceiver, and dialogs
 * and toasts are posted to the UI thread.
 */
package com.calranor.OnyxEngine;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calranor.monkeyking.R;

import java.lang.reflect.Method;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

/**
 * The central activity for Onyx game engine.
 * 
 * The OnyxActivity manages all application resources and gesture inputs for the java side.
 */
public class OnyxActivity extends NativeActivity {

    /**
     * Callback that InputBox invokes with the field's text once the positive button is pressed;
     * the negative button never reaches it.
     */
    interface TextInputListener {
        public void onTextEnter(String txt);
    }

    /**
     * Message codes for the activity's Handler; the code number is compared with Message.what in
     * handleMessage.
     */
    public enum OnyxMessage {
        Terminate(0x2200);

        private int m_value;

        private OnyxMessage(int value) {
            m_value = value;
        }

        int getValue() {
            return m_value;
        }
    }

    /**
     * A single instance serves both detectors created in onCreate, so drag and pinch state live in
     * one object per activity. Drag state is set to Began on every onDown, passed unchanged to the
     * first onScroll and set to Changed after it, so native code sees Began once and then Changed
     * for the rest of the drag; no Ended state is sent for drags.
     */
    class OnyxGestureListener extends GestureDetector.SimpleOnGestureListener implements android.view.ScaleGestureDetector.OnScaleGestureListener {
        /**
         * The current state of the drag gesture.
         */
        private int m_gestureState = GestureState_Cancelled;

        /**
         * The cumulated scale factor for pinch gesture.
         */
        private float m_scaleFactor = 1.0f;

        /**
         * Numeric state codes passed as plain ints to the native drag and pinch callbacks; only
         * Began, Changed and Ended are sent by this listener.
         */
        private static final int GestureState_Possible = 0;
        private static final int GestureState_Began = 1;
        private static final int GestureState_Changed = 2;
        private static final int GestureState_Ended = 3;
        private static final int GestureState_Cancelled = 4;
        private static final int GestureState_Failed = 5;

        private static final float Epsilon = 0.1f;

        /**
         * Direction codes computed in onFling and handed to onSwipeDetected.
         */
        private static final int SwipeGestureDirection_Right = 0;
        private static final int SwipeGestureDirection_Left = 1;
        private static final int SwipeGestureDirection_Up = 2;
        private static final int SwipeGestureDirection_Down = 3;
        
        @Override
        public boolean onDown(MotionEvent event) {
            // Each new touch sequence restarts the drag at Began, so the next onScroll reports the
            // start of a fresh drag.
            m_gestureState = GestureState_Began;
            return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Reports the sequence's first down point and the current point rather than the
            // per-step distances, with the state from before this call: Began on the first scroll
            // after onDown, Changed afterwards.
            onDragDetected(e1.getX(), e1.getY(), e2.getX(), e2.getY(), m_gestureState);
            m_gestureState = GestureState_Changed;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressDetected(e.getX(), e.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            int direction;
            // The larger velocity component picks the axis and a tie goes to the vertical axis.
            // Example: vX=-800, vY=300 gives Left; vX=100, vY=-100 gives Up because the absolute
            // values are equal. Negative y velocity means Up since screen y grows downward.
            if(Math.abs(vX) > Math.abs(vY))
                direction = vX < 0 ? SwipeGestureDirection_Left : SwipeGestureDirection_Right;
            else
                direction = vY < 0 ? SwipeGestureDirection_Up : SwipeGestureDirection_Down;
            // The reported position is where the fling ended (e2), not where it started.
            onSwipeDetected(e2.getX(), e2.getY(), direction);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapDetected(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Uses the confirmed tap, so a single tap is reported only after the detector has
            // ruled out a double tap; a double tap goes to onDoubleTap instead.
            onSingleTapDetected(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies each step's factor into a running total since onScaleBegin. Example:
            // begin at 1.0, steps of 1.1 then 1.2 report 1.1 and then 1.32, each with state
            // Changed.
            m_scaleFactor *= detector.getScaleFactor();
            onPinchDetected(detector.getFocusX(), detector.getFocusY(), m_scaleFactor, GestureState_Changed);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resets the running product instead of multiplying into it, so a value left from an
            // earlier pinch does not carry over.
            m_scaleFactor = detector.getScaleFactor();
            onPinchDetected(detector.getFocusX(), detector.getFocusY(), m_scaleFactor, GestureState_Began);
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Folds in the last step before reporting Ended, so the final value is the total scale
            // for the whole pinch.
            m_scaleFactor *= detector.getScaleFactor();
            onPinchDetected(detector.getFocusX(), detector.getFocusY(), m_scaleFactor, GestureState_Ended);
        }

    }

    /**
     * Both fields point at the same instance, set in onCreate; they are null before that, replaced
     * by each newly created activity, and not cleared in onDestroy.
     */
    static private OnyxActivity localActivity;

    static private OnyxActivity localOnyxActivity;

    static public OnyxActivity getActivity() {
        return localActivity;
    }

    static public OnyxActivity getOnyxActivity() {
        return localOnyxActivity;
    }

    /**
     * Top of the content view's hierarchy, captured in onCreate and handed out typed as Object.
     */
    static private View rootView;

    static public Object getRootView() {
        return rootView;
    }

    /**
     * Application context from onCreate; InputBox builds its EditText with it and
     * ShowErrorMessage's toast uses it.
     */
    static private Context context;
    static public Context getAppContext() {
        return context;
    }

    /**
     * Optional module found by reflection in onCreate; null means absent, which also selects the
     * alternative title, button and message strings in ShowErrorMessage and the Show...Msg
     * helpers.
     */
    private static Class<?> idsClass = null;  // ids
    /**
     * Names of public static methods looked up on idsClass; the first four take an OnyxActivity,
     * the last two take no arguments and their results are cast to String.
     */
    private static final String idsInitMethodName= "init";
    private static final String idsOnResumeMethodName = "onResume";
    private static final String idsOnExitMethodName = "onExit";
    private static final String idsShowActivityMethodName = "showActivityPage";
    private static final String idsGetChannelIdMethodName = "getChannelID";
    private static final String idsGetUserIdMethodName = "getUserId";
    /**
     * Resolved in order in onCreate; a failed lookup leaves that method and every one after it
     * null while idsClass itself stays set, and each caller skips a null method.
     */
    private static Method idsInitMethod = null;
    private static Method idsOnResumeMethod = null;
    private static Method idsOnExitMethod = null;
    private static Method idsShowActivityMethod = null;
    private static Method idsGetChannelIdMethod = null;
    private static Method idsGetUserIdMethod = null;


    /**
     * Set only when the optional class loads; it gates the native stop, activity result and
     * restart callbacks.
     */
    private static Class<?> msdkClass = null; // msdk

    /**
     * Created in onCreate and fed from onTouchEvent; both detectors report to m_gestureListener.
     */
    private GestureDetector m_gestureDetector;
    private OnyxGestureListener m_gestureListener;
    private ScaleGestureDetector m_scaleGestureDetector;


    /**
     * Called when the activity is starting. This is where most initialization should go.
     * 
     * You can call setContentView to declare the UI of your activity. You can also call managedQuery to perform your initial query for the activity.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        byte[] keyBytes = new byte[2];
        keyBytes[0] = 0x05;
        keyBytes[0] = 0x06;
        new SecretKeySpec(keyBytes, "HmacSHA1");
		

        // The same listener instance is passed to both detectors because it implements both
        // listener interfaces.
        m_gestureListener = new OnyxGestureListener();
        m_gestureDetector = new GestureDetector(this, m_gestureListener);
        m_scaleGestureDetector = new ScaleGestureDetector(this, m_gestureListener);

        // The static references set here are what getAppContext, getActivity and getOnyxActivity
        // return.
        context = getApplicationContext();

        localActivity = this;
        localOnyxActivity = this;

        rootView = this.findViewById(android.R.id.content).getRootView();

        //check msdk
        try {
            // A missing class is expected and only logged, leaving msdkClass null.
            msdkClass = Class.forName("com.calranor.OnyxEngine.MsdkCommon");
        }
        catch(Exception e) {
            Log.w("onyx", "OnyxActivity: Can't find class com.calranor.OnyxEngine.MsdkCommon. This is non-msdk version.");
        }
        
        //check ids
        try {
            idsClass = Class.forName("com.calranor.OnyxEngine.IdsCommon");
            if(idsClass != null) {
                // getMethod finds only public methods; a missing one throws NoSuchMethodException,
                // which the catch below handles.
                idsInitMethod = idsClass.getMethod(idsInitMethodName, OnyxActivity.class);
                idsOnResumeMethod = idsClass.getMethod(idsOnResumeMethodName, OnyxActivity.class);
                idsOnExitMethod = idsClass.getMethod(idsOnExitMethodName, OnyxActivity.class);
                idsShowActivityMethod = idsClass.getMethod(idsShowActivityMethodName, OnyxActivity.class);
                idsGetChannelIdMethod = idsClass.getMethod(idsGetChannelIdMethodName);
                idsGetUserIdMethod = idsClass.getMethod(idsGetUserIdMethodName);

                // Invoked with a null receiver, so init must be static; an exception thrown inside
                // it arrives wrapped in InvocationTargetException at the same catch.
                idsInitMethod.invoke(null, getOnyxActivity());
            }
        }
        catch(Exception e) {
            Log.w("onyx", "OnyxActivity: Can't find class com.calranor.OnyxEngine.IdsCommon. This is non-ids version.");
        }
        // Runs whether or not either optional module was found.
        Tracking.create(this);
    }

    /**
     * Dispatch onResume() to fragments.
     * 
     * Also forwards the resume event to the ids module when it is present.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w("Onyx Engine", "! onResume !");
        // Null unless the ids class and this method were resolved in onCreate; exceptions from the
        // call are logged, not rethrown.
        if(idsOnResumeMethod != null) {
            try{
                idsOnResumeMethod.invoke(null, getOnyxActivity());
            }
            catch(Exception e)
            {
                Log.e("onyx", "exception:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Call when the activity is stopped. 
     * 
     * The activity will stop when the user changes application, which can happen for example if the user handle a call or touches the home or the running application button.
     */
    @Override
    protected void onStop() {
        // The native stop callback is made only when msdkClass loaded; the tracking session ends
        // either way, before super.onStop.
        if(msdkClass != null) {
            onActivityStopNative();
        }
        Tracking.endSession(this);
        super.onStop();
    }

    /**
     * Call when the activity went from stopped to started
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Tracking.endSession in onStop, and started after super.onStart.
        Tracking.startSession(this);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     * 
     * This can happen either because the activity is finishing (someone called finish() on it, or because the system is temporarily destroying this instance of the activity to save space. 
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when a touch screen event was not handled by any of the views under it.
     * 
     * This is the method used to detect and differentiate gestures, i.e if the touched moved far enough to be detected as a drag gesture.
     * 
     * @param event
     *            The MotionEvent object containing full information about the event
     * 
     * @return true if the event was handled by the view, false otherwise
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector always sees the event so it can track pinches; the gesture detector
        // is fed only while no pinch is in progress, so a two-finger pinch does not also yield
        // drags or taps. The detectors' results are ignored and super decides the return value.
        m_scaleGestureDetector.onTouchEvent(event);
        if(!m_scaleGestureDetector.isInProgress())
            m_gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Dispatch a key event to the next view in the chain.
     * 
     *  Typed characters are forwarded to the Native side of the application.
     * 
     * @param event
     *            The KeyEvent object containing full information about the event
     *            
     * @return true if the event was handled by the view, false otherwise
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE carries either a key repeated getRepeatCount times or, with
        // KEYCODE_UNKNOWN, a whole string in getCharacters.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if(event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {
                // Example: a repeat count of 3 sends the key's character three times; a count of 0
                // sends nothing.
                for(int i = 0; i < event.getRepeatCount(); ++i) {
                    char keyPressed = (char) event.getUnicodeChar();
                    onKeyPressed(keyPressed);
                }
            }
            else {
                String characters = event.getCharacters();
                for(int i = 0; i < characters.length(); ++i) {
                    // Each char is sent on its own, so a character stored as a surrogate pair is
                    // dropped entirely, both halves being filtered below.
                    char keyPressed = characters.charAt(i);

                    // Skip surrogate halves
                    if(!Character.isLowSurrogate(keyPressed) && !Character.isHighSurrogate(keyPressed)) {
                        onKeyPressed(keyPressed);
                    }
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Shift keys alone produce no character
            if(event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_RIGHT && event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT  ){
                // Every other key, including non-printing ones such as arrows, sends
                // getUnicodeChar's result, which is 0 when the key has no character; ACTION_UP
                // events send nothing.
                char keyPressed = (char) event.getUnicodeChar();
                onKeyPressed(keyPressed);
            }
        }

        // The event still continues through normal dispatch, so forwarding characters never
        // consumes a key.
        return super.dispatchKeyEvent(event);
    }    

    private native static void onCreateOptionsMenuNative();

    /**
     * Construct the options menu.
     * 
     * Decides what to do when the user chooses an option menu item, what menu items to add in the menu, etc.
     * 
     * @param menu
     *            The options menu in which you place your items.
     *            
     * @return true for the menu to be displayed, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Native code is told the menu is being built, but returning false means no options menu
        // is ever shown.
        onCreateOptionsMenuNative();

        return false;
    }



    private native static void onQuitApplication();

    /**
     * Terminate the application from the Native side of the application.
     */
    public void handleTerminateApplication() {
        // Posts to the UI thread through the static activity. When the ids exit hook exists it
        // replaces the confirmation dialog entirely; otherwise a Terminate message goes through
        // handler, which shows the dialog.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( idsOnExitMethod != null) {
                    try{            
                        idsOnExitMethod.invoke(null, getOnyxActivity());
                    }
                    catch(Exception e)
                    {
                        Log.e("onyx", "Ver ids exception:" + Log.getStackTraceString(e));
                    }
                }
                else {
                    try{
                        Message msg = new Message();
                        msg.what = OnyxMessage.Terminate.getValue();
                        handler.sendMessage(msg);
                    }
                    catch(Exception e)
                    {
                        Log.e("onyx", "Ver msdk exception:" + Log.getStackTraceString(e));
                    }
                }
            }
        });
    }

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread constructing
     * the activity, the main thread, and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the Terminate code triggers anything; other codes just reach the base
            // implementation.
            if (msg.what == OnyxMessage.Terminate.getValue())
                handleTerminateApplicationExecution();
            super.handleMessage(msg);
        }
    };


    /**
     * Show a dialog box when the Native side asks for the application to be closed.
     * 
     * Provides the capability to either terminate the application is "Yes" is clicked or to continue its execution if "No" is clicked.
     */
    public void handleTerminateApplicationExecution() {
        Log.w("Onyx Engine", "! handleTerminateApplication !");

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage("Exit Game Now?");
        builder.setTitle("Warning");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Killing the process directly bypasses onTerminateApp, so onQuitApplication and
                // finish do not run on this path.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        // If show() throws, the exception is logged and execution continues with no dialog.
        try {
            builder.show();
        } catch (Exception e) {
            Log.w("Onyx Engine", " Caught Java exception : " + e.getMessage());
        }
        Log.w("Onyx Engine", "handleTerminateApplication Finished");
    }

    /**
     * Native code is told first, then the activity finishes, then System.exit ends the process at
     * once, so lifecycle callbacks that finish would normally trigger later are not guaranteed to
     * run.
     */
    public void onTerminateApp() {
        onQuitApplication(); // Call Native
        finish(); // close the current activity
        System.exit(0);
    }

    /**
     * Needs the static activity set in onCreate; returns false when there is no active network and
     * true only when the active one reports connected.
     */
    public static boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Schedules a one-shot alarm that broadcasts to OnyxNotificationReceiver carrying the message,
     * which the receiver hands to OnyxNotificationService.
     */
    public void PushNotification(int intervalSec, int requestCode, String message) {
        try {
            Intent alarmIntent = new Intent(this, OnyxNotificationReceiver.class);
            alarmIntent.putExtra("com.calranor.OnyxEngine.message", message);

            // requestCode identifies the alarm: with FLAG_UPDATE_CURRENT a second call with the
            // same code reuses the PendingIntent with the new message, and AlarmManager.set
            // cancels any earlier alarm for a matching PendingIntent, so the new schedule replaces
            // the old one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, flags);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot including sleep and does not wake the device, so a
            // due alarm fires at the next wake. intervalSec * 1000 is computed in int before being
            // added to the long clock; 3600 gives 3600000 ms, but values above 2147483 seconds
            // wrap around.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (intervalSec * 1000), pendingIntent);

        } catch (Exception e) {
            Log.w("Onyx Engine", " Caught Java exception : " + Log.getStackTraceString(e));
        } // end try catch
    }

    public void CancelNotification(int requestCode) {
        try {
            // PendingIntent matching compares the intent's component and the request code but not
            // extras, so omitting the message still finds the alarm set by PushNotification with
            // the same requestCode.
            Intent alarmIntent = new Intent(this, OnyxNotificationReceiver.class);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, flags);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

        } catch (Exception e) {
            Log.w("Onyx Engine", " Caught Java exception : " + Log.getStackTraceString(e));
        } // end try catch
    }

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it; if none can, startActivity
     * throws and the exception is only logged.
     */
    public void DisplayWebPage(String url) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_VIEW);
            callIntent.setData(Uri.parse(url));
            startActivity(callIntent);
        } catch (Exception e) {
            Log.w("Onyx Engine", " Caught Java exception : " + Log.getStackTraceString(e));
        }
    }


    private native static void onSwipeDetected(float x, float y, int direction);

    private native static void onPinchDetected(float x, float y, float scale, int state);

    private native static void onLongPressDetected(float x, float y);

    private native static void onDoubleTapDetected(float x, float y);

    private native static void onSingleTapDetected(float x, float y);

    private native static void onDragDetected(float startX, float startY, float x, float y, int state);

    private native static void onActivityStopNative();

    private native static void onKeyPressed(char keyPressed);

    /**
     * Returns the default locale's lowercase language code, for example en for an English locale.
     */
    public static String GetSystemLanguage() {
        Locale currentLocal = Locale.getDefault();
        String lang = currentLocal.getLanguage();
        return lang;
    }

    /**
     * Static entry point usable from any thread; ShowErrorMessage is run on the UI thread through
     * the stored activity.
     */
    public static void startShowErrorMessage(final String content, final boolean askForSure) {

        Log.w( "Onyx Engine", "StartShowErrorMessage: content=" + content );
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                getOnyxActivity().ShowErrorMessage(content, askForSure);
            }
        });

    }

    public static void startShowCanNotOpenActivityMessage(final int code) {
        Log.w( "Onyx Engine", "startShowCanNotOpenActivityMessage: " );
        int id = R.string.can_not_open_activity_1;
        // Code 0 picks the first string resource and any other code the second; the text is
        // resolved on the calling thread and always shown as a toast.
        if(code == 0){
            id = R.string.can_not_open_activity_0;
        }

        final String content = getActivity().getString(id);
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                getOnyxActivity().ShowErrorMessage(content, false);
            }
        });

    }

    /**
     * Builds a dialog or toast, so it must run on the UI thread; the static start helpers arrange
     * that.
     */
    public void ShowErrorMessage(String content, boolean askForSure) {
        Log.w( "Onyx Engine", "ShowErrorMessage:text=" + content );
        // ---ask with a dialog, otherwise show a toast---
        if(askForSure){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(content);
            String title = "Error";
            String btnName  = "OK";
            // With the ids class present, the title and button use the alternative strings instead
            // of the English defaults.
            if(idsClass != null) {
                title = "错误";
                btnName	= "确认";
            }
            builder.setTitle(title);
            builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
        else {

            Toast toast;
            // The toast uses the application context, centred on screen.
            toast = Toast.makeText(getAppContext(), content, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Does nothing when the ids hook is absent; otherwise calls it on the UI thread with the
     * activity, logging any exception.
     */
    public static void startShowActivityPage() {

        Log.w( "Onyx Engine", "StartShowActivityMenu");
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(idsShowActivityMethod != null) {
                    try{
                        idsShowActivityMethod.invoke(null, getOnyxActivity());
                    }
                    catch(Exception e)
                    {
                        Log.e("onyx", "exception:" + Log.getStackTraceString(e));
                    }
                }
            }
        });
    }

    private static native void onBackPressedNative();

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never finishes the activity here; native code
        // decides what happens.
        onBackPressedNative();
        Log.w("Onyx Engine", "! Back Pressed Native !");
    }

    private static native void onActivityResultNative(int requestCode, int resultCode, Object data);
    private static native void onActivityRestartNative();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { //for msdk
        // super runs first either way; the raw Intent reaches native code as an Object only when
        // msdkClass loaded.
        super.onActivityResult(requestCode, resultCode, data);
        if(msdkClass != null) {
            onActivityResultNative(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRestart(){ //for msdk
        // The native restart callback is made only when msdkClass loaded.
        super.onRestart();
        if(msdkClass != null) {
            onActivityRestartNative();
        }
    }
    
    public final String getChannelID() {
        // Returns the module's channel id, or this default when the hook is absent or throws; a
        // non-String result raises ClassCastException, caught here, keeping the default, while a
        // null result is returned as is.
        String channelId = "msdk_branch";
        if(idsGetChannelIdMethod != null) {
            try{
                channelId = (String)idsGetChannelIdMethod.invoke(null);
            }
            catch(Exception e)
            {
                Log.e("onyx", "exception:" + Log.getStackTraceString(e));
            }
        }
        return channelId;
    }


    public final String getIdsUserId() {
        // Same pattern as getChannelID: the default stays when the hook is absent or fails, and a
        // null result is returned unchanged.
        String userId = "invalid";
        if(idsGetUserIdMethod != null) {
            try{
                userId = (String)idsGetUserIdMethod.invoke(null);
            }
            catch(Exception e)
            {
                Log.e("onyx", "exception:" + Log.getStackTraceString(e));
            }
        }
        return userId;
    }

    /**
     * Builds views and shows a dialog, so it must run on the UI thread; InputUserName posts it
     * there. The listener gets the field's text, possibly empty, after dismiss; the negative
     * button has no listener and only closes the dialog.
     */
    public static void InputBox(final String title, final String hint, final TextInputListener listener)
    {
        // Built on the application context rather than the activity, with green text on a
        // transparent background.
        final EditText editText = new EditText(getAppContext());
        editText.setHint(hint);
        editText.setTextColor(Color.parseColor("#00ff00"));
        editText.setBackgroundColor(Color.TRANSPARENT);
        // show() returns the AlertDialog, whose window is then asked to show the soft keyboard
        // when the dialog appears.
        new AlertDialog.Builder(getOnyxActivity())
            .setTitle(title)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(editText)
            .setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    listener.onTextEnter(editText.getText().toString());
                }
            })
            .setNegativeButton("取消", null)
            .show()
            .getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        InputMethodManager inputManager = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is not focused yet, so this request alone opens no keyboard; the dialog's
        // window opens it when the field gets focus.
        inputManager.showSoftInput(editText, 0);
    }

    public static void InputUserName()
    {
        // Posts the name prompt to the UI thread and forwards whatever text is confirmed, as
        // entered and with no length or content check, to the native OnUserNameEntered.
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                InputBox( 
                    "大王！小的怎么记住您？"
                ,   "请输入昵称(2-10个字)"
                ,   new  TextInputListener() {
                        @Override
                        public void onTextEnter(String txt) {
                            Log.v("onyx", "InputUserName:" + txt);
                            OnUserNameEntered(txt);
                        }
                    }
                );
            }
        });
    }

    public native static void OnUserNameEntered(String name);


    public static void ShowRegisterUserFailedMsg()
    {
        // Calls the static startShowErrorMessage through the stored activity; the text follows the
        // ids-present switch and always shows as a dialog.
        if(idsClass != null)
            getActivity().startShowErrorMessage("注册失败！请检查用户名和网络连接后再试！", true);
        else
            getActivity().startShowErrorMessage("Register Failed！Please check your input and network first!", true);
    }

    public static void ShowNoInternetConnectionMsg()
    {
        // Same pattern as ShowRegisterUserFailedMsg: text chosen by whether the ids class loaded,
        // shown as a dialog.
        if(idsClass != null)
            getActivity().startShowErrorMessage("错误！没有可用的网络连接！请检查网络连接后再试！", true);
        else
            getActivity().startShowErrorMessage("Error！Please check your network connnection first!", true);
    }

}
