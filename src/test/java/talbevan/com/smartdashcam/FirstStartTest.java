/*
 * Checks what the first start of the main activity does with settings and with a leftover record
 * folder. Settings get their defaults only while none are stored. A record folder holding a file
 * the videos database has no row for is moved aside under a name starting "DashCam_old_". The move
 * is seen only after startMain returns, so the test polls for it. A folder whose video has a row
 * stays where it is.
 */
package talbevan.com.smartdashcam;

import org.junit.Test;

import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first start writes the defaults once and puts aside a record folder the database lost. */
public class FirstStartTest extends AppTest {

    @Test
    public void defaultsAreWrittenOnceAndALeftOverRecordFolderIsRenamedAside() throws Exception {
        File folder = FileUtils.getFolderRootRecord();
        assertTrue(new File(folder, "Dash Cam 20260101_000000.mp4").createNewFile());
        assertFalse(Utils.is_setting_inited());

        startMain();
        assertTrue(Utils.is_setting_inited());
        // waitFor checks up to 200 times, 50 ms apart (about ten seconds), idling the main looper
        // between checks.
        waitFor(() -> !folder.exists());
        String[] aside = folder.getParentFile().list((dir, name) -> name.startsWith("DashCam_old_"));
        assertEquals(1, aside.length);
        assertTrue(new File(folder.getParentFile(), aside[0] + "/Dash Cam 20260101_000000.mp4").exists());

        // The second start leaves the loop time of 10 set in between, which shows defaults are not
        // written again once is_setting_inited is true.
        closeApp();
        Utils.setLoopTime(10);
        startMain();
        assertEquals(10, Utils.getLoopTime());
    }

    @Test
    public void aRecordFolderWithItsVideosInTheDatabaseStays() throws Exception {
        Utils.init_setting();
        video("1000", 1000, 0);
        File folder = FileUtils.getFolderRootRecord();
        // check_old_files is called directly. The row that video() inserted makes the folder's
        // file known to the database, so nothing is moved.
        Utils.mVideosDatabase.check_old_files();
        assertTrue(folder.exists());
    }
}
