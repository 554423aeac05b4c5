/*
 * Puts videos in the database, starts MainActivity and a recording, and checks the storage watcher
 * and the start checks against capacity, free space and locks. A max capacity of 1 is 1 GiB,
 * 1073741824 bytes, the value GigaByte_to_Byte gives. Background effects are awaited with waitFor
 * on a deleted file, the recording flag or the database count.
 */
package talbevan.com.smartdashcam;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storage rules: the watcher deletes the oldest unlocked video over the max capacity or
 * under 200 MiB free, stops the recording when none can go, and a start is refused when locked
 * videos fill the capacity or space is low.
 */
public class StorageTest extends AppTest {

    /**
     * 1048576 bytes, declared long so products such as 900 * MB are computed in long.
     */
    private static final long MB = 1024 * 1024;

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private File record() throws Exception {
        click(page(RecordFragment.class), R.id.btn_round_record);
        assertTrue(Utils.recording);
        return Utils.current_file;
    }

    @Test
    public void overTheMaxCapacityTheWatcherDeletesTheOldestUnlockedVideo() throws Exception {
        Utils.setMaxCapacity(1);
        // 300 + 300 + 500 = 1100 MB is over the 1024 MB capacity. Removing only the oldest
        // unlocked video leaves 800 MB, so the locked video and the newer one both stay and
        // recording goes on.
        Video oldest = video("1000", 300 * MB, 0);
        Video locked = video("1001", 300 * MB, 1);
        Video newer = video("1002", 500 * MB, 0);
        startMain();
        record();

        waitFor(() -> !new File(oldest.path).exists());
        assertEquals(2, Utils.mVideosDatabase.get_total_files());
        assertTrue(new File(locked.path).exists());
        assertTrue(new File(newer.path).exists());
        assertTrue(Utils.recording);
    }

    @Test
    public void underTwoHundredMibFreeTheWatcherDeletesTheOldestUnlockedVideo() throws Exception {
        Utils.set_use_free_storage(true);
        Video oldest = video("1000", MB, 0);
        video("1001", MB, 0);
        // 150 MB free is below the 200 MiB floor, so the older of the two 1 MB videos must go.
        setFreeSpace(150 * MB);
        startMain();
        record();

        waitFor(() -> !new File(oldest.path).exists());
        assertEquals(1, Utils.mVideosDatabase.get_total_files());
    }

    @Test
    public void aQuickPauseAndResumeLeavesOneWatcher() throws Exception {
        startMain();
        controller.pause().resume();
        Thread.sleep(2500);
        int watchers = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Only frames of a run method declared on MainActivity itself are counted; an
                // inner or anonymous class would be named MainActivity$..., so its run frames do
                // not match.
                if (frame.getClassName().equals(MainActivity.class.getName()) && frame.getMethodName().equals("run")) watchers++;
            }
        }
        assertEquals(1, watchers);
    }

    @Test
    public void aSegmentReachingTheCapacityWhileVideosAreKeptIsSavedAndTheNextStarts() throws Exception {
        Utils.setMaxCapacity(1);
        video("1000", MB, 0);
        startMain();
        // The segment file is created empty, so a file exists on disk when the size limit is
        // reported.
        new File(record().getPath()).createNewFile();
        MediaRecorder recorder = (MediaRecorder) field(page(RecordFragment.class), "mediaRecorder");
        // Calling the info listener by hand plays the recorder reaching its file-size limit. The
        // test expects a new MediaRecorder and the finished segment stored beside the 1 MB video,
        // two rows in all.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);

        assertTrue(Utils.recording);
        assertNotSame(recorder, field(page(RecordFragment.class), "mediaRecorder"));
        waitFor(() -> Utils.mVideosDatabase.get_total_files() == 2);
    }

    @Test
    public void withTheSdCardGoneOrStorageUnmountedTheRecordButtonDoesNotCrash() throws Exception {
        startMain();
        // chosen before the SD card was taken out
        Utils.setSaveSdCard(true);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("DCIM"), "DashCam"), record().getParentFile());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(page(RecordFragment.class), R.id.btn_round_record);

        // With storage unmounted before the third press, the test expects no recording and a
        // Failed toast instead of a crash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(page(RecordFragment.class), R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenNoVideoCanGoTheRecordingStopsWithADialog() throws Exception {
        Utils.setMaxCapacity(1);
        Video locked = video("1000", 900 * MB, 1);
        startMain();
        try (RandomAccessFile growing = new RandomAccessFile(record(), "rw")) {
            // Growing the live file to 200 MB brings the total to 900 + 200 = 1100 MB, over 1024
            // MB. Only the locked video and the file being written exist, so nothing can be
            // deleted.
            growing.setLength(200 * MB);
        }

        waitFor(() -> !Utils.recording);
        assertEquals(app.getString(R.string.not_enough_max_capacity), dialogMessage());
        assertTrue(new File(locked.path).exists());
    }

    @Test
    public void lockedVideosFillingTheCapacityOrLowSpaceRefuseAStart() throws Exception {
        Utils.setMaxCapacity(1);
        // 1024 MB of locked video is exactly 1 GiB, which already counts as reaching the capacity.
        video("1000", 1024 * MB, 1);
        startMain();
        RecordFragment page = page(RecordFragment.class);
        click(page, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals(app.getString(R.string.not_enough_max_capacity), dialogMessage());

        Utils.mVideosDatabase.unlock_all();
        // With the locks cleared, the capacity check passes, and 9 MB free brings the low-storage
        // refusal instead.
        setFreeSpace(9 * MB);
        click(page, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals(app.getString(R.string.low_storage), dialogMessage());
    }
}
