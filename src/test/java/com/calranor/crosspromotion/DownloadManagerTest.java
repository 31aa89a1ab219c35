/*
 * Runs DownloadManager synchronously against a loopback NewsServer, then checks what it reports to
 * its manager and what it leaves in the app's external storage folder. The Told subclass of
 * NewsManagerBase catches the downloadingCompleted call and keeps the success flag and the id
 * list. It stubs fetchNewsFromServer so no other fetch starts. Each badge list served has id 42
 * with a 4x4 image as its first entry and varies the second entry.
 */
package com.calranor.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** The manager side: what the download thread told it. */
    private static final class Told extends NewsManagerBase {
        /**
         * Boxed, so null can mean that no callback has arrived; the last test sets it back to null
         * before a run it wants to observe.
         */
        Boolean success;
        Vector<Integer> ids;

        Told() {
            super(RuntimeEnvironment.getApplication(), "com.test.game");
        }

        @Override
        void fetchNewsFromServer() {
        }

        @Override
        void downloadingCompleted(boolean isSuccess, Vector<Integer> vec_adsID) {
            success = isSuccess;
            ids = vec_adsID;
        }
    }

    private NewsServer server;
    private final Told told = new Told();

    @Before
    public void setUp() throws Exception {
        server = new NewsServer();
        server.files.put("/ad.png", NewsServer.png(4, 4));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Calls run() directly instead of starting a thread, so the whole download, callback included,
     * has finished when it returns. The flag picks either the badge downloader or the urgent one,
     * never both.
     */
    private void run(String path, boolean infoBadge, String savedIds) {
        DownloadManager download = new DownloadManager(server.url(path), "com.test.game", "out.json", told, savedIds);
        download.setInfoBadgeDownloader(infoBadge);
        download.setUrgentNewsDownloader(!infoBadge);
        download.run();
    }

    private static File saved(String name) {
        // Downloads are written under Android/data/<package>/ in external storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.test.game/" + name);
    }

    private void serveBadge(String entry) {
        server.files.put("/badge", ("[{\"id\":42,\"adImage\":\"" + server.url("/ad.png") + "\"}," + entry + "]").getBytes());
    }

    @Test
    public void onlyTheFirstSavedIdCountsAndUnchangedContentIsNotWritten() {
        serveBadge("{\"id\":5,\"adImage\":\"" + server.url("/ad.png") + "\"}");
        // Saved ids "42,17": only 42 is compared, and it matches the first entry, so neither the
        // JSON nor the image is written and only the list is fetched. The reported ids are still
        // the list's own (42, 5).
        run("/badge", true, "42,17");
        assertEquals(Boolean.TRUE, told.success);
        assertEquals(Arrays.asList(42, 5), told.ids);
        assertFalse(saved("out.json").exists());
        assertEquals(Collections.singletonList("/badge"), server.asked);

        // With no saved id the content counts as new, so the JSON and the image, saved under its
        // URL's file name, both appear.
        run("/badge", true, "");
        assertEquals(Boolean.TRUE, told.success);
        assertTrue(saved("out.json").exists() && saved("ad.png").exists());
    }

    @Test
    public void malformedJsonAndMissingFieldsFail() {
        server.files.put("/urgent", "not json".getBytes());
        // Text that is not JSON fails with an empty id list.
        run("/urgent", false, "-1");
        assertEquals(Boolean.FALSE, told.success);
        assertTrue(told.ids.isEmpty());

        // An entry without adImage fails, yet the ids read from the list are still reported and
        // the JSON is not written.
        serveBadge("{\"id\":17}");
        run("/badge", true, "-1");
        assertEquals(Boolean.FALSE, told.success);
        assertEquals(Arrays.asList(42, 17), told.ids);
        assertFalse(saved("out.json").exists());
    }

    @Test
    public void aFailedImageOrAnUnreachableServerFailsAndTheManagerIsStillTold() {
        // An image that answers 404 fails the run, yet the JSON is still saved.
        serveBadge("{\"id\":17,\"adImage\":\"" + server.url("/missing.png") + "\"}");
        run("/badge", true, "-1");
        assertEquals(Boolean.FALSE, told.success);
        assertTrue(saved("out.json").exists());

        told.success = null;
        // With the server stopped the request cannot connect; the manager is still told, with
        // failure and no ids.
        server.stop();
        run("/badge", true, "-1");
        assertEquals(Boolean.FALSE, told.success);
        assertTrue(told.ids.isEmpty());
    }
}
