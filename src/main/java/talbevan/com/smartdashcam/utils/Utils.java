/*
 * Holds app-wide static state shared by the screens, reads and writes every setting in the private
 * "setting" SharedPreferences file, and offers formatting, storage, network and camera helpers.
 * appContext must be set before any setting or helper that uses it is called. Each getter supplies
 * its own default when the key is absent, and init_setting writes those defaults once and marks
 * the settings as initialised. Each setter applies its single change on its own.
 */
package talbevan.com.smartdashcam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Surface;

import talbevan.com.smartdashcam.R;
import talbevan.com.smartdashcam.View.CameraPreview;
import talbevan.com.smartdashcam.database.VideosDatabase;

import java.io.File;
import java.util.Locale;

/**
 * State shared by the screens, the settings kept in SharedPreferences, and small helpers.
 */
public class Utils {

    /**
     * Every settings call and several helpers dereference this, so it must be set first.
     */
    public static Context appContext;
    /**
     * lock_reach_max_capacity reads the locked total from this.
     */
    public static VideosDatabase mVideosDatabase;

    public static boolean recording = false;
    /** The file being recorded, read by the storage watcher. */
    public static File current_file;
    /** 0 record, 1 videos, 2 settings, 3 help. */
    public static int current_page = 0;
    public static boolean LOCK_RECORD = false;
    public static boolean EXIT = false;
    public static int CURRENT_BRIGHTNESS = 125;
    public static int DEFAULT_BRIGHTNESS = 125;

    // CamcorderProfile qualities, filled by RecordFragment from what the camera supports
    public static int QUALITY_HIGH = CamcorderProfile.QUALITY_HIGH;
    public static int QUALITY_MEDIUM = CamcorderProfile.QUALITY_LOW;
    public static int QUALITY_LOW = CamcorderProfile.QUALITY_LOW;

    public static final int APP_PAGE_TALBEVAN = 0;
    public static final int APP_PAGE_BERNIDA = 1;
    public static final int APP_PAGE = APP_PAGE_TALBEVAN;
    /** This build is the free one, with ads and the purchase. */
    public static final boolean IS_FULL_VERSION = false;

    // One entry a theme, indexed by getThemeIndex()
    public static final int[] THEME = {R.style.AppTheme_Blue, R.style.AppTheme_Red};
    /**
     * These arrays are indexed in parallel with THEME, so a new theme needs an entry in each.
     */
    public static final int[] COLOR_500 = {R.color.blue_500, R.color.red_500};
    public static final int[] colorAccent = {R.color.blue_accent, R.color.red_accent};
    public static final int[] ROUND_CONNER_BACKGROUND = {R.drawable.round_conner_blue, R.drawable.round_conner_red};

    private static final String TAG = "DashCam";

    public static void LOG(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOG(String tag, String msg) {
        Log.d(tag, msg);
    }

    /* SETTINGS */

    private static final String SETTING_INITED = "setting_inited";
    private static final String THEME_INDEX = "theme_index";
    private static final String LOOP_TIME = "loop_time";
    private static final String MAX_CAPACITY = "max_capacity";
    private static final String USE_FREE_STORAGE = "use_free_storage";
    private static final String SAVE_SD_CARD = "save_sd_card";
    private static final String QUALITY_IMAGE = "quality_image";
    private static final String RECORD_WITH_AUDIO = "record_with_audio";
    private static final String RECORD_WITH_SPEED = "record_with_speed";
    private static final String MEASUREMENT_MPH = "measurement_mph";
    private static final String RECORD_WHEN_MOVING = "record_when_moving";
    private static final String RECORD_ON_IMPACT = "record_on_impact";
    private static final String LOCK_VIDEO_ON_IMPACT = "lock_video_on_impact";
    private static final String RECORD_WHEN_MOTION = "record_when_motion_is_detected";
    private static final String TURN_OFF_MONITOR_WHILE_DRIVING = "turn_off_monitor_while_driving";
    private static final String CAMERA_ID = "camera_id";
    private static final String AUTO_UPLOAD_GOOGLE_DRIVE = "auto_upload_google_drive";
    private static final String CELLULAR_DATA_UPLOAD = "cellular_data_upload";
    private static final String ACCOUNT_GOOGLE_DRIVE = "account_google_drive";

    private static SharedPreferences settings() {
        // Looked up on every call rather than cached in a field.
        return appContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit() {
        // A new editor each time; each setter commits its one key with apply, which updates memory
        // at once and writes to disk in the background.
        return settings().edit();
    }

    public static boolean is_setting_inited() {
        // False until init_setting has run.
        return settings().getBoolean(SETTING_INITED, false);
    }

    /** Writes every setting's default once, on the first start. */
    public static void init_setting() {
        // Each getter returns its default while its key is unset, so this stores the defaults and
        // rewrites keys already set with their own values; the account name is not included.
        edit().putInt(THEME_INDEX, getThemeIndex())
                .putInt(LOOP_TIME, getLoopTime())
                .putInt(MAX_CAPACITY, getMaxCapacity())
                .putBoolean(USE_FREE_STORAGE, get_use_free_storage())
                .putBoolean(SAVE_SD_CARD, getSaveSdCard())
                .putInt(QUALITY_IMAGE, getQualityImage())
                .putBoolean(RECORD_WITH_AUDIO, getRecordWithAudio())
                .putBoolean(RECORD_WITH_SPEED, getRecordWithSpeed())
                .putBoolean(MEASUREMENT_MPH, getMeasurementMph())
                .putBoolean(RECORD_WHEN_MOVING, getRecordWhenMoving())
                .putBoolean(RECORD_ON_IMPACT, getRecordOnImpact())
                .putBoolean(LOCK_VIDEO_ON_IMPACT, getLockVideoOnImpact())
                .putBoolean(RECORD_WHEN_MOTION, getRecordWhenMotionIsDetected())
                .putBoolean(TURN_OFF_MONITOR_WHILE_DRIVING, getTurnOffMonitoWhileDriving())
                .putInt(CAMERA_ID, getCameraID())
                .putBoolean(AUTO_UPLOAD_GOOGLE_DRIVE, getAutoUploadGoogleDrive())
                .putBoolean(CELLULAR_DATA_UPLOAD, getCellularDataUpload())
                .putBoolean(SETTING_INITED, true)
                .apply();
    }

    public static int getThemeIndex() {
        // 0 selects the first entry of THEME.
        return settings().getInt(THEME_INDEX, 0);
    }

    public static void setThemeIndex(int index) {
        edit().putInt(THEME_INDEX, index).apply();
    }

    /** Minutes a segment lasts. */
    public static int getLoopTime() {
        // Default 3 minutes.
        return settings().getInt(LOOP_TIME, 3);
    }

    public static void setLoopTime(int minutes) {
        edit().putInt(LOOP_TIME, minutes).apply();
    }

    /** GB the videos may take. */
    public static int getMaxCapacity() {
        // Default 4 GB; GigaByte_to_Byte turns this into bytes.
        return settings().getInt(MAX_CAPACITY, 4);
    }

    public static void setMaxCapacity(int gigabytes) {
        edit().putInt(MAX_CAPACITY, gigabytes).apply();
    }

    public static boolean get_use_free_storage() {
        return settings().getBoolean(USE_FREE_STORAGE, false);
    }

    public static void set_use_free_storage(boolean use) {
        edit().putBoolean(USE_FREE_STORAGE, use).apply();
    }

    public static boolean getSaveSdCard() {
        return settings().getBoolean(SAVE_SD_CARD, false);
    }

    public static void setSaveSdCard(boolean save) {
        edit().putBoolean(SAVE_SD_CARD, save).apply();
    }

    /** 0 low, 1 medium, 2 high. */
    public static int getQualityImage() {
        // Default 2, high.
        return settings().getInt(QUALITY_IMAGE, 2);
    }

    public static void setQualityImage(int quality) {
        edit().putInt(QUALITY_IMAGE, quality).apply();
    }

    public static boolean getRecordWithAudio() {
        return settings().getBoolean(RECORD_WITH_AUDIO, true);
    }

    public static void setRecordWithAudio(boolean audio) {
        edit().putBoolean(RECORD_WITH_AUDIO, audio).apply();
    }

    public static boolean getRecordWithSpeed() {
        return settings().getBoolean(RECORD_WITH_SPEED, true);
    }

    public static void setRecordWithSpeed(boolean speed) {
        edit().putBoolean(RECORD_WITH_SPEED, speed).apply();
    }

    public static boolean getMeasurementMph() {
        return settings().getBoolean(MEASUREMENT_MPH, false);
    }

    public static void setMeasurementMph(boolean mph) {
        edit().putBoolean(MEASUREMENT_MPH, mph).apply();
    }

    public static boolean getRecordWhenMoving() {
        return settings().getBoolean(RECORD_WHEN_MOVING, false);
    }

    public static void setRecordWhenMoving(boolean moving) {
        edit().putBoolean(RECORD_WHEN_MOVING, moving).apply();
    }

    public static boolean getRecordOnImpact() {
        return settings().getBoolean(RECORD_ON_IMPACT, false);
    }

    public static void setRecordOnImpact(boolean impact) {
        edit().putBoolean(RECORD_ON_IMPACT, impact).apply();
    }

    public static boolean getLockVideoOnImpact() {
        return settings().getBoolean(LOCK_VIDEO_ON_IMPACT, true);
    }

    public static void setLockVideoOnImpact(boolean lock) {
        edit().putBoolean(LOCK_VIDEO_ON_IMPACT, lock).apply();
    }

    public static boolean getRecordWhenMotionIsDetected() {
        return settings().getBoolean(RECORD_WHEN_MOTION, false);
    }

    public static void setRecordWhenMotionIsDetected(boolean motion) {
        edit().putBoolean(RECORD_WHEN_MOTION, motion).apply();
    }

    public static boolean getTurnOffMonitoWhileDriving() {
        return settings().getBoolean(TURN_OFF_MONITOR_WHILE_DRIVING, false);
    }

    public static void setTurnOffMonitoWhileDriving(boolean turnOff) {
        edit().putBoolean(TURN_OFF_MONITOR_WHILE_DRIVING, turnOff).apply();
    }

    /** -1 when none has been chosen yet. */
    public static int getCameraID() {
        // setCameraDisplayOrientation returns early on this -1.
        return settings().getInt(CAMERA_ID, -1);
    }

    public static void setCameraID(int id) {
        edit().putInt(CAMERA_ID, id).apply();
    }

    public static boolean getAutoUploadGoogleDrive() {
        return settings().getBoolean(AUTO_UPLOAD_GOOGLE_DRIVE, false);
    }

    public static void setAutoUploadGoogleDrive(boolean upload) {
        edit().putBoolean(AUTO_UPLOAD_GOOGLE_DRIVE, upload).apply();
    }

    public static boolean getCellularDataUpload() {
        return settings().getBoolean(CELLULAR_DATA_UPLOAD, false);
    }

    public static void setCellularDataUpload(boolean cellular) {
        edit().putBoolean(CELLULAR_DATA_UPLOAD, cellular).apply();
    }

    public static String getAccountNameGGD() {
        // Null until an account is stored.
        return settings().getString(ACCOUNT_GOOGLE_DRIVE, null);
    }

    public static void setAccountGGDrive(String accountName) {
        edit().putString(ACCOUNT_GOOGLE_DRIVE, accountName).apply();
    }

    /* HELPERS */

    public static long GigaByte_to_Byte(int gigabytes) {
        // The first factor is long, so the product cannot overflow int; 4 gives 4294967296, above
        // Integer.MAX_VALUE.
        return gigabytes * 1024L * 1024L * 1024L;
    }

    /** The size text of the videos list, e.g. "12.34 MB". */
    public static String byte_to_megabyte(long bytes) {
        // Divides by 1024*1024; e.g. 12939428 bytes gives "12.34 MB". Locale.US keeps the decimal
        // point a dot.
        return String.format(Locale.US, "%.2f MB", bytes / 1048576.0);
    }

    /** "mm:ss", e.g. 75 gives "01:15". */
    public static String parseToTimer_Minute(int seconds) {
        // Minutes are not wrapped into hours, so 3700 gives "61:40".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** True when the locked videos alone fill the max capacity. */
    public static boolean lock_reach_max_capacity() {
        // Compares the byte total of locked videos with the configured cap, e.g. 4 GB means
        // 4294967296 bytes.
        return mVideosDatabase.get_total_size_lock() >= GigaByte_to_Byte(getMaxCapacity());
    }

    public static boolean check_flash_available() {
        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean isConnectWifi() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectMobileNetWork() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is checked, so with Wi-Fi active isConnectMobileNetWork is false
        // even if mobile data is on; no active network gives false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    /**
     * Turns the preview to match the display's rotation and the camera's facing, and stores in
     * CameraPreview.rotate the rotation a recording must carry.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        // Returns without change when a camera has not been chosen or is missing, leaving
        // CameraPreview.rotate as it was.
        if (activity == null || camera == null || cameraId < 0) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        // For a front camera with orientation 270 at display rotation 90, rotate becomes 0 and the
        // preview turns 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            CameraPreview.rotate = (info.orientation + degrees) % 360;
            // the front preview is mirrored
            result = (360 - CameraPreview.rotate) % 360;
        } else {
            // For a back camera with orientation 90, display rotation 0 gives 90 and display
            // rotation 270 gives 180.
            CameraPreview.rotate = (info.orientation - degrees + 360) % 360;
            result = CameraPreview.rotate;
        }
        // Only the preview turns here; CameraPreview.rotate holds the value a recording carries.
        camera.setDisplayOrientation(result);
    }
}
