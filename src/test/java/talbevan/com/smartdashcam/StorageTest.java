package talbevan.com.smartdashcam;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The storage rules: the watcher deletes the oldest unlocked video over the max capacity or
 * under 200 MiB free, stops the recording when none can go, and a start is refused when locked
 * videos fill the capacity or space is low.
 */
public class StorageTest extends AppTest {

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
        setFreeSpace(150 * MB);
        startMain();
        record();

        waitFor(() -> !new File(oldest.path).exists());
        assertEquals(1, Utils.mVideosDatabase.get_total_files());
    }

    @Test
    public void whenNoVideoCanGoTheRecordingStopsWithADialog() throws Exception {
        Utils.setMaxCapacity(1);
        Video locked = video("1000", 900 * MB, 1);
        startMain();
        try (RandomAccessFile growing = new RandomAccessFile(record(), "rw")) {
            growing.setLength(200 * MB);
        }

        waitFor(() -> !Utils.recording);
        assertEquals(app.getString(R.string.not_enough_max_capacity), dialogMessage());
        assertTrue(new File(locked.path).exists());
    }

    @Test
    public void lockedVideosFillingTheCapacityOrLowSpaceRefuseAStart() throws Exception {
        Utils.setMaxCapacity(1);
        video("1000", 1024 * MB, 1);
        startMain();
        RecordFragment page = page(RecordFragment.class);
        click(page, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals(app.getString(R.string.not_enough_max_capacity), dialogMessage());

        Utils.mVideosDatabase.unlock_all();
        setFreeSpace(9 * MB);
        click(page, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals(app.getString(R.string.low_storage), dialogMessage());
    }
}
