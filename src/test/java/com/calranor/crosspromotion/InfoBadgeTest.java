/*
 * Drives InfoBadge end to end. show() serves an ad list and its images from NewsServer, configures
 * the singleton badge and starts it. It then waits for the badge's download thread and shows the
 * badge on a Robolectric activity. The tests read the badge's package-visible fields (mPopUp,
 * frameLayout and the image size) to check layout, button clicks, and tracking lines recorded by
 * NewsServer.Events. They also check the hide animation, timed by advancing the main looper's
 * clock.
 */
package com.calranor.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class InfoBadgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NewsServer.Events events = new NewsServer.Events();
    private NewsServer server;

    /**
     * Ad 7 has probability 0 and no buttons. Ad 8 has weight 3 and two 10x10 buttons at x 0 and x
     * 90: the first opens a market URL, the second has no URL.
     */
    private static final String ADS = "[{\"id\":7,\"probability\":0,\"adImage\":\"HOST/never.png\",\"buttons\":0},"
            + "{\"id\":8,\"probability\":3,\"adImage\":\"HOST/ad.png\",\"buttons\":2,"
            + "\"x1\":0,\"y1\":0,\"width1\":10,\"height1\":10,\"url1\":\"market://details?id=com.test.other\","
            + "\"x2\":90,\"y2\":0,\"width2\":10,\"height2\":10}]";

    /** Downloads the list (HOST: the server) and its images, then shows the chosen ad. */
    private InfoBadge show(String ads) throws Exception {
        server = new NewsServer();
        server.files.put("/never.png", NewsServer.png(10, 10));
        server.files.put("/ad.png", NewsServer.png(100, 50));
        // server.url("") is the base URL with no trailing slash, so HOST/ad.png becomes a full URL
        // on this server.
        server.files.put("/badge", ads.replace("HOST", server.url("")).getBytes());
        InfoBadge.createInstance(activity, "com.test.game");
        InfoBadge badge = InfoBadge.getInstance();
        badge.setURL(server.url("/badge"));
        badge.setMinimumUpdateIntervalSeconds(3600000);
        badge.setAlignment(2);
        badge.setMargin(new Point(5, 6));
        badge.setPosition(new Point(0, 0));
        SlideInAnimator animator = new SlideInAnimator();
        animator.setDuration(300);
        badge.setAnimator(animator);
        badge.setDataTrackingListener(events);
        badge.startComponent();
        // mDmThread is the badge's download thread; once it has ended, the list and both images
        // have been requested, so the server can stop before the badge is shown.
        NewsServer.awaitDownload(badge, "mDmThread");
        server.stop();

        badge.showInfoBadge(activity);
        return badge;
    }

    @Test
    public void downloadsShowsTheChosenAdWithItsButtonsAndHidesAfterTheAnimation() throws Exception {
        InfoBadge badge = show(ADS);
        assertTrue(server.asked.containsAll(Arrays.asList("/badge", "/never.png", "/ad.png")));
        assertTrue(badge.mPopUp.isShowing());
        int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The image takes four fifths of the display width and keeps the 100x50 ad's 2:1 ratio: a
        // display 320 wide gives 320 - 64 = 256 by 128.
        assertEquals(displayWidth - displayWidth / 5, badge.mInfoBadgeImgWidth);
        assertEquals(badge.mInfoBadgeImgWidth / 2, badge.mInfoBadgeImgHeight);
        // Three children: the ad image first, then one view per button in button order.
        assertEquals(3, badge.frameLayout.getChildCount());
        assertTrue(badge.frameLayout.getChildAt(0).getAnimation() instanceof TranslateAnimation);

        // Child 1 is the first button, the one carrying the market URL.
        badge.frameLayout.getChildAt(1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("market://details?id=com.test.other", browser.getDataString());
        assertEquals(Arrays.asList("CrossPromotion : InfoBadge shown",
                "CrossPromotion : InfoBadge continued to URL {URL=market://details?id=com.test.other}"), events.lines);

        Animation shownAnimation = badge.frameLayout.getChildAt(0).getAnimation();
        // Paused, so the hide animation advances only with the clock moved by idleFor below.
        ShadowChoreographer.setPaused(true);
        badge.hideInfoBadge();
        assertTrue(badge.frameLayout.getChildAt(0).getAnimation() instanceof TranslateAnimation);
        // Hiding starts a new reverse slide rather than reusing the one that showed the badge.
        assertNotSame(shownAnimation, badge.frameLayout.getChildAt(0).getAnimation());
        // After 299 ms of the 300 ms animation the popup is still up; one more millisecond ends
        // it, dismisses the popup and empties the frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertTrue(badge.mPopUp.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(badge.mPopUp.isShowing());
        assertEquals(0, badge.frameLayout.getChildCount());
    }

    @Test
    public void theButtonWithoutAUrlClosesTheBadgeAfterTheAnimation() throws Exception {
        InfoBadge badge = show(ADS);
        // Child 2 is the second button, which has no URL: clicking logs Closed at once, and the
        // popup goes once the 300 ms animation has run.
        badge.frameLayout.getChildAt(2).performClick();
        assertEquals(Arrays.asList("CrossPromotion : InfoBadge shown", "CrossPromotion : InfoBadge Closed"), events.lines);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(badge.mPopUp.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAdWithoutChanceOrImageShowsNothing() throws Exception {
        // An ad with probability 0 is never chosen, and an image that answers 404 leaves nothing
        // to show; in both cases no popup is created.
        assertNull(show("[{\"id\":7,\"probability\":0,\"adImage\":\"HOST/ad.png\",\"buttons\":0}]").mPopUp);
        assertNull(show("[{\"id\":9,\"probability\":1,\"adImage\":\"HOST/gone.png\",\"buttons\":0}]").mPopUp);
    }
}
