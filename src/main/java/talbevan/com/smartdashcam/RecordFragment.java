/*
 * Runs the camera recording screen of a dash-cam app. It opens a camera into a CameraPreview,
 * records looping video segments with MediaRecorder, and writes two subtitle files beside each
 * video: one with timestamps and speed, one with coordinates. Recording is started by the record
 * button, an accelerometer impact, GPS speed above a threshold, the preview's motion callback, or
 * a resume after interruption, and each of these calls Start_Record. Stop_Record saves the segment
 * and starts the next one while is_Loop_Record is set. State is shared through static fields on
 * Utils (recording, LOCK_RECORD, QUALITY_*, current_file) and the static camera and sensor fields
 * here, and messages to and from other screens pass through HandlerUtil handlers.
 */
package talbevan.com.smartdashcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import talbevan.com.smartdashcam.View.CameraPreview;
import talbevan.com.smartdashcam.View.TextViewCustom;
import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.motion.MotionDetectorCallback;
import talbevan.com.smartdashcam.utils.BitmapUtils;
import talbevan.com.smartdashcam.utils.BrightnessListener;
import talbevan.com.smartdashcam.utils.Constants;
import talbevan.com.smartdashcam.utils.FileTxt;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.GPSCallback;
import talbevan.com.smartdashcam.utils.GPSManager;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SensorEventListener for impact detection, GPSCallback for speed-driven start and
 * stop, and OnMapReadyCallback to obtain the map shown by the map button.
 */
public class RecordFragment extends Fragment implements SensorEventListener, GPSCallback, OnMapReadyCallback {

    /**
     * Static, so it is shared by every instance and by the static oldOpenCamera. It is null
     * whenever no camera is held, and prepareMediaRecorder checks that before trying to reopen.
     */
    private static Camera mCamera;
    /**
     * Id of the camera in use. safeCameraOpen, chooseCamera and initialize overwrite it, and it is
     * passed to CamcorderProfile.get and Utils.setCameraDisplayOrientation.
     */
    public static int current_cameraId = -1;
    private CameraPreview cameraPreview;
    private BrightnessListener brightnessListener;
    // RECORD
    private boolean brightness = false;
    private GPSManager gpsManager = null;

    /**
     * Guards onSensorChanged against reentry: an event arriving while another is being handled is
     * dropped, not queued.
     */
    private static final AtomicBoolean computing = new AtomicBoolean(false);
    private static SensorManager mSensorManager = null;
    private static Sensor mSensor = null;
    /**
     * Sum of the three axes from the previous accelerometer event, compared with the new sum to
     * spot an impact. It starts at 0, so the very first event is compared against 0.
     */
    private static float prevGrav = 0.0f;
    private static final float[] grav = new float[3];

    /**
     * Last GPS speed in meters per second, as returned by Location.getSpeed.
     */
    private double speed = 0;
    /**
     * record_with_speed is reread from settings on each resume and decides whether the speed text
     * goes into the subtitle. record_on_moving marks a recording started by GPS speed, so the
     * low-speed branch stops only that kind of recording.
     */
    private boolean record_with_speed, record_on_moving = false;
    /**
     * Set in prepareMediaRecorder when the file size limit is the free space rather than the
     * capacity cap. onInfoListener reads it to tell a full disk from a reached cap.
     */
    private boolean may_low_storage = false;
    /**
     * Seconds elapsed in the current segment. runTimer advances it, and both Start_Record and
     * Stop_Record reset it to 0. It feeds the subtitle cues, the saved duration and the minute
     * count in the capacity dialog.
     */
    private int TIME_TICK = 0;
    /**
     * True while a session started by an impact is running. Start_Record reads it to pre-lock
     * segments, and onSensorChanged reads it to avoid starting twice.
     */
    private boolean IMPACT_DETECTION = false;
    private boolean is_show_seekbar_bright = false;
    private boolean cameraFront = false;
    /**
     * When true, Stop_Record immediately starts the next segment. Paths that must end recording
     * for good clear it before calling Stop_Record.
     */
    private boolean is_Loop_Record = false;
    /**
     * Tracks whether this page showed the cover layout because of driving speed, so the low-speed
     * branch only uncovers what it covered.
     */
    private boolean is_turned_off_monitor = false;
    /**
     * While true, onGPSUpdate will not cover the screen again; delay_turn_off_monitor holds it for
     * 5000 ms.
     */
    private boolean delay_turn_off_monitor_while_moving = false;
    /**
     * Whether the map panel is open; the map button toggles it.
     */
    private boolean is_show_map = false;

    /**
     * Collects SubRip-style subtitle text for the running segment. Each second adds a cue number,
     * a "start --> end" line and a line with the date and, optionally, the speed. Start_Record
     * replaces it with a new builder and Stop_Record writes it to the .srt path.
     */
    private StringBuilder strBuilder = new StringBuilder();
    /**
     * Cue bounds of the previous and current tick. Each tick copies end into start before
     * computing the new end, so consecutive cues abut.
     */
    private String start_second = "00:00:00,000", end_second = "00:00:00,000";
    /**
     * Same cue layout as strBuilder, but each cue holds longitude then latitude. It is written to
     * the .srt path with "map" appended.
     */
    private StringBuilder strBuilder_map = new StringBuilder();

    private boolean auto_record = false;

    /**
     * Mirrors setUserVisibleHint. Impact and speed triggers start recording only while this page
     * is visible.
     */
    private boolean isVisibleToUser = true;

    /**
     * Set when onStop interrupts a recording, so that onResume restarts it.
     */
    private boolean is_pause_by_another_app = false;
    /**
     * Blocks a second capture while the picture listener is still handling one.
     */
    private boolean is_taking_picture = false;

    /**
     * 1 marks the current segment as locked, 0 as unlocked. Save_Video_infor copies it into the
     * Video record when the segment stops.
     */
    private int lock_video = 0;
    FrameLayout frm_btn_lock_video;

    private FrameLayout frm_btn_video, frm_btn_settings;

    Integer oldStreamVolume;

    /**
     * Opens a 5000 ms window during which onGPSUpdate will not cover the screen, even at driving
     * speed.
     */
    private void delay_turn_off_monitor() {
        delay_turn_off_monitor_while_moving = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_turn_off_monitor_while_moving = false;
            }
        }, 5000);
    }

    /**
     * Kept so a repeated toast can cancel the previous one instead of stacking.
     */
    private Toast toast_cant_record, toast_lock_video;

    private Button btn_record, btn_round_record, btn_lock_video,
            btn_round_lock_video, btn_round_brightness, btn_round_map, btn_brightnest;

    private Button btn_round_take_picture;
    private ImageButton btn_switch_camera, btn_mic, btn_flash;
    private TextView txt_switch_camera, txt_mic, txt_flash;
    private TextView txt_rec;
    private TextViewCustom txt_speed, txt_timer;
    private LinearLayout layout_map;
    private SeekBar seekBar_bright;
    private FrameLayout frame_preview;

    /**
     * Runs runTimer on the thread that created the fragment; Stop_Record removes the pending tick.
     */
    Handler handlerTimer = new Handler();
    /**
     * Runs once a second while recording and appends one cue to each builder. The cue number is
     * written before TIME_TICK is incremented. With the initial field values, the first cue is
     * numbered 0 and spans from 00:00:00,000 to "00:" + Utils.parseToTimer_Minute(1) + ",000".
     */
    Runnable runTimer = new Runnable() {
        @Override
        public void run() {
            String date_time = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM,
                    Locale.getDefault()).format(new Date());

            // The map cue gets the same number as the subtitle cue.
            strBuilder.append(TIME_TICK);
            strBuilder_map.append(TIME_TICK);
            start_second = end_second;
            TIME_TICK += 1;
            String time = Utils.parseToTimer_Minute(TIME_TICK);
            end_second = "00:" + time + ",000";
            txt_timer.setText(time);

            strBuilder.append(System.getProperty("line.separator"));
            strBuilder.append(start_second).append(" --> ").append(end_second);
            strBuilder.append(System.getProperty("line.separator"));

            strBuilder.append(date_time);
            strBuilder.append("  ");
            // The speed is whatever txt_speed last showed, which onGPSUpdate updates in the user's
            // unit.
            if (record_with_speed) {
                strBuilder.append(txt_speed.getText());
            }
            strBuilder.append(System.getProperty("line.separator"))
                    .append(System.getProperty("line.separator"));
            Utils.LOG(strBuilder.toString());
            // MAP
            strBuilder_map.append(System.getProperty("line.separator"));
            strBuilder_map.append(start_second).append(" --> ").append(end_second);
            strBuilder_map.append(System.getProperty("line.separator"));
            // Coordinates come from the latest onGPSUpdate or map location change; before any fix,
            // both are 0.
            strBuilder_map.append(longitude).append("  ").append(latitude);
            strBuilder_map.append(System.getProperty("line.separator"))
                    .append(System.getProperty("line.separator"));
            Utils.LOG(strBuilder_map.toString());

            // Reposts itself. Stop_Record's removeCallbacks is what ends the chain; without it,
            // ticks would continue after recording ends.
            handlerTimer.postDelayed(this, 1000);
        }
    };

    private MediaRecorder mediaRecorder;

    /**
     * Child map fragment from the layout; onDestroyView removes it unless the app is exiting.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs; the map button dereferences it.
     */
    private GoogleMap mMap;
    /**
     * The single dialog this page shows. Each new dialog dismisses the previous one first.
     */
    AlertDialog dialog_page_record;

    /**
     * Passed to takePicture to play the system click sound effect when the shutter fires. It calls
     * getActivity(), so the fragment must still be attached at that moment.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Play a sound effect as shutter feedback.
            AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
        }
    };

    /**
     * Called when this page's visibility changes. Showing sets Utils.current_page to 0, clears
     * LOCK_RECORD so a new recording may be tried, and reapplies display orientation when idle.
     * Hiding hides the preview and the brightness seek bar.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;
        if (this.isVisibleToUser) {
            Utils.current_page = 0;
            Utils.LOG("Utils.CURRENT_BRIGHTNESS" + Utils.CURRENT_BRIGHTNESS);
            Utils.LOCK_RECORD = false;
            if (cameraPreview != null) {
                cameraPreview.setVisibility(View.VISIBLE);
                // Skipped while recording, like reset_orientation and ORIENTATION_CHANGE, which
                // also change the display orientation only when idle.
                if (!Utils.recording) {
                    Utils.setCameraDisplayOrientation(RecordFragment.this.getActivity(), current_cameraId, mCamera);
                }
            }
        } else {
            if (cameraPreview != null) {
                cameraPreview.setVisibility(View.GONE);
            }
            if (seekBar_bright != null && is_show_seekbar_bright) {
                is_show_seekbar_bright = false;
                seekBar_bright.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Publishes this page's handler so other code can send it the STOP_RECDORD_*,
        // DELAY_TURN_OFF_MONITOR and ORIENTATION_CHANGE messages.
        HandlerUtil.handler_page_record = handler_record_page;
    }

    /**
     * Order matters. Pending messages are dropped, then an active recording is stopped with
     * looping off so Stop_Record saves it without starting another. The recorder is released
     * before the camera, since releaseMediaRecorder relocks mCamera while it is still held.
     */
    @Override
    public void onStop() {
        super.onStop();
        stop_handler_record_page();
        Utils.LOG("onPause");

        if (Utils.recording) {
            is_pause_by_another_app = true;
            is_Loop_Record = false;
            Stop_Record();
        }
        releaseMediaRecorder();
        releaseCameraAndPreview();
        // mSensorManager is set in onCreateView, which has run before any onStop.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reread on each resume so a change made in settings applies to the next subtitle lines.
        record_with_speed = Utils.getRecordWithSpeed();

        // Only warns; the open below is still attempted, and its failure is caught inside
        // safeCameraOpen.
        if (!hasCamera(getActivity())) {
            Toast.makeText(getActivity(), "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
        }

        // A stored id of -1 means no camera was chosen, so the first back-facing camera is used.
        // This local has the same name as the field; safeCameraOpen sets the field.
        int current_cameraId = Utils.getCameraID() == -1 ? findBackFacingCamera() : Utils.getCameraID();

        safeCameraOpen(current_cameraId);

        // mSensor is null when the device has no accelerometer; then no listener is registered and
        // impacts are never seen.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Utils.LOG("onResume page record " + Utils.getRecordWhenMotionIsDetected());
        // Motion-triggered recording relies on the preview's own detection thread, started or
        // stopped here to match the setting. onPause always stops it.
        if (Utils.getRecordWhenMotionIsDetected()) {
            Utils.LOG("Start_Thread_Motion");
            cameraPreview.Start_Thread_Motion();
        } else {
            Utils.LOG("Stop_Thread_Motion");
            cameraPreview.Stop_Thread_Motion();
        }

        // Restarts a recording that onStop interrupted, one second after resume, once the camera
        // has been reopened above, looping again as onStop had turned looping off.
        if (is_pause_by_another_app) {
            // The delay runs on a Handler created on the calling thread, after safeCameraOpen
            // above has reopened the camera.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    is_pause_by_another_app = false;
                    is_Loop_Record = true;
                    Start_Record();
                }
            }, 1000);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopped on every pause; onResume starts it again only when the motion setting is on.
        cameraPreview.Stop_Thread_Motion();
    }

    @Override
    public void onDestroy() {
        // Stops location updates and drops the callback before dropping the manager, so
        // onGPSUpdate is not called on a destroyed fragment.
        gpsManager.stopListening();
        gpsManager.setGPSCallback(null);
        gpsManager = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The map fragment is removed unless the app is exiting, and any exception from the
        // transaction is ignored.
        if (!Utils.EXIT) {
            try {
                if (mapFragment != null) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                }
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Utils.APP_PAGE picks one of two layouts. Some controls exist only in one of them, so
        // frm_btn_settings and frm_btn_video stay null in the other.
        View rootView =
                inflater.inflate(Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN ? R.layout.fragment_record : R.layout.fragment_record_bernida,
                        container, false);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later, which sets mMap.
        mapFragment.getMapAsync(this);

        frame_preview = (FrameLayout) rootView.findViewById(R.id.frame_preview);
        layout_map = (LinearLayout) rootView.findViewById(R.id.layout_map);

        btn_round_record = (Button) rootView.findViewById(R.id.btn_round_record);
        btn_round_record.setOnClickListener(captrureListener);

        btn_round_map = (Button) rootView.findViewById(R.id.btn_round_map);
        // Toggles the map panel. Opening requires both location providers to be on (see
        // Check_GPS_Open), then zooms to the last known coordinates at level 16. Before any fix
        // these are 0, 0.
        btn_round_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!is_show_map) {
                    if (!Check_GPS_Open()) return;
                    layout_map.setVisibility(View.VISIBLE);
                    is_show_map = true;

                    LatLng latLng = new LatLng(latitude, longitude);
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                } else {
                    layout_map.setVisibility(View.GONE);
                    is_show_map = false;
                }
            }
        });

        txt_rec = (TextView) rootView.findViewById(R.id.txt_rec);
        btn_record = (Button) rootView.findViewById(R.id.btn_record);

        // custom bright bar
        btn_round_brightness = (Button) rootView.findViewById(R.id.btn_round_brightness);
        btn_brightnest = (Button) rootView.findViewById(R.id.btn_brightnest);

        // On API level 23 and above, the frm_btn_bright frame is hidden.
        if (Build.VERSION.SDK_INT >= 23) {
            ((FrameLayout) rootView.findViewById(R.id.frm_btn_bright)).setVisibility(View.GONE);
        }

        btn_round_brightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a dialog around a seek bar that starts at the stored brightness; the main
                // activity is notified through CHANGE_BRIGHTNESS.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                SeekBar brightnessBar = new SeekBar(getActivity());
                brightnessBar.setMax(255);
                brightnessBar.setProgress(Utils.CURRENT_BRIGHTNESS);
                // The slider spans 0–255 but stored brightness never drops below 1.
                // CHANGE_BRIGHTNESS is sent only when the thumb is released.
                brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Utils.CURRENT_BRIGHTNESS = progress;
                        if (Utils.CURRENT_BRIGHTNESS < 1) {
                            Utils.CURRENT_BRIGHTNESS = 1;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.CHANGE_BRIGHTNESS);
                    }
                });
                alert.setTitle(getResources().getString(R.string.screen_brightness));
                alert.setView(brightnessBar);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

        btn_switch_camera = (ImageButton) rootView.findViewById(R.id.btn_switch_camera);
        // Switching is refused while recording; see switchCameraListener.
        btn_switch_camera.setOnClickListener(switchCameraListener);
        txt_switch_camera = (TextView) rootView.findViewById(R.id.txt_switch_camera);

        btn_flash = (ImageButton) rootView.findViewById(R.id.btn_flash);
        txt_flash = (TextView) rootView.findViewById(R.id.txt_flash);
        // The flash control is shown only when Utils reports a flash. Otherwise both the button
        // and its label are hidden, and no listener is attached.
        if (Utils.check_flash_available()) {
            btn_flash.setVisibility(View.VISIBLE);
            btn_flash.setOnClickListener(flashCameraListener);
        } else {
            btn_flash.setVisibility(View.GONE);
            txt_flash.setVisibility(View.GONE);
        }

        txt_timer = (TextViewCustom) rootView.findViewById(R.id.txt_timer);
        txt_timer.setText("00:00");

        txt_speed = (TextViewCustom) rootView.findViewById(R.id.txt_speed);
        // Index 1 selects MPH and 0 selects KM/h, the same index convertSpeed uses into
        // UNIT_MULTIPLIERS.
        String unitString = measurementUnitString(Utils.getMeasurementMph() ? 1 : 0);
        txt_speed.setText("0.0 " + unitString);

        btn_mic = (ImageButton) rootView.findViewById(R.id.btn_mic);
        txt_mic = (TextView) rootView.findViewById(R.id.txt_mic);
        btn_mic.setImageResource(Utils.getRecordWithAudio() ? R.drawable.ic_mic_black_24dp : R.drawable.ic_mic_off_black_24dp);
        // Toggles the stored audio preference, which takes effect at the next
        // prepareMediaRecorder. Start_Record hides this button, so the preference cannot change
        // during a segment.
        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.getRecordWithAudio()) {
                    Utils.setRecordWithAudio(false);
                    btn_mic.setImageResource(R.drawable.ic_mic_off_black_24dp);
                } else {
                    Utils.setRecordWithAudio(true);
                    btn_mic.setImageResource(R.drawable.ic_mic_black_24dp);
                }
            }
        });

        // btn turn off monitor
        rootView.findViewById(R.id.btn_round_turn_off_monitor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the activity's cover layout; onGPSUpdate shows and hides the same layout
                // when the driving setting is on.
                MainActivity.layout_cover.setVisibility(View.VISIBLE);
            }
        });

        // Must run after frame_preview is found and before the preview's motion callback is set
        // below.
        initialize();

        // Stored in static fields. getDefaultSensor returns null without an accelerometer, and
        // onResume then skips registration.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        gpsManager = new GPSManager();
        // Location fixes arrive in onGPSUpdate.
        gpsManager.startListening(getActivity());
        gpsManager.setGPSCallback(this);

        // Motion starts recording only when idle and outside both the 1.5 s button cooldown and
        // the 8 s cooldown after a manual stop. is_Loop_Record is left as it is.
        cameraPreview.setMotionDetectorCallback(new MotionDetectorCallback() {
            @Override
            public void onMotionDetected() {
                Utils.LOG("Motion detected");
                if (!Utils.recording && !delay_press_record && !delay_record_when_motion_detect) {
                    Start_Record();
                }
            }

            @Override
            public void onTooDark() {
                Utils.LOG("Too dark here");
            }
        });

        // Only this layout has settings and video buttons; they forward requests to the main
        // activity through HandlerUtil.
        if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
            frm_btn_settings = (FrameLayout) rootView.findViewById(R.id.frm_btn_setting);
            frm_btn_video = (FrameLayout) rootView.findViewById(R.id.frm_btn_video);
            rootView.findViewById(R.id.btn_round_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.OPEN_SETTING_PAGE);
                }
            });

            rootView.findViewById(R.id.btn_round_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.OPEN_VIDEOS_PAGE);
                }
            });
        }
        // take pictures
        btn_round_take_picture = (Button) rootView.findViewById(R.id.btn_round_take_picture);
        // While recording, mCamera is unlocked and given to MediaRecorder, so the preview frame is
        // saved instead. When idle, Camera.takePicture runs with the shutter sound and the jpeg
        // callback below.
        btn_round_take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the JPEG bytes to a new media file, asks the media scanner to index it,
                // and then restarts the preview and clears is_taking_picture.
                Camera.PictureCallback jpeg = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        File pictureFileDir = FileUtils.getOutputMediaFile();
                        if (pictureFileDir == null) {
                            return;
                        }

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(pictureFileDir);
                            fos.write(data);
                            fos.close();
                            addPicToGallery(getActivity(), pictureFileDir.getAbsolutePath());

                            Toast.makeText(getActivity(), getString(R.string.saved_picture), Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            Toast.makeText(getActivity(), getString(R.string.cant_take_picture), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
                            Toast.makeText(getActivity(), getString(R.string.cant_take_picture), Toast.LENGTH_SHORT).show();
                        }
                        // Camera.takePicture stops the preview, so it has to be restarted here
                        // before another capture or a recording.
                        cameraPreview.refreshCamera(mCamera);
                        is_taking_picture = false;
                    }
                };

                if (!is_taking_picture) {
                    is_taking_picture = true;
                    try {
                        if (Utils.recording) {
                            // While recording, grab the current preview frame instead of using the camera
                            File pictureFileDir = FileUtils.getOutputMediaFile();
                            Bitmap bitmap = cameraPreview.getBitmap();
                            if (bitmap != null) {
                                BitmapUtils.save_image(pictureFileDir.getAbsolutePath(), bitmap);
                                addPicToGallery(getActivity(), pictureFileDir.getAbsolutePath());
                                Toast.makeText(getActivity(), getString(R.string.saved_picture), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.cant_take_picture), Toast.LENGTH_SHORT).show();
                            }
                            is_taking_picture = false;
                        } else {
                            if (mCamera != null) {
                                mCamera.takePicture(shutterCallback, null, jpeg);
                            } else {
                                is_taking_picture = false;
                            }
                        }
                    } catch (Exception e) {
                        // The camera's video snapshot support is queried only to choose the toast;
                        // the flag is cleared either way.
                        if (!mCamera.getParameters().isVideoSnapshotSupported()) {
                            Toast.makeText(getActivity(), getString(R.string.dont_support_take_picture), Toast.LENGTH_SHORT).show();
                        }
                        is_taking_picture = false;
                    }
                }
            }

        });

        // Lock video
        frm_btn_lock_video = (FrameLayout) rootView.findViewById(R.id.frm_btn_turn_lock_video);
        btn_lock_video = (Button) rootView.findViewById(R.id.btn_lock_video);
        btn_round_lock_video = (Button) rootView.findViewById(R.id.btn_round_lock_video);
        // Flips lock_video between 0 and 1 and swaps the icon. The value is read when the segment
        // stops, so it applies to the segment in progress; Start_Record sets it afresh for each
        // new segment.
        btn_round_lock_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.LOG("btn_lock_video");
                if (lock_video == 1) {
                    btn_lock_video.setBackgroundResource(R.drawable.ic_lock_open_black_24dp);
                    lock_video = 0;
                    if (toast_lock_video != null) {
                        toast_lock_video.cancel();
                    }
                    toast_lock_video = Toast.makeText(getActivity(), "This video will NOT be locked", Toast.LENGTH_SHORT);
                    toast_lock_video.show();
                } else {
                    btn_lock_video.setBackgroundResource(R.drawable.ic_lock_outline_black_24dp);
                    lock_video = 1;
                    if (toast_lock_video != null) {
                        toast_lock_video.cancel();
                    }
                    toast_lock_video = Toast.makeText(getActivity(), "This video will  be locked", Toast.LENGTH_SHORT);
                    toast_lock_video.show();
                }
            }
        });

        return rootView;

    }

    /**
     * Broadcasts a media-scanner request with a file Uri built from the path, so gallery apps list
     * the new image.
     */
    public static void addPicToGallery(Context context, String photoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Creates the preview with whatever mCamera holds at that point, possibly null, and gives it
     * handler_record_page for its messages. safeCameraOpen later attaches the opened camera
     * through refreshCamera.
     */
    public void initialize() {
        cameraPreview = new CameraPreview(getActivity(), mCamera, handler_record_page);
        current_cameraId = 0;
        frame_preview.addView(cameraPreview);
    }

    // Check gps
    private boolean Check_GPS_Open() {
        final Context context = RecordFragment.this.getActivity();
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled || !network_enabled) {
            if (!gps_enabled && !network_enabled) {
                // notify user
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
                dialog.setPositiveButton(getResources().getString(R.string.open_location_settings),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(myIntent);
                            }
                        });
                dialog.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Utils.setRecordWhenMoving(false);
                            }
                        });
                dialog.show();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mobile is checked first, then Wi-Fi; any exception counts as offline.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;
    }

    /**
     * Opens cameraId after releasing any held camera, passes it to the preview at the frame size
     * of the chosen quality profile, and returns whether mCamera is set. Utils.getQualityImage
     * values 2, 1 and 0 pick QUALITY_HIGH, QUALITY_MEDIUM and QUALITY_LOW; other values leave the
     * profile null. Exceptions are logged and give false.
     */
    private boolean safeCameraOpen(int cameraId) {
        current_cameraId = cameraId;
        // findFrontFacingCamera also refills the Utils.QUALITY_* values from the front camera's
        // profiles, so they are filled again from this camera's before they are read below.
        cameraFront = cameraId == findFrontFacingCamera();
        getSupportedVideoQuality(cameraId);

        CamcorderProfile camcorderProfile = null;
        switch (Utils.getQualityImage()) {
            case 2:
                camcorderProfile = CamcorderProfile.get(current_cameraId, Utils.QUALITY_HIGH);
                break;
            case 1:
                camcorderProfile = CamcorderProfile.get(current_cameraId, Utils.QUALITY_MEDIUM);
                break;
            case 0:
                camcorderProfile = CamcorderProfile.get(current_cameraId, Utils.QUALITY_LOW);
                break;
            default:
                break;
        }
        boolean qOpened = false;

        try {
            // Camera.open throws while another handle to the camera is held, so the old one is
            // released first.
            releaseCameraAndPreview();
            mCamera = Camera.open(cameraId);
            cameraPreview.refreshCamera(mCamera, camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            qOpened = (mCamera != null);
        } catch (Exception e) {
            Utils.LOG("failed to open Camera");
            e.printStackTrace();
        }

        return qOpened;
    }

    /**
     * The preview lets go of the camera before mCamera.release, so it never holds a released
     * handle. With mCamera already null, only the preview release runs.
     */
    private void releaseCameraAndPreview() {

        cameraPreview.releaseCamera();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns the first front-facing camera id, or -1 when there is none, and refills
     * Utils.QUALITY_* for the id it returns.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        getSupportedVideoQuality(cameraId);
        return cameraId;
    }

    /**
     * Returns the first back-facing camera id, or -1 when there is none, and refills
     * Utils.QUALITY_* for the id it returns.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;

        //Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        getSupportedVideoQuality(cameraId);
        return cameraId;
    }

    private boolean hasCamera(Context context) {
        // FEATURE_CAMERA reports a back-facing camera.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The Video record for the segment being recorded. prepareMediaRecorder creates it, and
     * Save_Video_infor saves it when Stop_Record runs.
     */
    private Video current_video;

    /**
     * Builds a new MediaRecorder for each segment. The calls follow the recorder's required order:
     * unlock and setCamera, preview surface, sources, then output format or profile, then output
     * file and limits, and prepare last. Returns false when no camera can be opened, no record
     * folder can be had or prepare fails; Start_Record then releases the recorder.
     */
    @SuppressLint("NewApi")
    private boolean prepareMediaRecorder() {
        current_video = new Video();
        // The id is the creation time in milliseconds.
        current_video.id = Long.toString(System.currentTimeMillis());

        mediaRecorder = new MediaRecorder();

        if (mCamera == null) {
            safeCameraOpen(current_cameraId);
        }
        if (mCamera == null) {
            return false;
        }
        // unlock lets MediaRecorder use the camera; releaseMediaRecorder locks it again
        // afterwards.
        mCamera.unlock();

        mediaRecorder.setCamera(mCamera);

        CamcorderProfile camcorderProfile = null;
        switch (Utils.getQualityImage()) {
            case 2:
                camcorderProfile = CamcorderProfile.get(current_cameraId, Utils.QUALITY_HIGH);
                break;
            case 1:
                camcorderProfile = CamcorderProfile.get(current_cameraId, Utils.QUALITY_MEDIUM);
                break;
            case 0:
                camcorderProfile = CamcorderProfile.get(current_cameraId, Utils.QUALITY_LOW);
                break;
            default:
                break;
        }

        mediaRecorder.setPreviewDisplay(cameraPreview.getsurface());

        // With audio, setProfile sets the output format, both encoders and the video settings in
        // one call, after both sources are set. Without audio, only the video fields of the same
        // profile are applied one by one, since setProfile also configures audio encoding.
        if (Utils.getRecordWithAudio()) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(camcorderProfile);
        } else {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
            mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
            mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        }

        // no folder to record into, as when storage is unmounted
        File folder_thumbs = FileUtils.getFolderThumbVideos();
        if (folder_thumbs == null) return false;
        // The video and its two subtitle files share one base name in the record folder, and the
        // thumbnail goes to the thumbnail folder. For a name N the files are N.mp4, N.srt and
        // N.srtmap, plus N.jpg for the thumbnail.
        current_video.name = FileUtils.Create_name_video();
        current_video.path = FileUtils.getFolderRootRecord().getAbsolutePath() + "/" + current_video.name + ".mp4";
        current_video.thumb = folder_thumbs.getAbsolutePath() + "/" + current_video.name + ".jpg";
        current_video.srtFilepath = FileUtils.getFolderRootRecord().getAbsolutePath() + "/" + current_video.name + ".srt";

        mediaRecorder.setOutputFile(current_video.path);
        // Loop time is in minutes: a setting of 3 gives 3 * 60 * 1000 = 180000 ms. After that,
        // onInfoListener receives MAX_DURATION_REACHED and Stop_Record moves on to the next
        // segment.
        mediaRecorder.setMaxDuration(Utils.getLoopTime() * 60 * 1000);
        Utils.LOG("(Utils.getLoopTime() " + Utils.getLoopTime());
        // CameraPreview.rotate is stored in the file as rotation metadata; lock_orientation in
        // Start_Record keeps it fixed for the segment.
        mediaRecorder.setOrientationHint(CameraPreview.rotate);

        // The size limit is the smaller of the free space and the configured cap, or always the
        // free space when that setting is on. Example: 3 GB free against a 4 GB cap uses the 3 GB
        // and sets may_low_storage; 10 GB free uses the cap and clears it.
        long AvailableSpace_Byte = FileUtils.getAvailableSpace_Byte();
        long MaxCapacity_Byte = Utils.GigaByte_to_Byte(Utils.getMaxCapacity());

        if (Utils.get_use_free_storage()) {
            // always record with the free available space
            mediaRecorder.setMaxFileSize(AvailableSpace_Byte);
            may_low_storage = true;
        } else {
            if (AvailableSpace_Byte < MaxCapacity_Byte) {
                mediaRecorder.setMaxFileSize(AvailableSpace_Byte);
                may_low_storage = true;
            } else {
                mediaRecorder.setMaxFileSize(MaxCapacity_Byte);
                may_low_storage = false;
            }
        }

        // Published through Utils for other code; Stop_Record clears it first thing.
        Utils.current_file = new File(current_video.path);

        // prepare failures release the recorder here and return false; Start_Record then calls
        // releaseMediaRecorder again, which finds nothing to do.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * reset before release returns the recorder to its idle state. The camera is relocked only
     * when a recorder existed, which returns it to this process's own use. Without a recorder,
     * nothing happens.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }

    /**
     * True for 5 s after a manual stop; onGPSUpdate skips its whole start branch meanwhile, so a
     * moving car does not restart recording at once.
     */
    boolean delay_record_on_moving = false;

    private void delay_auto_record() {
        delay_record_on_moving = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_record_on_moving = false;
            }
        }, 5000);
    }

    /**
     * True for 8 s after a manual stop, which keeps the motion callback from restarting recording.
     */
    boolean delay_record_when_motion_detect = false;

    private void delay_auto_record_when_motion_detect() {
        delay_record_when_motion_detect = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_record_when_motion_detect = false;
            }
        }, 8000);
    }

    /**
     * True for 1.5 s after a successful start; the record button is also disabled for that time.
     */
    boolean delay_press_record = false;

    private void delay_press_record_button() {
        delay_press_record = true;
        btn_round_record.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_press_record = false;
                btn_round_record.setEnabled(true);
            }
        }, 1500);
    }

    /**
     * A manual stop turns looping off and starts both auto-start cooldowns; a manual start turns
     * looping on. Either action is ignored within 1.5 s of the last start.
     */
    View.OnClickListener captrureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // if recording, stop record, else start record
            if (Utils.recording) {
                if (delay_press_record) return;
                delay_auto_record();
                delay_auto_record_when_motion_detect();
                is_Loop_Record = false;
                Stop_Record();
                btn_switch_camera.setVisibility(View.VISIBLE);
                btn_mic.setVisibility(View.VISIBLE);
            } else {
                if (delay_press_record) return;
                is_Loop_Record = true;
                Start_Record();
            }
        }
    };

    private boolean is_flash_on = false;
    /**
     * Switches torch mode on the current camera through its parameters; mCamera must be open.
     */
    View.OnClickListener flashCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (is_flash_on) {
                is_flash_on = false;
                btn_flash.setImageResource(R.drawable.ic_flash_off_black_24dp);
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(p);
            } else {
                is_flash_on = true;
                btn_flash.setImageResource(R.drawable.ic_flash_on_black_24dp);
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(p);
            }
        }
    };

    /**
     * Only when idle and with more than one camera: releases the current camera and lets
     * chooseCamera open one facing the other way.
     */
    View.OnClickListener switchCameraListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Utils.recording) {
                if (Camera.getNumberOfCameras() > 1) {
                    releaseCameraAndPreview();
                    chooseCamera();
                } else {
                    Toast toast = Toast.makeText(RecordFragment.this.getActivity(), "Sorry, your phone has only one camera!", Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        }
    };

    /**
     * Opens the first camera facing opposite to cameraFront, attaches it to the preview and stores
     * its id. Flash controls are shown for the back camera when a flash exists and hidden for the
     * front one. If no camera faces that way, nothing is opened and -1 is stored, which onResume
     * reads as no choice made.
     */
    public void chooseCamera() {
        if (cameraFront) {
            int cameraId = findBackFacingCamera();
            current_cameraId = cameraId;
            if (cameraId >= 0) {
                mCamera = Camera.open(cameraId);
                cameraPreview.refreshCamera(mCamera);
                current_cameraId = cameraId;
                if (Utils.check_flash_available()) {
                    btn_flash.setVisibility(View.VISIBLE);
                    txt_flash.setVisibility(View.VISIBLE);
                }
                cameraFront = false;
            }
        } else {
            int cameraId = findFrontFacingCamera();
            current_cameraId = cameraId;
            if (cameraId >= 0) {
                mCamera = Camera.open(cameraId);
                cameraPreview.refreshCamera(mCamera);
                current_cameraId = cameraId;

                btn_flash.setVisibility(View.GONE);
                txt_flash.setVisibility(View.GONE);

                cameraFront = true;
            }
        }

        Utils.setCameraID(current_cameraId);
    }

    /**
     * A HandlerThread, started in its constructor, whose handler opens the camera away from the
     * calling thread. openCamera posts the open and then blocks in wait() until the posted task
     * calls notify. Both calls need this object's monitor, which newOpenCamera holds by
     * synchronizing on the thread object.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            mHandler = new Handler(getLooper());
        }

        synchronized void notifyCameraOpened() {
            notify();
        }

        void openCamera(final int id) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    oldOpenCamera(id);
                    notifyCameraOpened();
                }
            });
            try {
                // wait releases the monitor, which lets the synchronized notifyCameraOpened run;
                // an interrupt just ends the wait.
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private CameraHandlerThread mThread = null;

    /**
     * Creates the camera thread once and reuses it, blocking until the open has run; the result is
     * in the static mCamera.
     */
    private void newOpenCamera(int id) {
        if (mThread == null) {
            mThread = new CameraHandlerThread();
        }

        synchronized (mThread) {
            mThread.openCamera(id);
        }
    }

    /**
     * Static because the static nested thread class calls it. A failed open is swallowed and
     * leaves mCamera unchanged.
     */
    private static void oldOpenCamera(int id) {
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Ignored when already recording. Checks storage, prepares a new recorder, sets the segment's
     * lock state, hides controls that must not change during a segment, starts the recorder and
     * the one-second timer, and starts the 1.5 s button cooldown. On any failure, recording stays
     * off.
     */
    private void Start_Record() {
        if (Utils.recording) {
            return;
        }

        // init String Builder again
        strBuilder = new StringBuilder();
        strBuilder_map = new StringBuilder();

        // lock orientation
        lock_orientation();

        // STOP_RECDORD_BY_LOCK_REACH_MAX_CAPACITY shows the capacity dialog without stopping
        // anything, since no recording is running yet.
        if (Utils.lock_reach_max_capacity()) {
            HandlerUtil.sendMessage(handler_record_page, HandlerUtil.STOP_RECDORD_BY_LOCK_REACH_MAX_CAPACITY);

            is_Loop_Record = false;
            Utils.recording = false;
            btn_record.setBackgroundResource(R.drawable.bg_btn_record);
            txt_rec.setVisibility(View.INVISIBLE);
            Utils.LOCK_RECORD = true;
            reset_orientation();
            return;
        } else if (!Utils.get_use_free_storage()) {
            // Without the free-storage setting, less than 10 of whatever unit
            // FileUtils.getAvailableSpace reports refuses to start and reports low storage.
            if (FileUtils.getAvailableSpace() < 10) {
                HandlerUtil.sendMessage(handler_record_page, HandlerUtil.STOP_RECDORD_BY_LOW_STORAGE);

                is_Loop_Record = false;
                Utils.recording = false;
                btn_record.setBackgroundResource(R.drawable.bg_btn_record);
                txt_rec.setVisibility(View.INVISIBLE);
                Utils.LOCK_RECORD = true;
                reset_orientation();
                return;
            }
        }
        // Reached only when storage allows, so LOCK_RECORD is cleared for this attempt.
        Utils.LOCK_RECORD = false;

        if (!prepareMediaRecorder()) {
            Toast.makeText(getActivity(), "Failed", Toast.LENGTH_LONG).show();
            releaseMediaRecorder();
            reset_orientation();
            return;
        }

        frm_btn_lock_video.setVisibility(View.VISIBLE);
        // While IMPACT_DETECTION is true, which covers every looped segment after an impact,
        // segments begin locked when lock-on-impact is on. Otherwise each segment begins unlocked.
        if (IMPACT_DETECTION && Utils.getLockVideoOnImpact()) {
            lock_video = 1;
            btn_lock_video.setBackgroundResource(R.drawable.ic_lock_outline_black_24dp);
        } else {
            lock_video = 0;
            btn_lock_video.setBackgroundResource(R.drawable.ic_lock_open_black_24dp);
        }

        try {
            // Set UI
            MainActivity.hide_layot_tabs();
            if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
                frm_btn_video.setVisibility(View.GONE);
                frm_btn_settings.setVisibility(View.GONE);
            }
            btn_switch_camera.setVisibility(View.GONE);
            btn_mic.setVisibility(View.GONE);
            txt_switch_camera.setVisibility(View.GONE);
            txt_mic.setVisibility(View.GONE);
            btn_record.setBackgroundResource(R.drawable.bg_btn_stop_record);
            txt_rec.setVisibility(View.VISIBLE);

            // Set before start so max-duration and max-size events reach onInfoListener.
            mediaRecorder.setOnInfoListener(onInfoListener);
            mediaRecorder.start();
            // Set only once start has succeeded; an exception before this leaves recording off.
            Utils.recording = true;
            // init timer
            txt_timer.setText("00:00");
            TIME_TICK = 0;
            // The first tick comes one second after start, which matches the cue ending at tick 1.
            handlerTimer.postDelayed(runTimer, 1000);

            delay_press_record_button();
        } catch (Exception e) {
            // Undoes the UI and state changes made above, so the screen returns to its idle
            // layout.
            e.printStackTrace();
            releaseMediaRecorder();
            is_Loop_Record = false;
            Utils.recording = false;
            btn_record.setBackgroundResource(R.drawable.bg_btn_record);
            txt_rec.setVisibility(View.INVISIBLE);
            MainActivity.show_layot_tabs();
            if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
                frm_btn_video.setVisibility(View.VISIBLE);
                frm_btn_settings.setVisibility(View.VISIBLE);
            }
            btn_switch_camera.setVisibility(View.VISIBLE);
            btn_mic.setVisibility(View.VISIBLE);
            txt_switch_camera.setVisibility(View.VISIBLE);
            txt_mic.setVisibility(View.VISIBLE);
            frm_btn_lock_video.setVisibility(View.INVISIBLE);
            reset_orientation();
        }

    }

    /**
     * Restores the idle controls, stops the timer, writes both subtitle files, stops and releases
     * the recorder, and saves the Video record in the background. It then either starts the next
     * segment or clears IMPACT_DETECTION. current_video must already be set by
     * prepareMediaRecorder.
     */
    private void Stop_Record() {
        Utils.LOG("STOP");
        Utils.current_file = null;

        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            MainActivity.show_layot_tabs();
        } else {
            frm_btn_video.setVisibility(View.VISIBLE);
            frm_btn_settings.setVisibility(View.VISIBLE);
        }
        btn_switch_camera.setVisibility(View.VISIBLE);
        btn_mic.setVisibility(View.VISIBLE);
        txt_switch_camera.setVisibility(View.VISIBLE);
        txt_mic.setVisibility(View.VISIBLE);
        frm_btn_lock_video.setVisibility(View.INVISIBLE);
        record_on_moving = false;
        // Duration is the tick count in seconds, with 0 raised to 1. Stopping before the first
        // tick records 1; 75 ticks record 75.
        current_video.duration = (TIME_TICK == 0) ? 1 : TIME_TICK;
        handlerTimer.removeCallbacks(runTimer);
        txt_timer.setText("00:00");
        TIME_TICK = 0;
        // write subtitle files
        FileTxt.WriteToFile(strBuilder.toString(), current_video.srtFilepath);
        FileTxt.WriteToFile(strBuilder_map.toString(), current_video.srtFilepath + "map");

        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
                // example right after start; the exception is only logged.
                mediaRecorder.stop();
                Utils.LOG("STOP 1");
            } catch (RuntimeException stopException) {
                stopException.printStackTrace();
                Utils.LOG("STOP 2");
            }
        }
        // The release comes before Save_Video_infor, so the file is finished before its size is
        // read and a thumbnail is made.
        releaseMediaRecorder();
        Save_Video_infor();
        Utils.recording = false;

        // swap UI
        btn_record.setBackgroundResource(R.drawable.bg_btn_record);
        txt_rec.setVisibility(View.INVISIBLE);
        reset_orientation();
        // Reattaches the preview's frame callback now that the camera is back from the recorder.
        cameraPreview.Set_Preview_callback();
        if (is_Loop_Record) {
            // With looping on, the next segment starts at once; Start_Record checks storage again.
            Start_Record();
        } else
            IMPACT_DETECTION = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // compareAndSet admits one event at a time; computing is cleared at the end.
        if (!computing.compareAndSet(false, true)) return;

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            grav[0] = event.values[0];
            grav[1] = event.values[1];
            grav[2] = event.values[2];

            // This is the sum of the axes, not the magnitude. Readings 1, 9.8 and 0.5 sum to 11.3;
            // a next sum of 32 differs by 20.7, which exceeds 20 and counts as an impact.
            float gravity = (grav[0] + grav[1] + grav[2]);

            // a sudden jump in summed acceleration counts as an impact
            if (Math.abs(gravity - prevGrav) > 20) {
                // An impact starts recording only when idle, enabled in settings, on the visible
                // page, and not already flagged. IMPACT_DETECTION is cleared in Stop_Record once
                // looping ends, or here when the start fails, so a second impact during a looped
                // session does not restart anything.
                if (!Utils.recording && Utils.getRecordOnImpact() && isVisibleToUser && !IMPACT_DETECTION) {
                    Utils.LOG("IMPACT_DETECTION true");
                    IMPACT_DETECTION = true;
                    is_Loop_Record = true;
                    Start_Record();
                    // If Start_Record refused, the flag drops back to false, so a later impact can
                    // try again.
                    IMPACT_DETECTION = Utils.recording;
                } else if (Utils.getLockVideoOnImpact() && Utils.recording) {
                    lock_video = 1;
                    Utils.LOG("" + Utils.getLockVideoOnImpact());
                }

            }

            // Updated on every accelerometer event, impacts included, so each comparison is
            // against the immediately previous event.
            prevGrav = gravity;
        }

        computing.set(false);
    }

    /**
     * A null sensor throws NullPointerException. Only unreliable accuracy from a magnetic-field
     * sensor is logged; nothing else reacts.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        if (sensor == null) {
            throw new NullPointerException();
        }
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                Utils.LOG("Compass data unreliable");
            }
        }
    }

    /**
     * current_video is copied to a final local before the thread starts, so the next segment's
     * prepareMediaRecorder can replace the field without affecting this save. The database row and
     * thumbnail are written only when the video file exists, with the size read from the file.
     */
    private void Save_Video_infor() {
        current_video.lock = lock_video;

        final Video video = current_video;

        new Thread(new Runnable() {
            public void run() {
                File file_video = new File(video.path);
                if (file_video.exists()) {
                    video.size = file_video.length();
                    Utils.mVideosDatabase.insert_video(video);

                    Bitmap bm = ThumbnailUtils.createVideoThumbnail(video.path, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (bm != null)
                        BitmapUtils.save_video_thumb(bm, video.thumb);
                }
            }
        }).start();
    }

    /**
     * Max duration just ends the segment, so looping continues. Max file size sets LOCK_RECORD
     * first. In free-space mode it then ends the segment and keeps looping. When free space was
     * the limit otherwise, it stops looping and reports low storage.
     */
    private MediaRecorder.OnInfoListener onInfoListener = new MediaRecorder.OnInfoListener() {

        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Stop_Record();
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                Utils.LOG("MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                Utils.LOCK_RECORD = true;
                if (may_low_storage) {
                    if (Utils.get_use_free_storage()) {
                        // always record with the free available space
                        Stop_Record();
                    } else {
                        is_Loop_Record = false;
                        Stop_Record();
                        HandlerUtil.sendMessage(handler_record_page, HandlerUtil.STOP_RECDORD_BY_LOW_STORAGE);
                    }
                } else {
                    // When the cap was the limit, looping is ended and a dialog shown only if the
                    // database holds no videos; otherwise the segment is saved and looping goes
                    // on. Minutes are whole: 150 ticks give 2.
                    if (Utils.mVideosDatabase.get_total_files() == 0) {
                        // Integer division: 150 ticks give 2 minutes.
                        int minute = TIME_TICK / 60;
                        is_Loop_Record = false;
                        Stop_Record();
                        show_dialog(minute);
                    } else {
                        Stop_Record();
                    }
                }
            }
        }
    };

    /**
     * Lists the supported profiles from 1080P down to QCIF and maps the first three to HIGH,
     * MEDIUM and LOW. A camera with 720P, 480P, CIF and QCIF gets 720P, 480P and CIF. With only
     * 720P and 480P, LOW repeats 480P. With none, the generic QUALITY_HIGH and QUALITY_LOW
     * profiles are used.
     */
    private void getSupportedVideoQuality(int cameraId) {
        List<Integer> videoQuality = new ArrayList<Integer>();
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            videoQuality.add(CamcorderProfile.QUALITY_1080P);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            videoQuality.add(CamcorderProfile.QUALITY_720P);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            videoQuality.add(CamcorderProfile.QUALITY_480P);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            videoQuality.add(CamcorderProfile.QUALITY_QVGA);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
            videoQuality.add(CamcorderProfile.QUALITY_CIF);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
            videoQuality.add(CamcorderProfile.QUALITY_QCIF);
        }
        Utils.LOG("getSupportedVideoQuality " + videoQuality.size());

        if (videoQuality.size() >= 3) {
            Utils.QUALITY_HIGH = videoQuality.get(0);
            Utils.QUALITY_MEDIUM = videoQuality.get(1);
            Utils.QUALITY_LOW = videoQuality.get(2);
        } else if (videoQuality.size() == 2) {
            Utils.QUALITY_HIGH = videoQuality.get(0);
            Utils.QUALITY_MEDIUM = videoQuality.get(1);
            Utils.QUALITY_LOW = videoQuality.get(1);
        } else if (videoQuality.size() == 1) {
            Utils.QUALITY_HIGH = videoQuality.get(0);
            Utils.QUALITY_MEDIUM = videoQuality.get(0);
            Utils.QUALITY_LOW = videoQuality.get(0);
        } else {
            Utils.QUALITY_HIGH = CamcorderProfile.QUALITY_HIGH;
            Utils.QUALITY_MEDIUM = CamcorderProfile.QUALITY_LOW;
            Utils.QUALITY_LOW = CamcorderProfile.QUALITY_LOW;
        }
    }

    /**
     * Boxed Doubles starting at 0, written by both onGPSUpdate and the map's location listener and
     * read by runTimer and the map button.
     */
    private Double latitude = Double.valueOf(0), longitude = Double.valueOf(0);

    /**
     * Shows the speed, then compares its km/h value with two thresholds. Above SPEED_START_RECORD
     * it may cover the screen and start recording. Below SPEED_STOP_RECORD it stops only a
     * speed-started recording and uncovers the screen. Between the two, nothing changes, and the 5
     * s cooldown after a manual stop suppresses the start branch.
     */
    @Override
    public void onGPSUpdate(Location location) {
        // speed
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        speed = location.getSpeed();
        // convert speed
        String text = "" + roundDecimal(convertSpeed(speed), 2);
        String unitString = measurementUnitString(Utils.getMeasurementMph() ? 1 : 0);
        txt_speed.setText(text + " " + unitString);
        // convertSpeed_kmh always uses index 0, so the thresholds do not depend on the unit
        // preference.
        if (convertSpeed_kmh(speed) > Constants.SPEED_START_RECORD && !delay_record_on_moving) {
            if (Utils.getTurnOffMonitoWhileDriving() && !is_turned_off_monitor && !delay_turn_off_monitor_while_moving) {
                MainActivity.layout_cover.setVisibility(View.VISIBLE);
                is_turned_off_monitor = true;
            }
            // While recording is locked for capacity, each update above the threshold replaces the
            // previous toast, and nothing starts.
            if (Utils.LOCK_RECORD) {
                if (toast_cant_record != null)
                    toast_cant_record.cancel();
                toast_cant_record = Toast.makeText(getActivity(), "Not enough Max capacity to continue this process.", Toast.LENGTH_SHORT);
                toast_cant_record.show();
                return;
            } else if (!Utils.recording && Utils.getRecordWhenMoving() && isVisibleToUser) {
                // auto record
                Start_Record();
                // Marks the session as speed-started, so the low-speed branch may stop it.
                record_on_moving = true;
            }
        } else if (convertSpeed_kmh(speed) < Constants.SPEED_STOP_RECORD) {
            if (Utils.recording && record_on_moving) {
                Stop_Record();
            }

            if (Utils.getTurnOffMonitoWhileDriving() && is_turned_off_monitor) {
                MainActivity.layout_cover.setVisibility(View.INVISIBLE);
                is_turned_off_monitor = false;
            }
        }
    }

    // location
    private double roundDecimal(double d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Converts the given speed in meters/second into the user's current unit preference.
     *
     * @param speed the speed to convert in meters/second
     * @return <tt>double</tt>
     **/
    private double convertSpeed(double speed) {
        // The meters-per-second value is multiplied by HOUR_MULTIPLIER and by the UNIT_MULTIPLIERS
        // entry at index 1 for MPH or 0 otherwise.
        return speed * Constants.HOUR_MULTIPLIER * Constants.UNIT_MULTIPLIERS[Utils.getMeasurementMph() ? 1 : 0];
    }

    private double convertSpeed_kmh(double speed) {
        return speed * Constants.HOUR_MULTIPLIER * Constants.UNIT_MULTIPLIERS[0];
    }

    /**
     * 0 gives KM/h, 1 gives MPH, and any other value gives an empty string.
     */
    private String measurementUnitString(int speedUnit) {
        return (speedUnit == 0) ? "KM/h" : (speedUnit == 1) ? "MPH" : "";
    }

    /**
     * STOP_RECDORD_BY_CANT_DELETE_OLDEST_VIDEOS stops recording and shows the capacity dialog,
     * STOP_RECDORD_BY_LOCK_REACH_MAX_CAPACITY shows it without stopping, and
     * STOP_RECDORD_BY_LOW_STORAGE shows low storage. All three clear looping and set LOCK_RECORD.
     * DELAY_TURN_OFF_MONITOR uncovers the screen with a 5 s grace before it can be covered again.
     * ORIENTATION_CHANGE reapplies display orientation when idle and visible.
     */
    private final Handler handler_record_page = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HandlerUtil.STOP_RECDORD_BY_CANT_DELETE_OLDEST_VIDEOS: {
                    is_Loop_Record = false;
                    Utils.LOCK_RECORD = true;
                    // Only this message stops a running recording; since looping was cleared
                    // above, Stop_Record does not start another.
                    if (Utils.recording)
                        Stop_Record();
                    String message = getResources().getString(R.string.not_enough_max_capacity);
                    show_dialog_cant_record(message);
                }
                break;
                case HandlerUtil.STOP_RECDORD_BY_LOCK_REACH_MAX_CAPACITY: {
                    is_Loop_Record = false;
                    Utils.LOCK_RECORD = true;
                    String message = getResources().getString(R.string.not_enough_max_capacity);
                    show_dialog_cant_record(message);
                }
                break;
                case HandlerUtil.STOP_RECDORD_BY_LOW_STORAGE: {
                    is_Loop_Record = false;
                    Utils.LOCK_RECORD = true;
                    String message = getResources().getString(R.string.low_storage);
                    show_dialog_cant_record(message);
                }
                break;
                case HandlerUtil.DELAY_TURN_OFF_MONITOR: {
                    if (isVisibleToUser) {
                        // Starts the 5 s window, and clearing is_turned_off_monitor lets
                        // onGPSUpdate cover the screen again once it ends.
                        delay_turn_off_monitor();
                        is_turned_off_monitor = false;
                    }
                }
                break;
                case HandlerUtil.ORIENTATION_CHANGE: {
                    if (!Utils.recording && isVisibleToUser)
                        Utils.setCameraDisplayOrientation(RecordFragment.this.getActivity(), current_cameraId, mCamera);

                }
                break;
            }
            // Returning false lets Handler.handleMessage run as well; for a plain Handler it does
            // nothing.
            return false;
        }
    });


    /**
     * Dismisses any earlier page dialog, so only one is shown. A minute of 0 uses the message
     * without a number; otherwise the minute is formatted into the other string. Both buttons only
     * close the dialog.
     */
    private void show_dialog(int minute) {
        if (dialog_page_record != null) dialog_page_record.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordFragment.this.getActivity());
        String message;
        if (minute == 0) {
            message = getResources().getString(R.string.not_enough_max_capacity_2);
        } else {
            message = String.format(getResources().getString(R.string.not_enough_max_capacity_3), minute);
        }

        builder.setMessage(message);
        String ok = getResources().getString(R.string.ok);
        String cancel = getResources().getString(R.string.cancel);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog_page_record = builder.create();
        dialog_page_record.show();
    }

    /**
     * Dismisses any earlier page dialog and shows the given message with a single OK button that
     * only closes it.
     */
    private void show_dialog_cant_record(String message) {
        if (dialog_page_record != null) dialog_page_record.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordFragment.this.getActivity());
        builder.setMessage(message);
        String ok = getResources().getString(R.string.ok);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog_page_record = builder.create();
        dialog_page_record.show();
    }

    /**
     * DELAY_TURN_OFF_MONITOR is not removed here, so a pending uncover message still runs after
     * onStop.
     */
    private void stop_handler_record_page() {
        handler_record_page.removeMessages(HandlerUtil.STOP_RECDORD_BY_CANT_DELETE_OLDEST_VIDEOS);
        handler_record_page.removeMessages(HandlerUtil.STOP_RECDORD_BY_LOCK_REACH_MAX_CAPACITY);
        handler_record_page.removeMessages(HandlerUtil.STOP_RECDORD_BY_LOW_STORAGE);
        handler_record_page.removeMessages(HandlerUtil.ORIENTATION_CHANGE);
    }

    /**
     * Pins the activity to its current orientation, using the display size to detect devices whose
     * natural orientation is landscape. Rotation 0 with a 1920x1080 size requests LANDSCAPE;
     * rotation 90 with 1080x1920 requests REVERSE_PORTRAIT.
     */
    private void lock_orientation() {
        Activity activity = this.getActivity();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (activity != null) {
            if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0)//portrait
            {
                if (size.x > size.y) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90)//landscape
            {
                if (size.y > size.x) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180)//portrait reverse
            {
                if (size.x > size.y) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
            } else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)//landscape reverse
            {
                if (size.y > size.x) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }
    }

    /**
     * Returns orientation control to the sensor and, when idle, reapplies the display orientation
     * for the current camera.
     */
    private void reset_orientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if (!Utils.recording)
            Utils.setCameraDisplayOrientation(RecordFragment.this.getActivity(), current_cameraId, mCamera);
    }

    /**
     * Chooses JPEG at quality 100 when supported and RGB_565 otherwise, the last listed picture
     * size, and automatic white balance, flash, scene and focus. All of it is applied in a single
     * setParameters call.
     */
    private void setCameraDefaults() {
        Camera.Parameters parameters = mCamera.getParameters();


        if (parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
        } else {
            parameters.setPictureFormat(ImageFormat.RGB_565);
        }

        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

        // Use the last supported size
        Camera.Size smallestSize = sizes.get(sizes.size() - 1);
        parameters.setPictureSize(smallestSize.width, smallestSize.height);

        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(parameters);
    }

    /**
     * Keeps latitude and longitude current from the map's my-location layer, as a second source
     * alongside GPSManager.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {

        @Override
        public void onMyLocationChange(Location location) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    };

    /**
     * Stores the map for the map button, turns on the my-location layer and its button, and
     * registers the listener above. setMyLocationEnabled throws SecurityException without location
     * permission.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        mMap.setOnMyLocationChangeListener(myLocationChangeListener);
    }

    private void centerMapOnMyLocation() {

    }
}
