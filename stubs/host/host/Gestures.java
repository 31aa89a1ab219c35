/*
 * Robolectric's part of the device: the touch screen and keyboard. Builds the MotionEvents and
 * KeyEvents of a finger or a key, dispatches them to the activity as Android does, and lets the
 * main looper's clock run between them.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

public final class Gestures {

    private Gestures() {
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down at one point, held for the given time, then lifted. */
    private static void press(Activity activity, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        idle(holdMillis);
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger down and up at one point; the single tap is confirmed once the double-tap time is over. */
    public static void tap(Activity activity, float x, float y) {
        press(activity, x, y, 50);
        idle(400);
    }

    public static void doubleTap(Activity activity, float x, float y) {
        press(activity, x, y, 50);
        idle(100);
        press(activity, x, y, 50);
        idle(400);
    }

    public static void longPress(Activity activity, float x, float y) {
        press(activity, x, y, 1000);
        idle(400);
    }

    /**
     * A finger moved from (x, y) by (dx, dy) in the given number of steps, 10 ms apart. A slow move
     * rests before lifting, so it ends as a drag; a fast one lifts at once, so it ends as a fling.
     */
    public static void move(Activity activity, float x, float y, float dx, float dy, int steps, boolean fast) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; ++i) {
            idle(10);
            touch(activity, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        if (!fast) {
            idle(300);
            touch(activity, down, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(400);
    }

    /** Two fingers centred on (x, y), moved from the first span apart to each later span in turn. */
    public static void pinch(Activity activity, float x, float y, float... spans) {
        long down = SystemClock.uptimeMillis();
        twoFingers(activity, down, MotionEvent.ACTION_DOWN, 1, x, y, spans[0]);
        twoFingers(activity, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, spans[0]);
        for (int i = 1; i < spans.length; ++i) {
            idle(20);
            twoFingers(activity, down, MotionEvent.ACTION_MOVE, 2, x, y, spans[i]);
        }
        float last = spans[spans.length - 1];
        twoFingers(activity, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, last);
        twoFingers(activity, down, MotionEvent.ACTION_UP, 1, x, y, last);
        idle(400);
    }

    private static void twoFingers(Activity activity, long down, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key pressed and released. */
    public static void key(Activity activity, int keyCode) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        idle(10);
    }
}
