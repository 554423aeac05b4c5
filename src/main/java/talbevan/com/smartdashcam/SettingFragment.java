/*
 * Builds the settings page from the saved values and writes each change back through Utils as soon
 * as a control reports it. Every spinner and check box uses this fragment as its listener, and two
 * switch statements dispatch on the view id. The loop-time and capacity spinners map positions to
 * integer arrays loaded in onCreateView, while quality and theme store the position itself.
 * Turning on auto upload either requests the accounts permission or asks the main activity to
 * connect Google Drive. The outcome returns as messages to handler_page_setting, which onStart
 * publishes through HandlerUtil.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import talbevan.com.smartdashcam.purchase.PurchaseUtils;
import talbevan.com.smartdashcam.utils.CheckAuthAsyncTask;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

/**
 * The settings page: one control a setting, showing the saved value and saving each change
 * through Utils.
 */
public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    // Request code that MainActivity.onRequestPermissionsResult handles
    private static final int PERMISSION_GET_ACCOUNTS_CODE = 5;

    private int[] loop_times;
    private int[] max_capacities;
    private CheckBox chk_auto_upload;
    private TextView txt_account;
    private View btn_buy_full_version;

    /**
     * Runs as the pager shows this page; the activity can still be null if the hint arrives before
     * the fragment is attached, hence the check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // 2 is the settings page in the numbering documented on Utils.current_page.
            Utils.current_page = 2;
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Publishes this page's handler in a static field so the main activity can post connection
        // results and purchase state here; it is set again on every start.
        HandlerUtil.handler_page_setting = handler_page_setting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        // Spinner positions index these arrays, so the spinner entries and the value arrays must
        // stay the same length and order.
        loop_times = getResources().getIntArray(R.array.loop_time_values);
        max_capacities = getResources().getIntArray(R.array.max_capacity_values);

        // The saved minutes or gigabytes are turned back into a position; a value missing from the
        // array gives -1, which bind_spinner turns into the first entry.
        bind_spinner(v, R.id.spn_loop_time, index_of(loop_times, Utils.getLoopTime()));
        bind_spinner(v, R.id.spn_max_capacity, index_of(max_capacities, Utils.getMaxCapacity()));
        bind_spinner(v, R.id.spn_quality, Utils.getQualityImage());
        bind_spinner(v, R.id.spn_theme, Utils.getThemeIndex());

        bind_check(v, R.id.chk_use_free_storage, Utils.get_use_free_storage());
        // The SD card option is shown only when FileUtils reports a card.
        bind_check(v, R.id.chk_save_sd_card, Utils.getSaveSdCard())
                .setVisibility(FileUtils.check_SD_Card() ? View.VISIBLE : View.GONE);
        bind_check(v, R.id.chk_record_audio, Utils.getRecordWithAudio());
        bind_check(v, R.id.chk_record_speed, Utils.getRecordWithSpeed());
        bind_check(v, R.id.chk_measurement_mph, Utils.getMeasurementMph());
        bind_check(v, R.id.chk_record_when_moving, Utils.getRecordWhenMoving());
        bind_check(v, R.id.chk_record_on_impact, Utils.getRecordOnImpact());
        bind_check(v, R.id.chk_lock_video_on_impact, Utils.getLockVideoOnImpact());
        bind_check(v, R.id.chk_record_when_motion, Utils.getRecordWhenMotionIsDetected());
        bind_check(v, R.id.chk_turn_off_monitor, Utils.getTurnOffMonitoWhileDriving());
        // Kept so a cancelled Drive connection can untick it from the handler.
        chk_auto_upload = bind_check(v, R.id.chk_auto_upload, Utils.getAutoUploadGoogleDrive());
        bind_check(v, R.id.chk_cellular_upload, Utils.getCellularDataUpload());

        txt_account = (TextView) v.findViewById(R.id.txt_account);
        // Null when no account is connected, which leaves the text empty.
        txt_account.setText(Utils.getAccountNameGGD());

        btn_buy_full_version = v.findViewById(R.id.btn_buy_full_version);
        // The button stays only in the free build when no purchase is recorded.
        if (Utils.IS_FULL_VERSION || PurchaseUtils.get_purchase_status(getActivity().getApplicationContext())) {
            btn_buy_full_version.setVisibility(View.GONE);
        }
        btn_buy_full_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.BUY_FULL_VERSION);
            }
        });
        return v;
    }

    /**
     * Selects before attaching the listener, so restoring the saved value is not itself reported
     * as a change to this fragment.
     */
    private void bind_spinner(View root, int id, int position) {
        Spinner spinner = (Spinner) root.findViewById(id);
        // Negative positions from index_of fall back to 0.
        spinner.setSelection(Math.max(position, 0), false);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * setChecked runs before the listener is attached, so restoring the saved state neither writes
     * it back nor starts the Drive permission flow.
     */
    private CheckBox bind_check(View root, int id, boolean checked) {
        CheckBox check = (CheckBox) root.findViewById(id);
        check.setChecked(checked);
        check.setOnCheckedChangeListener(this);
        return check;
    }

    /**
     * Linear search returning the first matching index, or -1 when absent or the array is empty.
     */
    private static int index_of(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spn_loop_time:
                // position indexes loop_times, filled in onCreateView, so the stored value is the
                // minutes itself, not the position.
                Utils.setLoopTime(loop_times[position]);
                break;
            case R.id.spn_max_capacity:
                Utils.setMaxCapacity(max_capacities[position]);
                break;
            case R.id.spn_quality:
                // Stores the position: 0 low, 1 medium, 2 high, as Utils documents.
                Utils.setQualityImage(position);
                break;
            case R.id.spn_theme:
                // Skips a report of the theme already saved, so the main activity is told to
                // change theme only on a real change.
                if (position != Utils.getThemeIndex()) {
                    Utils.setThemeIndex(position);
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.CHANGE_THEME);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
            case R.id.chk_use_free_storage:
                Utils.set_use_free_storage(checked);
                break;
            case R.id.chk_save_sd_card:
                Utils.setSaveSdCard(checked);
                break;
            case R.id.chk_record_audio:
                Utils.setRecordWithAudio(checked);
                break;
            case R.id.chk_record_speed:
                Utils.setRecordWithSpeed(checked);
                break;
            case R.id.chk_measurement_mph:
                Utils.setMeasurementMph(checked);
                break;
            case R.id.chk_record_when_moving:
                Utils.setRecordWhenMoving(checked);
                break;
            case R.id.chk_record_on_impact:
                Utils.setRecordOnImpact(checked);
                break;
            case R.id.chk_lock_video_on_impact:
                Utils.setLockVideoOnImpact(checked);
                break;
            case R.id.chk_record_when_motion:
                Utils.setRecordWhenMotionIsDetected(checked);
                break;
            case R.id.chk_turn_off_monitor:
                Utils.setTurnOffMonitoWhileDriving(checked);
                break;
            case R.id.chk_cellular_upload:
                Utils.setCellularDataUpload(checked);
                break;
            case R.id.chk_auto_upload:
                // Saved before the permission or connection outcome is known; a later
                // CANCEL_CONNECT_GOOGLE_DRIVE unticks the box, which comes back here and saves
                // false.
                Utils.setAutoUploadGoogleDrive(checked);
                if (checked) {
                    // Without GET_ACCOUNTS the request goes to the activity, whose result handler
                    // uses PERMISSION_GET_ACCOUNTS_CODE; with it the main activity connects
                    // straight away.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_GET_ACCOUNTS_CODE);
                    } else {
                        HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.CONNECT_GOOGLE_DRIVE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the looper of the thread constructing the fragment; returning false lets Handler's own
     * handleMessage run as well.
     */
    private final Handler handler_page_setting = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HandlerUtil.ALOW_GOOGLE_DRIVE:
                    // Sent once the accounts permission is granted, so the connection starts the
                    // same way as when it already was.
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.CONNECT_GOOGLE_DRIVE);
                    break;
                case HandlerUtil.CONNECT_GOOGLE_DRIVE_SUCCESSFUL:
                    // The account name has just been stored, so it is read again for display.
                    txt_account.setText(Utils.getAccountNameGGD());
                    // a needed consent screen opens at once
                    new CheckAuthAsyncTask((MainActivity) getActivity()).execute();
                    break;
                case HandlerUtil.CANCEL_CONNECT_GOOGLE_DRIVE:
                    // Unticking fires onCheckedChanged, which saves the option as off.
                    chk_auto_upload.setChecked(false);
                    break;
                case HandlerUtil.HIDE_BUY_FULL_VERSION_BUTTON:
                    btn_buy_full_version.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
}
