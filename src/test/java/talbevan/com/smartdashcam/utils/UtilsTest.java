/*
 * Checks Utils helpers directly under Robolectric: size and time formatting, the locked-capacity
 * check, the Wi-Fi and mobile network checks, and the camera display orientation together with the
 * rotation it leaves in CameraPreview.rotate. The capacity and network tests use
 * Utils.mVideosDatabase and Utils.appContext as the running app has them, and orientation
 * registers camera 0 anew on each call.
 */
package talbevan.com.smartdashcam.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import talbevan.com.smartdashcam.View.CameraPreview;
import talbevan.com.smartdashcam.database.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void sizesAndTimesReadAsShown() {
        // GigaByte_to_Byte counts in 1024s, so 4 * 2^30 = 4294967296. 12939428 / 1048576 =
        // 12.3400002, shown with two decimals. Timers split seconds into minutes and seconds
        // without rolling over into hours, so 3600 s reads 60:00.
        assertEquals(4294967296L, Utils.GigaByte_to_Byte(4));
        assertEquals("12.34 MB", Utils.byte_to_megabyte(12939428));
        assertEquals("01:15", Utils.parseToTimer_Minute(75));
        assertEquals("60:00", Utils.parseToTimer_Minute(3600));
    }

    private static void lockedVideo(String id, long size) {
        Video video = new Video();
        video.id = id;
        // No file exists at this path, so only the database rows and their sizes take part.
        video.path = "/nowhere/" + id + ".mp4";
        video.size = size;
        video.lock = 1;
        Utils.mVideosDatabase.insert_video(video);
    }

    @Test
    public void lockedVideosReachTheCapacityOnlyWhenTheyFillIt() {
        Utils.setMaxCapacity(1);
        // 1 GiB minus 1 byte of locked video stays under; one more byte makes exactly 1 GiB, which
        // counts as reached.
        lockedVideo("1", Utils.GigaByte_to_Byte(1) - 1);
        assertFalse(Utils.lock_reach_max_capacity());
        lockedVideo("2", 1);
        assertTrue(Utils.lock_reach_max_capacity());
    }

    @Test
    public void wifiAndMobileAreToldApart() {
        ConnectivityManager cm = (ConnectivityManager) Utils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype, availability and state; the
        // three cases change the type and the connected state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isConnectWifi());
        assertFalse(Utils.isConnectMobileNetWork());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isConnectMobileNetWork());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isConnectMobileNetWork());
        assertFalse(Utils.isConnectWifi());
    }

    private static int orientation(Activity activity, int rotation, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        Camera camera = Camera.open(0);
        Utils.setCameraDisplayOrientation(activity, 0, camera);
        // The result is the value setCameraDisplayOrientation passed to
        // Camera.setDisplayOrientation, read back from the camera shadow.
        return shadowOf(camera).getDisplayOrientation();
    }

    @Test
    public void previewAndRecordingFollowTheDisplayAndTheCameraFacing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With sensor orientation 90, the back camera gives 90 - 0 = 90 and 90 - 90 = 0 for both
        // the preview and the recording. The front camera gives 90 + 0 = 90, mirrored to 360 - 90
        // = 270 for the preview, and 90 + 90 = 180, which mirrors to itself.
        assertEquals(90, orientation(activity, Surface.ROTATION_0, Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals(90, CameraPreview.rotate);
        assertEquals(0, orientation(activity, Surface.ROTATION_90, Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals(0, CameraPreview.rotate);
        // the front preview is mirrored; the recording is not
        assertEquals(270, orientation(activity, Surface.ROTATION_0, Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertEquals(90, CameraPreview.rotate);
        assertEquals(180, orientation(activity, Surface.ROTATION_90, Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertEquals(180, CameraPreview.rotate);

        // 7 is not a multiple of 90, so it survives only if the call leaves rotate alone.
        CameraPreview.rotate = 7;
        Utils.setCameraDisplayOrientation(activity, -1, null);
        assertEquals("no camera changes nothing", 7, CameraPreview.rotate);
    }
}
