package talbevan.com.smartdashcam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.purchase.IabHelper;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device the app runs on under Robolectric: a back and a front camera with their video
 * profiles, mounted storage with 4 GiB free, GPS and network location on, an accelerometer and
 * a flash and every permission granted. Starts MainActivity as FlashScreen does and pauses it afterwards, so
 * its storage watcher ends with the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** What FlashScreen asks for. */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpDevice() {
        Utils.recording = false;
        Utils.current_file = null;
        Utils.current_page = 0;
        Utils.LOCK_RECORD = false;
        Utils.EXIT = false;
        IabHelper.OWNED.clear();
        // FileProvider keeps the storage roots it found first, and each test has storage of its own
        ((Map<?, ?>) staticField(FileProvider.class, "sCache")).clear();

        // as on a device, DCIM lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(4L * 1024 * 1024 * 1024);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        int[][] sizes = {{CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_480P, 720, 480},
                {CamcorderProfile.QUALITY_QVGA, 320, 240}};
        for (int[] size : sizes) {
            ShadowCamcorderProfile.addProfile(id, size[0], ShadowCamcorderProfile.createProfile(
                    30, size[0], 2, 2, 2000000, 30, size[1], size[2], 3, 96000, 44100, 2));
        }
    }

    protected static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    /** A GPS fix at this speed. */
    protected void drive(float kmh) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setSpeed(kmh / 3.6f);
        fix.setTime(System.currentTimeMillis());
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A finger on the middle of the page's view: down and up dispatched through the window, so
     * whatever lies on top of the view takes them. A page that scrolls is scrolled to the view first.
     */
    protected void click(Fragment page, int id) {
        ShadowLooper.idleMainLooper();
        View view = page.getView().findViewById(id);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = controller.get().getWindow().getDecorView();
        assertTrue("off the screen " + x + "," + y, x < window.getWidth() && y < window.getHeight());
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Answers the activity's permission request the way the system's permission screen does. */
    static void answerPermissions(Activity activity, String[] asked, int[] results) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for what other threads do, running the main looper meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** A field of the record page, read as the device would see its state. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        Field field = RecordFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static Object staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A recorded video's row and a file of the given length on disk. */
    public static Video video(String id, long size, int lock) throws IOException {
        Video video = new Video();
        video.id = id;
        video.name = "Dash Cam " + id;
        video.path = FileUtils.getFolderRootRecord() + "/" + video.name + ".mp4";
        video.thumb = FileUtils.getFolderThumbVideos() + "/" + video.name + ".jpg";
        video.size = size;
        video.duration = 60;
        video.lock = lock;
        assertTrue(new File(video.path).createNewFile());
        Utils.mVideosDatabase.insert_video(video);
        return video;
    }
}
