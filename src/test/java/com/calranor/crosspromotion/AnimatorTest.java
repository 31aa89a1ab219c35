/*
 * Checks the two badge animators by driving their Animation objects by hand. ends() samples each
 * transformation at time 0 and at the full duration and reads translation and alpha from its
 * matrix. SlideInAnimator is checked for each of the five alignment values of an InfoBadge, and
 * AlphaAnimator for its fade in and fade out.
 */
package com.calranor.crosspromotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatorTest {

    /** The animation's transformation at its start and at its end: {x, y, alpha} each. */
    private static float[] ends(Animation animation) {
        // Six slots: {x, y, alpha} at the start, then {x, y, alpha} at the end.
        float[] result = new float[6];
        for (int i = 0; i < 2; ++i) {
            Transformation t = new Transformation();
            // initialize must run before getTransformation: a 100x50 view in a 320x470 parent, the
            // sizes relative offsets resolve against.
            animation.initialize(100, 50, 320, 470);
            animation.setStartTime(0);
            // With the start time at 0, i = 0 samples the first frame and i = 1 samples time
            // getDuration(), the last frame.
            animation.getTransformation(i * animation.getDuration(), t);
            float[] values = new float[9];
            t.getMatrix().getValues(values);
            result[i * 3] = values[Matrix.MTRANS_X];
            result[i * 3 + 1] = values[Matrix.MTRANS_Y];
            result[i * 3 + 2] = t.getAlpha();
        }
        return result;
    }

    @Test
    public void slideInStartsOffScreenOnTheAlignedSideAndReversesBackThere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoBadge.createInstance(activity, "com.test.game");
        InfoBadge badge = InfoBadge.getInstance();
        SlideInAnimator animator = new SlideInAnimator();
        animator.setDuration(250);
        ImageView view = new ImageView(activity);
        // Expected start offsets indexed by alignment, matching the 100x50 size passed below: 0
        // has no offset, 1 starts one height (50) above, 2 one width (100) to the left, 3 one
        // height below and 4 one width to the right.
        float[][] offScreen = {{0, 0}, {0, -50}, {-100, 0}, {0, 50}, {100, 0}};
        for (int alignment = 0; alignment <= 4; ++alignment) {
            badge.setAlignment(alignment);
            float x = offScreen[alignment][0];
            float y = offScreen[alignment][1];
            animator.startAnimationForSource(badge, view, new Point(5, 6), 100, 50);
            assertEquals(250, view.getAnimation().getDuration());
            // Sliding in runs from the off-screen offset to 0 at full alpha; the reverse checked
            // next runs the other way and ends where the slide-in began.
            assertArrayEquals(new float[] {x, y, 1, 0, 0, 1}, ends(view.getAnimation()), 0.01f);
            animator.startReverseAnimationForSource(badge, view, new Point(5, 6), 100, 50);
            assertArrayEquals(new float[] {0, 0, 1, x, y, 1}, ends(view.getAnimation()), 0.01f);
        }
    }

    @Test
    public void alphaFadesInToOpaqueAndOutWithTheSetDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlphaAnimator animator = new AlphaAnimator();
        animator.setDuration(400);
        ImageView view = new ImageView(activity);
        // The badge argument is null, so AlphaAnimator must work without a badge.
        animator.startAnimationForSource(null, view, new Point(0, 0), 100, 50);
        assertEquals(400, view.getAnimation().getDuration());
        // No translation is applied; only alpha changes, and the reverse swaps the start and end
        // values.
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 1.1f}, ends(view.getAnimation()), 0.01f);
        animator.startReverseAnimationForSource(null, view, new Point(0, 0), 100, 50);
        assertEquals(400, view.getAnimation().getDuration());
        assertArrayEquals(new float[] {0, 0, 1.1f, 0, 0, 0}, ends(view.getAnimation()), 0.01f);
    }
}
