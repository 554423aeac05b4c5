/*
 * Checks two VideosDatabase queries on rows made by the video helper. delete_oldest_video removes
 * the oldest video, skipping locked rows and the path passed in. get_path_one_video_to_upload
 * returns paths oldest first until every row is marked uploaded.
 */
package talbevan.com.smartdashcam.database;

import org.junit.Test;

import talbevan.com.smartdashcam.AppTest;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the storage watcher and the upload rest on. */
public class VideosDatabaseTest extends AppTest {

    @Test
    public void theOldestUnlockedVideoGoesUnlessItIsBeingUploaded() throws Exception {
        video("1000", 10, 1);
        Video oldest = video("1001", 10, 0);
        VideosDatabase db = Utils.mVideosDatabase;

        assertTrue(db.delete_oldest_video(oldest.path));
        assertTrue("the video being uploaded stays", new File(oldest.path).exists());
        // The cast picks the String overload of delete_oldest_video; null excludes no path, so the
        // unlocked 1001 video is removed.
        assertTrue(db.delete_oldest_video((String) null));
        assertFalse(new File(oldest.path).exists());
        assertFalse("a locked video never goes", db.delete_oldest_video((String) null));
        assertEquals(1, db.get_total_files());
    }

    @Test
    public void theOldestVideoNotYetUploadedIsUploadedFirst() throws Exception {
        Video first = video("1000", 10, 0);
        Video second = video("1001", 10, 0);
        VideosDatabase db = Utils.mVideosDatabase;

        assertEquals(first.path, db.get_path_one_video_to_upload());
        db.set_uploaded(first.path);
        // Marking a path uploaded moves the answer on to the next oldest video; null means none is
        // left.
        assertEquals(second.path, db.get_path_one_video_to_upload());
        db.set_uploaded(second.path);
        assertNull(db.get_path_one_video_to_upload());
    }
}
