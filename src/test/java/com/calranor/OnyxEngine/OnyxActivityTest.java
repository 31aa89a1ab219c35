package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calranor.monkeyking.R;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.EngineLog;
import host.Gestures;

@RunWith(RobolectricTestRunner.class)
public class OnyxActivityTest {

    private ActivityController<OnyxActivity> controller;
    private OnyxActivity activity;

    @Before
    public void setUp() {
        FlurryAgent.reset();
        controller = Robolectric.buildActivity(OnyxActivity.class).setup();
        activity = controller.get();
        EngineLog.clear();
    }

    private static List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (EngineLog.Call call : EngineLog.calls()) {
            if (call.name.equals(name)) {
                found.add(call.toString());
            }
        }
        return found;
    }

    private static AlertDialog shownDialog() {
        Gestures.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void onCreateSetsTheStaticsAndFindsNoIdsModule() {
        assertSame(activity, OnyxActivity.getActivity());
        assertSame(activity, OnyxActivity.getOnyxActivity());
        assertSame(activity.getApplicationContext(), OnyxActivity.getAppContext());
        assertSame(activity.getWindow().getDecorView(), OnyxActivity.getRootView());
        assertEquals("msdk_branch", activity.getChannelID());
        assertEquals("invalid", activity.getIdsUserId());
        assertEquals("YOUR_RELEASE_API_KEY", FlurryAgent.getSessionKey(activity));

        OnyxActivity.startShowActivityPage();
        Gestures.idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(EngineLog.calls().isEmpty());
    }

    @Test
    public void tapsLongPressDragAndFlingReachTheEngine() {
        Gestures.tap(activity, 100, 100);
        Gestures.doubleTap(activity, 150, 200);
        Gestures.longPress(activity, 30, 40);
        assertEquals(Arrays.asList("onSingleTapDetected(100.0, 100.0)", "onDoubleTapDetected(150.0, 200.0)",
                "onLongPressDetected(30.0, 40.0)"), EngineLog.lines());

        EngineLog.clear();
        Gestures.move(activity, 50, 300, 90, 0, 3, false);
        assertEquals(Arrays.asList("onDragDetected(50.0, 300.0, 80.0, 300.0, 1)", "onDragDetected(50.0, 300.0, 110.0, 300.0, 2)",
                "onDragDetected(50.0, 300.0, 140.0, 300.0, 2)"), EngineLog.lines());

        // The larger axis and its sign give the direction: 0 right, 1 left, 2 up, 3 down.
        EngineLog.clear();
        Gestures.move(activity, 300, 300, -200, 50, 3, true);
        Gestures.move(activity, 300, 300, 40, 200, 3, true);
        Gestures.move(activity, 100, 300, 200, -20, 3, true);
        Gestures.move(activity, 300, 300, 20, -200, 3, true);
        assertEquals(Arrays.asList("onSwipeDetected(100.0, 350.0, 1)", "onSwipeDetected(340.0, 500.0, 3)",
                "onSwipeDetected(300.0, 280.0, 0)", "onSwipeDetected(320.0, 100.0, 2)"), calls("onSwipeDetected"));
        // Each new touch starts its drag again at Began.
        assertEquals(4, calls("onDragDetected").stream().filter(line -> line.endsWith(", 1)")).count());
    }

    @Test
    public void pinchReportsBeganTheRunningProductAndEnded() {
        Gestures.pinch(activity, 200, 200, 200, 300, 400, 500);
        List<EngineLog.Call> pinch = new ArrayList<>();
        for (EngineLog.Call call : EngineLog.calls()) {
            if (call.name.equals("onPinchDetected")) {
                pinch.add(call);
            }
        }
        // Began at the first span change, then Changed with the product of the steps, then Ended.
        int[] states = {1, 2, 2, 2, 3};
        float[] scales = {1f, 1f, 400f / 300f, 500f / 300f, 500f / 300f};
        assertEquals(EngineLog.lines().toString(), states.length, pinch.size());
        for (int i = 0; i < states.length; ++i) {
            assertEquals(states[i], pinch.get(i).args[3]);
            assertEquals(scales[i], (Float) pinch.get(i).args[2], 0.001f);
        }
        assertEquals(200f, (Float) pinch.get(2).args[0], 0.01f);
        assertTrue(calls("onDragDetected").isEmpty());
        assertTrue(calls("onSwipeDetected").isEmpty());
    }

    @Test
    public void keysTextBackAndMenuReachTheEngine() {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_C, 3));
        activity.dispatchKeyEvent(new KeyEvent(now, "x\uD83D\uDE00y", 0, 0));
        assertEquals(Arrays.asList("onKeyPressed(b)", "onKeyPressed(c)", "onKeyPressed(c)", "onKeyPressed(c)",
                "onKeyPressed(x)", "onKeyPressed(y)"), EngineLog.lines());

        EngineLog.clear();
        Gestures.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList("onKeyPressed(\\u0000)", "onBackPressedNative()"), EngineLog.lines());
        assertFalse(activity.isFinishing());

        EngineLog.clear();
        activity.openOptionsMenu();
        Gestures.idle(0);
        assertEquals(Arrays.asList("onCreateOptionsMenuNative()"), EngineLog.lines());
    }

    @Test
    public void lifecycleAndResultsReachTheEngineAndTracking() {
        controller.pause().stop();
        assertEquals(Arrays.asList("onActivityStopNative()"), EngineLog.lines());
        assertNull(FlurryAgent.getSessionKey(activity));

        controller.restart();
        assertEquals("onActivityRestartNative()", EngineLog.lines().get(1));
        assertEquals("YOUR_RELEASE_API_KEY", FlurryAgent.getSessionKey(activity));

        EngineLog.clear();
        Intent data = new Intent("result");
        activity.onActivityResult(8004, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList("onActivityResultNative(8004, -1, " + data + ")"), EngineLog.lines());
    }

    @Test
    public void terminateAsksOnTheUiThreadAndNoOnlyDismisses() throws InterruptedException {
        Thread engine = new Thread(activity::handleTerminateApplication);
        engine.start();
        engine.join();
        AlertDialog dialog = shownDialog();
        assertEquals("Exit Game Now?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Gestures.idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(EngineLog.calls().isEmpty());
    }

    @Test
    public void displayWebPageStartsAViewIntent() {
        activity.DisplayWebPage("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void errorMessagesShowADialogOrACentredToast() {
        OnyxActivity.startShowErrorMessage("Save failed", true);
        AlertDialog dialog = shownDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Save failed", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        OnyxActivity.startShowErrorMessage("Saved", false);
        Gestures.idle(0);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        OnyxActivity.startShowCanNotOpenActivityMessage(0);
        Gestures.idle(0);
        assertEquals(activity.getString(R.string.can_not_open_activity_0), ShadowToast.getTextOfLatestToast());
        OnyxActivity.startShowCanNotOpenActivityMessage(3);
        Gestures.idle(0);
        assertEquals(activity.getString(R.string.can_not_open_activity_1), ShadowToast.getTextOfLatestToast());

        OnyxActivity.ShowRegisterUserFailedMsg();
        assertEquals("Register Failed！Please check your input and network first!", shadowOf(shownDialog()).getMessage().toString());
        OnyxActivity.ShowNoInternetConnectionMsg();
        assertEquals("Error！Please check your network connnection first!", shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    public void nameEntryHandsTheTypedNameOnlyOnConfirm() {
        OnyxActivity.InputUserName();
        AlertDialog dialog = shownDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Wukong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Gestures.idle(0);
        assertEquals(Arrays.asList("OnUserNameEntered(Wukong)"), EngineLog.lines());

        EngineLog.clear();
        OnyxActivity.InputUserName();
        dialog = shownDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Bajie");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Gestures.idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(EngineLog.calls().isEmpty());
    }
}
