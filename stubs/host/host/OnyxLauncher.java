/*
 * The start: runs the game in Robolectric the way Android starts it. Launches OnyxActivity (create,
 * start, resume), hands it a single tap, a double tap, a drag, a fling, a typed character and the
 * back key, then pauses and stops it, and prints each call the engine stand-in received, in order.
 * Run it with the README's start command.
 */
package host;

import android.view.KeyEvent;

import com.calranor.OnyxEngine.OnyxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnyxLauncher {

    @Test
    public void launch() {
        EngineLog.clear();
        ActivityController<OnyxActivity> controller = Robolectric.buildActivity(OnyxActivity.class).create().start().resume().visible();
        OnyxActivity activity = controller.get();

        Gestures.tap(activity, 100, 100);
        Gestures.doubleTap(activity, 150, 200);
        Gestures.move(activity, 50, 300, 120, 0, 4, false);
        Gestures.move(activity, 200, 400, 0, -300, 3, true);
        Gestures.key(activity, KeyEvent.KEYCODE_A);
        Gestures.key(activity, KeyEvent.KEYCODE_BACK);

        controller.pause().stop();
        for (String line : EngineLog.lines()) {
            System.out.println(line);
        }
    }
}
