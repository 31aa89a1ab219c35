/*
 * Checks UrgentNews against a NewsServer serving a one-entry urgent list with a dialog image
 * (40x30) and a news image (20x10). setUp creates the singleton for a Robolectric activity and
 * points it at the server. Each test waits on its mDThread download, calls showUrgentNewsDialog,
 * and reads the activity's started intents to see whether UrgentNewsActivity was launched.
 * Downloads land in the app's external storage folder.
 */
package com.calranor.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrgentNewsTest {

    private NewsServer server;
    private Activity activity;
    private UrgentNews news;
    private final NewsServer.Events events = new NewsServer.Events();

    @Before
    public void setUp() throws Exception {
        server = new NewsServer();
        server.files.put("/dlg.png", NewsServer.png(40, 30));
        server.files.put("/news.png", NewsServer.png(20, 10));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrgentNews.createInstance(activity, "com.test.game");
        news = UrgentNews.getInstance();
        news.setURL(server.url("/urgent"));
        news.setMinimumUpdateIntervalSeconds(3600000);
        news.setDataTrackingListener(events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(int id, int launchesUntilView) {
        // One entry with the given id and launch count; both image URLs point at this server.
        server.files.put("/urgent", ("[{\"id\":" + id + ",\"launchesUntilView\":" + launchesUntilView
                + ",\"imageUrlDlg\":\"" + server.url("/dlg.png") + "\",\"imageUrl\":\"" + server.url("/news.png") + "\"}]").getBytes());
    }

    private File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.test.game/" + name);
    }

    private static int width(Activity shown, int id) {
        // The decoded width of the bitmap an ImageView shows, which tells the two downloaded
        // images apart.
        return ((BitmapDrawable) ((ImageView) shown.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void downloadsThenShowsOnTheLaunchThatReachesLaunchesUntilViewAndCloses() throws Exception {
        serve(42, 2);
        // startComponent starts the timer that creates mDThread; awaitDownload waits until that
        // thread has run and ended.
        news.startComponent();
        NewsServer.awaitDownload(news, "mDThread");
        assertTrue(saved("urgentNews.json").exists() && saved("dlg.png").exists() && saved("news.png").exists());

        // With launchesUntilView 2, the first call starts nothing and the second starts the
        // activity.
        news.showUrgentNewsDialog();
        assertNull(shadowOf(activity).getNextStartedActivity());
        news.showUrgentNewsDialog();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UrgentNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.test.game", started.getStringExtra("packageName"));
        // Loaded is logged for the download, before shown is logged for the launch.
        assertEquals(Arrays.asList("CrossPromotion : UrgentNews loaded", "CrossPromotion : UrgentNews shown"), events.lines);

        // The started intent drives a real UrgentNewsActivity, whose two views show the dialog
        // image (width 40) and the news image (width 20).
        UrgentNewsActivity shown = Robolectric.buildActivity(UrgentNewsActivity.class, started).setup().get();
        assertEquals(40, width(shown, R.id.imageUrlDlg));
        assertEquals(20, width(shown, R.id.imageUrl));
        shown.findViewById(R.id.btnClose).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void shownOncePerContentUnchangedIdIsNotRewrittenAndNewIdShowsAgain() throws Exception {
        serve(42, 0);
        // fetchNewsFromServer starts a download at once, again on mDThread, without waiting for
        // the timer.
        news.fetchNewsFromServer();
        NewsServer.awaitDownload(news, "mDThread");
        String first = new String(Files.readAllBytes(saved("urgentNews.json").toPath()));
        news.showUrgentNewsDialog();
        // launchesUntilView 0 shows on the first call.
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);

        // Same id 42 with a new count: the saved JSON stays byte for byte the same, and since this
        // content was already shown, nothing starts.
        serve(42, 5);
        news.fetchNewsFromServer();
        NewsServer.awaitDownload(news, "mDThread");
        assertEquals(first, new String(Files.readAllBytes(saved("urgentNews.json").toPath())));
        news.showUrgentNewsDialog();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new id counts as new content, so it shows again.
        serve(43, 0);
        news.fetchNewsFromServer();
        NewsServer.awaitDownload(news, "mDThread");
        news.showUrgentNewsDialog();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }
}
