/*
 * Drives the settings page inside MainActivity and checks that each choice lands where the rest of
 * the app reads it: the Utils getters, the record page's speed text and MediaRecorder, the tab
 * tint, the purchase button and the Drive upload permission flow. Each test calls openSettings
 * first, because it starts MainActivity into the main field that tab and the assertions use. After
 * every change the main looper is idled, since spinner selections, handler messages and permission
 * answers take effect only when queued work runs.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings page: what it saves is what recording, storage and upload read. */
public class SettingsTest extends AppTest {

    private MainActivity main;

    private SettingFragment openSettings() {
        main = startMain();
        tab(R.id.btn_tab_setting);
        return page(SettingFragment.class);
    }

    private void tab(int id) {
        main.findViewById(id).performClick();
        // the pager slides to the page as the screen draws its frames, which Robolectric doesn't draw
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View screen = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws when either size is zero, so this draw depends on the decor
        // view having been laid out by the idling above.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void choose(SettingFragment settings, int id, int position) {
        ((Spinner) settings.getView().findViewById(id)).setSelection(position);
        // A spinner's selection reaches its listener through the main looper, so without this idle
        // the setting would not yet be stored when the caller reads it back.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsChangedAreReadBackByTheRecordPage() throws Exception {
        SettingFragment settings = openSettings();
        // Position 2 of the loop-time spinner reads back as 5, which the recorder later receives
        // as 5 * 60 * 1000 = 300000 ms. The capacity and quality spinners at position 0 read back
        // as 1 and 0, and quality 0 appears as a 240-line video height.
        choose(settings, R.id.spn_loop_time, 2);
        click(settings, R.id.chk_measurement_mph);
        click(settings, R.id.chk_record_on_impact);
        click(settings, R.id.chk_record_audio);
        choose(settings, R.id.spn_max_capacity, 0);
        choose(settings, R.id.spn_quality, 0);
        assertEquals(5, Utils.getLoopTime());
        assertEquals(1, Utils.getMaxCapacity());
        assertEquals(0, Utils.getQualityImage());
        assertTrue(Utils.getRecordOnImpact());

        tab(R.id.btn_tab_record);
        RecordFragment record = page(RecordFragment.class);
        drive(36);
        // The expected 22.37 is 36 / 1.609344 = 22.369 rounded to two places, so with the MPH box
        // ticked the speed given to drive is shown in miles.
        assertEquals("22.37 MPH", ((TextView) record.getView().findViewById(R.id.txt_speed)).getText().toString());
        click(record, R.id.btn_round_record);
        // The recorder comes from the page's private field, because the chosen settings can only
        // be observed on the MediaRecorder built when recording started.
        MediaRecorder recorder = field(record, "mediaRecorder");
        assertEquals(5 * 60 * 1000, shadowOf(recorder).getMaxDuration());
        assertEquals(240, shadowOf(recorder).getVideoHeight());
        assertEquals(0, shadowOf(recorder).getAudioSource());
    }

    @Test
    public void aThemeChangeReTintsTheTabs() {
        SettingFragment settings = openSettings();
        choose(settings, R.id.spn_theme, 1);
        assertEquals(1, Utils.getThemeIndex());
        assertEquals(new PorterDuffColorFilter(app.getResources().getColor(R.color.red_500), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) main.findViewById(R.id.btn_tab_setting)).getColorFilter());
    }

    @Test
    public void buyFullVersionOpensThePurchaseAndHidesOnAPurchase() {
        SettingFragment settings = openSettings();
        click(settings, R.id.btn_buy_full_version);
        assertEquals(app.getString(R.string.purchase_full_version), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, HandlerUtil.HIDE_BUY_FULL_VERSION_BUTTON);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, settings.getView().findViewById(R.id.btn_buy_full_version).getVisibility());
    }

    @Test
    public void autoUploadAsksForAccountsAndReachesThePlayServicesCheck() {
        SettingFragment settings = openSettings();
        click(settings, R.id.chk_auto_upload);
        assertTrue(Utils.getAutoUploadGoogleDrive());

        ShadowActivity shadow = shadowOf(main);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked[0]);
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(asked);
        // new int[1] holds 0, which is PackageManager.PERMISSION_GRANTED, so this answers request
        // code 5 with GET_ACCOUNTS granted.
        answerPermissions(main, asked, new int[1]);

        assertEquals(app.getString(R.string.google_play_services_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedAccountsPermissionTurnsAutoUploadOff() {
        SettingFragment settings = openSettings();
        click(settings, R.id.chk_auto_upload);
        // -1 is PackageManager.PERMISSION_DENIED; calling the activity's callback with request
        // code 5 gives the same answer a refused permission screen would.
        main.onRequestPermissionsResult(5, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{-1});
        ShadowLooper.idleMainLooper();
        assertFalse(Utils.getAutoUploadGoogleDrive());
    }
}
