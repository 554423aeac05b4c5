/*
 * Checks the videos page of the main activity using rows seeded through AppTest.video, which
 * inserts a database row and creates an empty file of that path. Tests click list items and the
 * buttons in each row's action dialog. They then check the database through Utils.mVideosDatabase,
 * the files on disk, the intents started and the count line. Tests that add rows between checks
 * close the app and open the page again, so each check reads a newly opened page.
 */
package talbevan.com.smartdashcam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.BitmapUtils;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The videos page: sorting, the count line and each action on a video or on all of them. */
public class PlayTest extends AppTest {

    /**
     * The tab is clicked and the looper idled, so the pager has attached the PlayFragment before
     * page() looks through the fragments.
     */
    private PlayFragment openVideosPage() {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_tab_play).performClick();
        ShadowLooper.idleMainLooper();
        return page(PlayFragment.class);
    }

    private static String text(PlayFragment play, int id) {
        return ((TextView) play.getView().findViewById(id)).getText().toString();
    }

    private static ListView list(PlayFragment play) {
        return (ListView) play.getView().findViewById(R.id.listview_video);
    }

    private static Video row(PlayFragment play, int position) {
        return (Video) list(play).getAdapter().getItem(position);
    }

    /** Opens a row's action dialog and taps one action in it. */
    private static void action(PlayFragment play, int position, int id) {
        // Clicks the row with no view and the position as id; the page's item listener answers by
        // showing the row's action dialog.
        list(play).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        // The action is looked up in whichever dialog was shown last, which is the one the row
        // click just opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsNewestOrOldestFirstWithTheCountInTheRightNumber() throws Exception {
        PlayFragment play = openVideosPage();
        // The count line reads "N video(s), X.XX MB" with 1048576 bytes to the MB. One row of
        // 1048576 bytes gives "1 video, 1.00 MB". Adding 2097152 bytes gives 3145728 bytes, which
        // shows as "2 videos, 3.00 MB".
        assertEquals("0 videos, 0.00 MB", text(play, R.id.txt_infor_page_play));

        closeApp();
        video("1000", 1048576, 0);
        play = openVideosPage();
        assertEquals("1 video, 1.00 MB", text(play, R.id.txt_infor_page_play));

        closeApp();
        video("1001", 2097152, 0);
        play = openVideosPage();
        assertEquals("2 videos, 3.00 MB", text(play, R.id.txt_infor_page_play));
        // The default order is newest first, so 1001, inserted last, is row 0; btn_oldest reverses
        // the order.
        assertEquals("1001", row(play, 0).id);
        play.getView().findViewById(R.id.btn_oldest).performClick();
        assertEquals("1000", row(play, 0).id);
    }

    @Test
    public void aRowBoundAgainShowsNoThumbnailOfTheVideoBefore() throws Exception {
        // With invalid image data refused, a thumbnail that is not a real image decodes to nothing
        // instead of a placeholder bitmap. Only video 1000's thumbnail is a real 8x8 bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Video withThumbnail = video("1000", 1000, 0);
        BitmapUtils.save_video_thumb(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), withThumbnail.thumb);
        video("1001", 1000, 0);
        PlayFragment play = openVideosPage();
        View row = list(play).getChildAt(0);
        // the list scrolls the row to the older video and back before its thumbnail is decoded
        list(play).getAdapter().getView(1, row, list(play));
        list(play).getAdapter().getView(0, row, list(play));
        // The sleep leaves time for the thumbnail load on another thread, and the idle then
        // delivers anything it posted to the main looper.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(((ImageView) row.findViewById(R.id.row_item_video_imgthumbnail)).getDrawable());
    }

    @Test
    public void playOpensTheExternalPlayerWithAContentUri() throws Exception {
        video("1000", 1000, 0);
        PlayFragment play = openVideosPage();
        action(play, 0, R.id.btn_play);
        Intent intent = shadowOf(play.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // The player gets a content URI from the app's file provider, not a file path. The
        // read-grant flag lets the receiving app open it.
        assertEquals("content", uri.getScheme());
        assertEquals("talbevan.com.smartdashcam.provider", uri.getAuthority());
        assertEquals("video/mp4", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void eachVideoCanBePlayedWithSubtitlesSharedLockedAndDeleted() throws Exception {
        Video video = video("1000", 1000, 0);
        PlayFragment play = openVideosPage();

        action(play, 0, R.id.btn_play_with_sub);
        Intent subtitles = shadowOf(play.getActivity()).getNextStartedActivity();
        // Play with subtitles stays in the app: VideoViewActivity gets the file's path in the
        // "path" extra.
        assertEquals(VideoViewActivity.class.getName(), subtitles.getComponent().getClassName());
        assertEquals(video.path, subtitles.getStringExtra("path"));

        action(play, 0, R.id.image_share);
        Intent chooser = shadowOf(play.getActivity()).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND intent in a chooser, and the stream it carries is a content
        // URI as well.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        action(play, 0, R.id.btn_lock_unlock);
        // The first lock tap makes the locked total positive, and the second tap brings it back to
        // 0.
        assertEquals(1, Utils.mVideosDatabase.get_total_size_lock() > 0 ? 1 : 0);
        action(play, 0, R.id.btn_lock_unlock);
        assertEquals(0, Utils.mVideosDatabase.get_total_size_lock());

        action(play, 0, R.id.btn_delete);
        assertEquals("Delete video Dash Cam 1000 ?", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // Delete asks first, with the video's name in the message, and the file stays on disk
        // until the positive button is pressed.
        assertTrue(new File(video.path).exists());
        confirm();
        assertFalse(new File(video.path).exists());
        assertEquals(0, Utils.mVideosDatabase.get_total_files());
        assertEquals(0, list(play).getAdapter().getCount());
    }

    @Test
    public void lockAllUnlockAllAndDeleteAllUnlocked() throws Exception {
        video("1000", 1000, 0);
        video("1001", 1000, 0);
        Video kept = video("1002", 1000, 0);
        PlayFragment play = openVideosPage();

        play.getView().findViewById(R.id.txt_lock_all).performClick();
        assertEquals(3000, Utils.mVideosDatabase.get_total_size_lock());
        play.getView().findViewById(R.id.txt_unlock_all).performClick();
        assertEquals(0, Utils.mVideosDatabase.get_total_size_lock());

        // The dialog's lock icon locks row 0, which is 1002, the newest. Delete all then removes
        // only the unlocked 1000 and 1001, leaving one row of 1000 bytes that shows as 0.00 MB.
        action(play, 0, R.id.image_lock_unlock);
        play.getView().findViewById(R.id.btn_delete_all).performClick();
        confirm();
        ArrayList<Video> left = Utils.mVideosDatabase.get_all_video("ASC");
        assertEquals(1, left.size());
        assertEquals(kept.id, left.get(0).id);
        assertEquals("1 video, 0.00 MB", text(play, R.id.txt_infor_page_play));
    }

    @Test
    public void aRowWhoseFileIsGoneIsDroppedWithAToast() throws Exception {
        Video gone = video("1000", 1000, 0);
        PlayFragment play = openVideosPage();
        assertTrue(new File(gone.path).delete());
        // The number of dialogs shown is noted so the test can show that tapping a row whose file
        // is gone opens no dialog. Instead the tap shows the file_is_deleted toast and drops the
        // row from the list and the database.
        int dialogs = ShadowDialog.getShownDialogs().size();

        list(play).performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.file_is_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, list(play).getAdapter().getCount());
        assertEquals(0, Utils.mVideosDatabase.get_total_files());
    }
}
