/*
 * Drives the record page of the main activity on the device AppTest sets up. Input comes from taps
 * through the window, accelerometer events, GPS fixes and camera preview frames. The page's
 * private mediaRecorder and mCamera are read through AppTest.field. startRecording writes 1000
 * bytes to the file at Utils.current_file, and the saved row must later report that size. A
 * segment's row appears in the database some time after the stop, so savedVideo polls for it with
 * waitFor. Recording time is moved forward by idling the main looper for a given duration.
 */
package talbevan.com.smartdashcam;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.FileTxt;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTest {

    /** Starts a recording with the record button, with a file where the recorder writes. */
    private File startRecording(RecordFragment record) throws Exception {
        click(record, R.id.btn_round_record);
        assertTrue(Utils.recording);
        File file = Utils.current_file;
        // These 1000 bytes are the size the saved row is checked against.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        return file;
    }

    @Test
    public void recordButtonRecordsAVideoWithItsSubtitlesAndRow() throws Exception {
        startMain();
        RecordFragment record = page(RecordFragment.class);
        File file = startRecording(record);
        MediaRecorder recorder = field(record, "mediaRecorder");
        // The recorder writes to Utils.current_file, and that file lies in DCIM/DashCam of the
        // public external storage, which setUp placed at the storage root.
        assertEquals(file.getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "DashCam"),
                file.getParentFile());

        // After 3100 ms the timer reads 00:03, and the subtitle file has one cue per elapsed
        // second: cues 0, 1 and 2 covering 0-1, 1-2 and 2-3 s. With no GPS fix the speed line
        // reads 0.0 KM/h, and the .srtmap cue for second 1 holds two 0.0 values.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals("00:03", ((TextView) record.getView().findViewById(R.id.txt_timer)).getText().toString());
        click(record, R.id.btn_round_record);
        assertFalse(Utils.recording);

        String srt = FileTxt.getStringFromFile(file.getPath().replace(".mp4", ".srt"));
        assertTrue(srt, srt.startsWith("0\n00:00:00,000 --> 00:00:01,000\n"));
        assertTrue(srt, srt.contains("2\n00:00:02,000 --> 00:00:03,000\n"));
        assertTrue(srt, srt.contains("  0.0 KM/h\n"));
        ArrayList<String> cues = FileTxt.parse_SRT(file.getPath().replace(".mp4", ".srt"));
        assertEquals(3, cues.size());
        String map = FileTxt.getStringFromFile(file.getPath().replace(".mp4", ".srtmap"));
        assertTrue(map, map.contains("00:00:01,000 --> 00:00:02,000\n0.0  0.0\n"));

        waitFor(() -> Utils.mVideosDatabase.get_total_files() == 1);
        Video video = Utils.mVideosDatabase.get_all_video("DESC").get(0);
        assertEquals(file.getPath(), video.path);
        assertEquals(1000, video.size);
        // The duration of 3 seconds matches the three one-second cues, and the lock is 0 because
        // nothing locked the segment.
        assertEquals(3, video.duration);
        assertEquals(0, video.lock);
    }

    private Video savedVideo() throws Exception {
        waitFor(() -> Utils.mVideosDatabase.get_total_files() == 1);
        return Utils.mVideosDatabase.get_all_video("DESC").get(0);
    }

    @Test
    public void aSegmentEndingAtTheLoopTimeStartsTheNextAtOnce() throws Exception {
        Utils.setLoopTime(1);
        startMain();
        RecordFragment record = page(RecordFragment.class);
        File first = startRecording(record);
        MediaRecorder recorder = field(record, "mediaRecorder");
        // A loop time of 1 becomes a maximum duration of 60 * 1000 ms, so the loop time is counted
        // in minutes.
        assertEquals(60 * 1000, shadowOf(recorder).getMaxDuration());

        // The recorder's info listener is called by hand with MAX_DURATION_REACHED. The page must
        // save the first segment and put a new recorder in its field that is already recording,
        // with Utils.recording still true.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue(Utils.recording);
        MediaRecorder next = field(record, "mediaRecorder");
        assertNotSame(recorder, next);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(next).getState());
        assertEquals(first.getPath(), savedVideo().path);
    }

    @Test
    public void aRecordingStoppedByAnotherAppRestartsAndLoopsOnReturn() throws Exception {
        startMain();
        RecordFragment record = page(RecordFragment.class);
        startRecording(record);
        // Pausing and stopping the activity ends the recording. On restart and resume, one second
        // of looper time starts it again, and a later max-duration event carries on into the next
        // segment.
        controller.pause().stop();
        assertFalse(Utils.recording);

        controller.restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Utils.recording);
        MediaRecorder recorder = field(record, "mediaRecorder");
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue("the next segment follows", Utils.recording);
    }

    @Test
    public void eachCameraRecordsAtItsOwnHighestQuality() throws Exception {
        // Only the front camera (id 1) gets a 1080P profile, while the back camera's best stays
        // 720P. The back camera therefore records 1280 wide, and after the switch the front camera
        // records 1920 wide.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_1080P, 2, 2, 2000000, 30, 1920, 1080, 3, 96000, 44100, 2));
        startMain();
        RecordFragment record = page(RecordFragment.class);
        startRecording(record);
        assertEquals(1280, shadowOf((MediaRecorder) field(record, "mediaRecorder")).getVideoWidth());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(record, R.id.btn_round_record);

        click(record, R.id.btn_switch_camera);
        startRecording(record);
        assertEquals(1920, shadowOf((MediaRecorder) field(record, "mediaRecorder")).getVideoWidth());
    }

    @Test
    public void lockButtonLocksTheRunningRecording() throws Exception {
        startMain();
        RecordFragment record = page(RecordFragment.class);
        startRecording(record);
        click(record, R.id.btn_round_lock_video);
        // A lock tap during the recording makes the saved row's lock 1.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(record, R.id.btn_round_record);
        assertEquals(1, savedVideo().lock);
    }

    /**
     * Each value is sent as the accelerometer's z axis with x and y at 0, one event per value, and
     * the looper is idled once after all of them.
     */
    private void shake(float... sums) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float sum : sums) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, sum}).build());
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anImpactStartsARecordingOnlyWithRecordOnImpact() throws Exception {
        startMain();
        // An impact while nothing records starts nothing while record on impact is off.
        shake(9.8f, 31f);
        assertFalse(Utils.recording);

        Utils.setRecordOnImpact(true);
        // A change from 11 to 31 (20) starts nothing. A change from 31 down to 9.8 (21.2) then
        // starts a recording, so a drop counts as an impact as well as a rise.
        shake(11f, 31f);
        assertFalse("a jump of 20 is no impact", Utils.recording);
        shake(9.8f);
        assertTrue(Utils.recording);
    }

    @Test
    public void anImpactWhileRecordingLocksTheVideoWithLockOnImpact() throws Exception {
        startMain();
        RecordFragment record = page(RecordFragment.class);
        startRecording(record);
        // No setting is changed here, so locking on impact is on in the defaults the first start
        // writes; the jump from 9.8 to 31 locks the running segment.
        shake(9.8f, 31f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(record, R.id.btn_round_record);
        assertEquals(1, savedVideo().lock);
    }

    @Test
    public void drivingStartsAndStopsARecordingAndCoversTheScreen() throws Exception {
        Utils.setRecordWhenMoving(true);
        Utils.setTurnOffMonitoWhileDriving(true);
        startMain();
        RecordFragment record = page(RecordFragment.class);
        // At 36 km/h, record when moving starts a recording and turn off monitor while driving
        // shows the cover. At 4 km/h nothing changes. At 2 km/h the recording stops and the cover
        // becomes INVISIBLE, not GONE.
        drive(36);
        assertEquals("36.0 KM/h", ((TextView) record.getView().findViewById(R.id.txt_speed)).getText().toString());
        assertTrue(Utils.recording);
        assertEquals(View.VISIBLE, MainActivity.layout_cover.getVisibility());

        drive(4);
        assertTrue("between 3 and 5 km/h nothing changes", Utils.recording);
        drive(2);
        assertFalse(Utils.recording);
        assertEquals(View.INVISIBLE, MainActivity.layout_cover.getVisibility());
    }

    @Test
    public void speedIsShownInMphWhenChosen() throws Exception {
        // 36 km/h is 36 / 1.609344 = 22.369 mph, shown as "22.37 MPH". Record when moving is left
        // at its default, and no recording starts.
        Utils.setMeasurementMph(true);
        startMain();
        drive(36);
        assertEquals("22.37 MPH", ((TextView) page(RecordFragment.class).getView().findViewById(R.id.txt_speed)).getText().toString());
        assertFalse(Utils.recording);
    }

    /**
     * Builds a YUV 4:2:0 frame of the preview size (width * height luma bytes plus half as many
     * chroma bytes), every byte set to the same brightness.
     */
    private static byte[] frame(Camera camera, int brightness) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) brightness);
        return frame;
    }

    @Test
    public void changingPreviewFramesStartARecordingWithMotionDetection() throws Exception {
        Utils.setRecordWhenMotionIsDetected(true);
        startMain();
        RecordFragment record = page(RecordFragment.class);
        Camera camera = field(record, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame(camera, 100));
        // A single frame has nothing to compare with, so no recording starts even after the wait.
        // A second frame at brightness 200 differs from the first everywhere. The recording it
        // starts comes from other threads, hence waitFor.
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        assertFalse("one frame is no motion", Utils.recording);
        shadowOf(camera).invokePreviewCallback(frame(camera, 200));
        waitFor(() -> Utils.recording);
    }

    private static int pictures() {
        // Pictures are counted in DCIM/Camera; a folder that does not exist yet counts as 0.
        String[] files = new File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Camera").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void cameraButtonSavesAPictureIdleAndWhileRecording() throws Exception {
        startMain();
        RecordFragment record = page(RecordFragment.class);
        click(record, R.id.btn_round_take_picture);
        assertEquals(1, pictures());

        startRecording(record);
        Camera camera = field(record, "mCamera");
        // While recording, a preview frame is delivered before the tap. The tap then adds a second
        // picture and shows the saved_picture toast.
        shadowOf(camera).invokePreviewCallback(frame(camera, 128));
        Thread.sleep(5);
        click(record, R.id.btn_round_take_picture);
        assertEquals(2, pictures());
        assertEquals(app.getString(R.string.saved_picture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraControlsSwitchTorchMicrophoneMapAndScreen() throws Exception {
        startMain();
        RecordFragment record = page(RecordFragment.class);

        // On the front camera the flash label is hidden, and switching again returns to camera id
        // 0.
        click(record, R.id.btn_switch_camera);
        assertEquals(1, Utils.getCameraID());
        assertFalse(record.getView().findViewById(R.id.txt_flash).isShown());
        click(record, R.id.btn_switch_camera);
        assertEquals(0, Utils.getCameraID());

        // The flash button switches the open camera's flash mode between torch and off.
        click(record, R.id.btn_flash);
        Camera camera = field(record, "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click(record, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // With the mic off, the recorder's audio source stays 0 and the mic label is hidden only
        // while recording.
        click(record, R.id.btn_mic);
        assertFalse(Utils.getRecordWithAudio());
        View micWord = record.getView().findViewById(R.id.txt_mic);
        startRecording(record);
        assertFalse(micWord.isShown());
        MediaRecorder recorder = field(record, "mediaRecorder");
        assertEquals(0, shadowOf(recorder).getAudioSource());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(record, R.id.btn_round_record);
        assertTrue(micWord.isShown());

        // drive(0) gives a fix at 48.85, 2.35 without starting a recording. The map panel, a child
        // fragment whose view is a TextView, shows these to six decimals with zoom 16, and a
        // second tap hides the map as GONE.
        drive(0);
        click(record, R.id.btn_round_map);
        View map = record.getView().findViewById(R.id.layout_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        TextView panel = (TextView) record.getChildFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals("Map: 48.850000, 2.350000 (zoom 16)", panel.getText().toString());
        click(record, R.id.btn_round_map);
        assertEquals(View.GONE, map.getVisibility());

        // The turn-off-monitor button shows the static cover view of MainActivity.
        click(record, R.id.btn_round_turn_off_monitor);
        assertEquals(View.VISIBLE, MainActivity.layout_cover.getVisibility());
    }
}
