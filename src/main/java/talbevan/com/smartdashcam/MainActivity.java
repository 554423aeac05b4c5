/*
 * Hosts the app's four pages and ties together ads, Google Drive sign-in, in-app billing and a
 * background storage watcher. Tab buttons and handler messages from the pages choose the current
 * page in a non-swipeable pager, and each choice also decides whether ads show. Pages reach the
 * activity through handler_main_activity, and the activity sends messages back to the record and
 * setting page handlers through HandlerUtil. The activity itself is the Runnable of a watcher
 * thread. Every two seconds that thread may start a Drive upload and, while recording, deletes the
 * oldest video when storage limits are passed. onResume starts the watcher, onPause stops it, and
 * the static fields filled in onCreate must be set before the static helpers run.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import talbevan.com.smartdashcam.View.NonSwipeableViewPager;
import talbevan.com.smartdashcam.purchase.IabHelper;
import talbevan.com.smartdashcam.purchase.IabResult;
import talbevan.com.smartdashcam.purchase.Inventory;
import talbevan.com.smartdashcam.purchase.Purchase;
import talbevan.com.smartdashcam.purchase.PurchaseUtils;
import talbevan.com.smartdashcam.utils.BrightnessListener;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.UploadAsyncTask;
import talbevan.com.smartdashcam.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Implements Runnable so that the activity's own run method is the body of the watcher thread
 * started in onResume.
 */
public class MainActivity extends AppCompatActivity implements Runnable {

    /**
     * Returned by getCount, so it must match the four cases handled in getItem (positions 0 to 3).
     */
    private static final int NUM_PAGES = 4;
    private NonSwipeableViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Static so the static show_layot_tabs and hide_layot_tabs can reach it; it holds the view of
     * the most recently created activity.
     */
    private static FrameLayout layout_tabs;
    private AdView mAdView;

    /**
     * Assigned in onCreate and used by the static Check_GPS_Open and by
     * restore_brightness_default, so neither works before onCreate has run.
     */
    private static Context context;
    private static ContentResolver cResolver;
    /**
     * Public and static, so code outside this class can reach it; the click listener set in
     * onCreate hides it again.
     */
    public static FrameLayout layout_cover;
    private ImageView btn_tab_record;
    private ImageView btn_tab_play;
    private ImageView btn_tab_setting;
    private ImageView btn_tab_help;

    private AnimationDrawable banner_Animation;
    private ImageView image_banner;
    private RelativeLayout layout_main;
    /**
     * Volatile because the UI thread writes it in onPause and onResume while the watcher thread
     * reads it on every pass.
     */
    private volatile boolean is_running = true;
    // the one watcher loop that runs; an older loop ends when onResume starts a newer one
    private volatile Thread watcher;

    /**
     * The only OAuth scope handed to the account credential built in onCreate.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.file"};
    GoogleAccountCredential credential;
    public Drive mService;

    /**
     * The transport and JSON factory are shared by the Drive client built in onCreate.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    // Request code for the Google Account Picker Activity
    public static final int REQUEST_ACCOUNT_PICKER = 11000;
    /**
     * onActivityResult handles these three request codes itself; every other code falls through to
     * the billing helper.
     */
    public static final int REQUEST_AUTHORIZATION = 11001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 11002;

    // Permission for accessing accounts
    private static String[] PERMISSION_GET_ACCOUNTS = {Manifest.permission.GET_ACCOUNTS,};
    /**
     * Compared against the request code in onRequestPermissionsResult to find the
     * accounts-permission reply.
     */
    private static int PERMISSION_GET_ACCOUNTS_CODE = 5;
    // Permission for accessing writing files
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // Permission for accessing location
    private static String[] PERMISSIONS_ACCESS_FINE_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    // Permission for accessing camera
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
    };
    // Permission for accessing audio
    private static String[] PERMISSION_AUDIO = {
            Manifest.permission.RECORD_AUDIO,
    };
    // Permission for writing system settings
    private static String[] PERMISSION_WRITE_SETTING = {
            Manifest.permission.WRITE_SETTINGS,
    };

    /**
     * Starts from the stored purchase status in onCreate, then the inventory query and the
     * purchase listener overwrite it.
     */
    private boolean mIs_Purchase = false;
    /**
     * Not assigned anywhere else in this class, so the ad-loading branch in onCreate always runs
     * when the app is neither the full version nor purchased.
     */
    private boolean have_admob = true;

    /**
     * Holds the path the watcher picked for upload and is passed to every delete_oldest_video call
     * in run.
     */
    public String current_file_upload;
    /**
     * The watcher starts a new upload only while this is false and sets it to true first; in this
     * class it is reset only when no video is waiting for upload.
     */
    public boolean is_uploadding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // init setting
        if (!Utils.is_setting_inited()) {
            // Settings are set up only on first initialisation, and only then is the old-file
            // check run on its own thread, so the database work stays off the UI thread.
            Utils.init_setting();
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.mVideosDatabase.check_old_files();
                }
            })).start();
        }

        // The theme has to be set before setContentView so that the layout is inflated with it.
        setTheme(Utils.THEME[Utils.getThemeIndex()]);

        // The layout is picked by the app variant stored in Utils.APP_PAGE.
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN)
            setContentView(R.layout.activity_main);
        else
            setContentView(R.layout.activity_main_bernida);

        // Keeps the screen from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout_main = (RelativeLayout) findViewById(R.id.layout_main);

        // The static context must be set here before Check_GPS_Open or the brightness listener use
        // it.
        context = MainActivity.this;

        try {
            // Both current and default brightness start at the system value, and
            // restore_brightness_default later writes DEFAULT_BRIGHTNESS back. If reading fails,
            // the exception is swallowed and both Utils values keep whatever they held before.
            Utils.CURRENT_BRIGHTNESS = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Utils.DEFAULT_BRIGHTNESS = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {

        }

        layout_tabs = (FrameLayout) findViewById(R.id.layout_tabs);
        btn_tab_record = (ImageView) findViewById(R.id.btn_tab_record);
        btn_tab_play = (ImageView) findViewById(R.id.btn_tab_play);
        btn_tab_setting = (ImageView) findViewById(R.id.btn_tab_setting);
        btn_tab_help = (ImageView) findViewById(R.id.btn_tab_help);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        // Each page fragment is built on demand by the adapter from its position.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // tapping the cover notifies the record page and hides the cover
        layout_cover = (FrameLayout) findViewById(R.id.layout_cover);
        layout_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the record page to delay turning the monitor off before the cover
                // disappears.
                HandlerUtil.sendMessage(HandlerUtil.handler_page_record, HandlerUtil.DELAY_TURN_OFF_MONITOR);
                layout_cover.setVisibility(View.GONE);
            }
        });

        // Handler
        HandlerUtil.handler_main_activity = handler_main_activity;

        // Initialize credentials and service object.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(Utils.getAccountNameGGD());
        // The credential above takes the Drive account name saved in Utils, so a returning user
        // needs no picker; the Drive client is built on that credential.
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("Smart Dash Cam")
                .build();

        image_banner = (ImageView) findViewById(R.id.img_banner);
        // Half transparency keeps the animated banner from fully hiding what lies under it.
        image_banner.setAlpha(0.5f);

        mAdView = (AdView) findViewById(R.id.adView);

        // The full version removes both ad views from the layout; otherwise the stored purchase
        // flag decides whether ads load and whether the banner shows.
        if (Utils.IS_FULL_VERSION) {
            remove_ads();
        } else {
            mIs_Purchase = PurchaseUtils.get_purchase_status(getApplicationContext());
            if (have_admob) {
                if (!mIs_Purchase) {
                    // The AdMob app id is picked by the same app-variant check used for the
                    // layout.
                    if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN)
                        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
                    else
                        MobileAds.initialize(this, "ca-app-pub-0000000000000000~1111111111");

                    // Requests from the listed test devices get test ads.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("475F0A70C1639879E46EAC08B26A6E5B")
                            .addTestDevice("B58F14B3A821B32ADEF82F300BC2FF7D")
                            .addTestDevice("1128EACAB80A077BFAC14B8CB509CDF8")
                            .addTestDevice("71CF9CB18F74D4DBB426AAC6774C9061")
                            .build();

                    mAdView.loadAd(adRequest);
                } else {
                    // A purchased user gets no ad load, and the ad view is hidden.
                    mAdView.setVisibility(View.GONE);
                }
            }


            if (!mIs_Purchase)
                image_banner.setVisibility(View.VISIBLE);
            else
                image_banner.setVisibility(View.GONE);

            // banner
            image_banner.setBackgroundResource(R.drawable.anim_banner);
            // Get the background, which has been compiled to an AnimationDrawable object.
            banner_Animation = (AnimationDrawable) image_banner.getBackground();

            // Start the animation (looped playback by default).
            image_banner.post(new Runnable() {
                public void run() {
                    // Posted to the view's message queue so the frame animation starts once the
                    // view is attached and laid out; the null check guards a background that is
                    // not an AnimationDrawable.
                    if (banner_Animation != null) banner_Animation.start();
                }
            });

            image_banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the index of the frame on screen by comparing object identity with
                    // each frame. For example, if the third frame is current, frameNumber becomes
                    // 2 and the purchase dialog opens; with no match it stays 0.
                    Drawable currentImage = banner_Animation.getCurrent();
                    int frameNumber = 0;
                    for (int i = 0; i < banner_Animation.getNumberOfFrames(); i++) {
                        if (banner_Animation.getFrame(i) == currentImage) {
                            frameNumber = i;
                            break;
                        }
                    }
                    String link = "";
                    switch (frameNumber) {
                        case 0:
                            // Frames 0 and 1 open Play Store listings through an ACTION_VIEW
                            // intent.
                            link = "https://play.google.com/store/apps/details?id=talbevan.com.ipcam";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            break;
                        case 1:
                            link = "https://play.google.com/store/apps/details?id=talbevan.com.lite";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            break;
                        case 2:
                            purchase_click();
                            break;
                        default:
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            break;
                    }
                }
            });

            // Billing is set up only for users who have not purchased. Once the binding connects,
            // mServiceConn fills mService_IAP, and onDestroy unbinds only when that field is
            // non-null.
            if (!mIs_Purchase) {
                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

                PurchaseUtils.print_log(TAG, "Creating IAB helper.");
                // The helper is built with the key from PurchaseUtils and kept in the static
                // mHelper, which the listeners and purchase_click rely on.
                mHelper = new IabHelper(this, PurchaseUtils.get_key());

                // enable debug logging
                mHelper.enableDebugLogging(true);

                PurchaseUtils.print_log(TAG, "Starting setup.");
                // Setup is asynchronous. On failure it only logs; on success it queries the
                // inventory for the paid SKUs, and mGotInventoryListener gets the answer.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        PurchaseUtils.print_log(TAG, "Setup finished.");

                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            complain("Problem setting up in-app billing: " + result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        PurchaseUtils.print_log(TAG, "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(true, Arrays.asList(PurchaseUtils.SKUS_PAID), mGotInventoryListener);
                    }
                });
            }
        }
    }

    /**
     * Set by the first back press on the record page and cleared two seconds later, so only a
     * second press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // handle back
        if (mPager.getCurrentItem() != 0) {
            // A back press on any page other than the record page returns to it instead of
            // exiting.
            select_record_page();
        } else {
            // The second press inside the window sets Utils.EXIT before finishing the activity.
            if (doubleBackToExitPressedOnce) {
                Utils.EXIT = true;
                finish();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.click_exit), Toast.LENGTH_SHORT).show();

            // For example, a press at 0 s and another at 1.5 s exit, but a second press at 2.5 s
            // finds the flag cleared and only shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Supplies the four page fragments to the pager; the state adapter can destroy off-screen
     * fragments and keep their saved state.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private long baseId = 0;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment on every call: 0 record, 1 play, 2 setting, 3 help.
            switch (position) {
                case 0:
                    return new RecordFragment();
                case 1:
                    return new PlayFragment();
                case 2:
                    return new SettingFragment();
                case 3:
                    return new HelpFragment();
                default:
                    break;
            }
            // Reached only for positions outside 0 to 3, which getCount keeps the pager from
            // asking for.
            return null;
        }

        public void notifyChangeInPosition(int n) {
            // shift the ID returned by getItemId outside the range of all previous fragments
            baseId += getCount() + n;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every fragment as changed whenever the data set
            // is notified, so all pages are rebuilt.
            return POSITION_NONE;
        }

    }

    @Override
    public void run() {
        long size;
        // Each thread runs only while is_running holds and it is still the thread stored in
        // watcher. After onResume stores a newer thread, the older one exits at its next check, so
        // at most one keeps looping past that check.
        while (is_running && watcher == Thread.currentThread()) {
            // The database total is read before the sleep, so later limit checks use a value up to
            // two seconds old plus the live size of the current file.
            size = Utils.mVideosDatabase.get_total_size();

            try {
                // The loop wakes about every two seconds. An interruption is only printed, and the
                // pass goes on.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // if auto upload then upload video
            if (Utils.getAutoUploadGoogleDrive() && credential.getSelectedAccountName() != null &&
                    is_connected_google_drive && (Utils.isConnectWifi() || (Utils.getCellularDataUpload() && Utils.isConnectMobileNetWork())) && !is_uploadding) {
                // An upload starts only when auto-upload is on, an account is selected, Drive is
                // marked connected, Wi-Fi is up or cellular upload is allowed and active, and no
                // upload is running. The flag is set before the path is looked up, so the next
                // pass will not start a second upload.
                is_uploadding = true;
                current_file_upload = Utils.mVideosDatabase.get_path_one_video_to_upload();
                if (current_file_upload != null) {
                    // The upload task is created and executed from a new plain thread, not
                    // directly from the watcher thread.
                    Utils.LOG("upload " + current_file_upload);
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            (new UploadAsyncTask(MainActivity.this, current_file_upload)).execute();
                        }
                    })).start();

                } else {
                    Utils.LOG("upload null");
                    // When no video is waiting, the flag is cleared at once so the next pass can
                    // try again.
                    is_uploadding = false;
                }
            }


            // Storage limits are enforced only while recording; otherwise the pass ends after the
            // upload check.
            if (!Utils.recording)
                continue;

            if (Utils.current_file != null) {

                Utils.LOG(Utils.current_file.getAbsolutePath() + ": " + Utils.current_file.length());
                // The live size of the file being recorded is added to the database total before
                // the limit check.
                size += Utils.current_file.length();
            }

            // check if use all storage
            Utils.LOG("Utils.get_use_free_storage()" + Utils.get_use_free_storage());
            // There are two modes. With free-storage mode on, one oldest video is deleted whenever
            // FileUtils.getAvailableSpace() is below 200. Otherwise the limit is the byte count
            // GigaByte_to_Byte returns for the configured maximum capacity.
            if (Utils.get_use_free_storage()) {
                Utils.LOG("Utils.get_use_free_storage()" + Utils.get_use_free_storage() + " " + FileUtils.getAvailableSpace() + " 10");
                if (FileUtils.getAvailableSpace() < 200) {
                    // If the oldest video can't be deleted, the record page is told to stop
                    // recording; otherwise one deletion happens per pass.
                    if (!Utils.mVideosDatabase.delete_oldest_video(current_file_upload)) {
                        HandlerUtil.sendMessage(HandlerUtil.handler_page_record, HandlerUtil.STOP_RECDORD_BY_CANT_DELETE_OLDEST_VIDEOS);
                    } else
                        Utils.LOG("delete_oldest_video by full storage");
                }
            } else {
                // otherwise keep the videos within the configured maximum capacity
                if (size > Utils.GigaByte_to_Byte(Utils.getMaxCapacity())) {
                    Utils.LOG("Utils.getMaxCapacity() " + Utils.getMaxCapacity());
                    Utils.LOG("Utils.getMaxCapacity() " + Utils.GigaByte_to_Byte(Utils.getMaxCapacity()));
                    Utils.LOG("size " + size);
                    if (!Utils.mVideosDatabase.delete_oldest_video(current_file_upload)) {
                        HandlerUtil.sendMessage(HandlerUtil.handler_page_record, HandlerUtil.STOP_RECDORD_BY_CANT_DELETE_OLDEST_VIDEOS);
                    } else
                        Utils.LOG("delete_oldest_video");
                }
            }
        }
    }

    /**
     * Maps each tab button's view id to its page selector; any other id does nothing.
     */
    public void Button_Tab_Click_Even(View view) {
        switch (view.getId()) {
            case R.id.btn_tab_record:
                select_record_page();
                break;
            case R.id.btn_tab_play:
                select_play_page();
                break;
            case R.id.btn_tab_setting:
                select_setting_page();
                break;
            case R.id.btn_tab_help:
                select_help_page();
                break;
            default:
                break;
        }
    }

    /**
     * Turns a stored page index (Utils.current_page in onResume) into the matching selector; an
     * index outside 0 to 3 leaves the pager where it is.
     */
    private void select_page(int page_index) {
        switch (page_index) {
            case 0:
                select_record_page();
                break;
            case 1:
                select_play_page();
                break;
            case 2:
                select_setting_page();
                break;
            case 3:
                select_help_page();
                break;
            default:
                break;
        }
    }

    /**
     * Only the record page can show ads, and only when the purchase is not stored and the app is
     * not the full version; every other selector hides them.
     */
    private void select_record_page() {
        Utils.LOG("select_record_page");
        if (!PurchaseUtils.get_purchase_status(getApplicationContext())
                && !Utils.IS_FULL_VERSION) {
            show_ads();
        } else {
            hide_ads();
        }
        // Passing false shows the location dialog only when both providers are off and
        // record-when-moving is enabled.
        Check_GPS_Open(false);
        // Each selector gives its own tab the theme's 500 colour and every other tab the
        // non-selected tint, so all four selectors must stay in step.
        btn_tab_record.setColorFilter(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_tab_play.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_setting.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_help.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));

        mPager.setCurrentItem(0);
    }

    private void select_play_page() {
        Utils.LOG("select_play_page");
        hide_ads();
        btn_tab_record.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_play.setColorFilter(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_tab_setting.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_help.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));

        mPager.setCurrentItem(1);
    }

    private void select_setting_page() {
        hide_ads();
        Utils.LOG("select_setting_page");
        btn_tab_record.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_play.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_setting.setColorFilter(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_tab_help.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));

        mPager.setCurrentItem(2);
    }

    private void select_help_page() {
        hide_ads();
        Utils.LOG("select_help_page");
        btn_tab_record.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_play.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_setting.setColorFilter(getResources().getColor(R.color.btn_tab_tint_non_select));
        btn_tab_help.setColorFilter(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));

        mPager.setCurrentItem(3);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the flag stops the watcher thread at its next check; onResume sets it again and
        // starts a fresh thread.
        is_running = false;

        // restore brightness
        onBrightness.restore_brightness_default();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.LOG("onStop Main");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling mHelper makes any billing listener that fires later return at its null check.
        if (!Utils.IS_FULL_VERSION) {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
            // Unbinds only when the service connected, since mService_IAP stays null until
            // onServiceConnected runs.
            if (mService_IAP != null) {
                unbindService(mServiceConn);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.LOG("onResume Main");
        // Must be true before the new watcher starts, or the thread would fail its loop condition
        // and exit at once after onPause cleared it.
        is_running = true;

        // Returns to the page stored in Utils.current_page, which also applies that page's ad and
        // tab-tint state.
        select_page(Utils.current_page);

        // storage / upload watcher loop
        (watcher = new Thread(this)).start();

        // With auto-upload on, refreshResults opens the account picker if no account is selected;
        // without Play services only a toast is shown.
        if (Utils.getAutoUploadGoogleDrive()) {
            if (isGooglePlayServicesAvailable()) {

                refreshResults();
                Utils.LOG("refreshResults onresume");

            } else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.google_play_services_required),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /* result ads */
        if (!Utils.IS_FULL_VERSION) {
            // The ads shown or hidden by select_page are then overridden from the stored purchase
            // status.
            if (!PurchaseUtils.get_purchase_status(getApplicationContext())) {
                show_ads();
            } else {
                remove_ads();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.LOG("onStart Main");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.LOG("onActivityResult");
        switch (requestCode) {

            case REQUEST_GOOGLE_PLAY_SERVICES: {
                // If the user leaves the Play services dialog without success, checking again
                // shows the dialog again while the error is still recoverable.
                if (resultCode != RESULT_OK) {
                    isGooglePlayServicesAvailable();
                }
                break;
            }

            case REQUEST_ACCOUNT_PICKER: {
                // A picked account is saved to both the credential and the settings, and the
                // setting page is told. Drive is marked connected for any OK result that carries
                // extras.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        Utils.setAccountGGDrive(accountName);

                        Utils.LOG(accountName);
                        HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, HandlerUtil.CONNECT_GOOGLE_DRIVE_SUCCESSFUL);
                    }
                    is_connected_google_drive = true;
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling the picker clears the saved account and turns auto-upload off, so
                    // the watcher stops trying to upload.
                    credential.setSelectedAccountName(null);
                    Utils.setAccountGGDrive(null);
                    Utils.setAutoUploadGoogleDrive(false);
                    Toast.makeText(this, getResources().getString(R.string.account_unspecified),
                            Toast.LENGTH_SHORT).show();

                    HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, HandlerUtil.CANCEL_CONNECT_GOOGLE_DRIVE);
                    is_connected_google_drive = false;
                }
                break;
            }

            case REQUEST_AUTHORIZATION: {
                // A denied authorization marks Drive disconnected and asks for an account again.
                if (resultCode != RESULT_OK) {
                    is_connected_google_drive = false;
                    chooseAccount();
                } else
                    is_connected_google_drive = true;
                Utils.LOG("onActivityResult 11001" + is_connected_google_drive);
                break;
            }

            default: {
                // Pass on the activity result to the helper for handling
                if (mHelper == null) return;
                // Results for other request codes, such as the purchase flow's 10001, go to the
                // billing helper; if the helper has been disposed, the result is dropped.
                if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    PurchaseUtils.print_log(TAG, "onActivityResult handled by IABUtil.");
                }
                break;
            }
        }
    }


    public static void show_layot_tabs() {
        // Needs onCreate to have set the static layout_tabs.
        layout_tabs.setVisibility(View.VISIBLE);
    }

    public static void hide_layot_tabs() {
        // INVISIBLE hides the tabs but keeps their space in the layout.
        layout_tabs.setVisibility(View.INVISIBLE);
    }

    // check whether GPS and network location are enabled; asks the user to open
    // the location settings when they are needed or when forced
    public static boolean Check_GPS_Open(boolean force) {
        // Uses the static context, so it depends on onCreate having run. It returns true only when
        // both GPS and network location are on, and a provider check that throws counts as off.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled && network_enabled)
            return true;
        // Because && binds tighter than ||, the dialog shows when both providers are off and
        // record-when-moving is on, or whenever force is true. For example, with GPS on, network
        // off and force false, no dialog shows and the method returns false.
        if (!gps_enabled && !network_enabled && Utils.getRecordWhenMoving() || force) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(context.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Declining to open location settings turns record-when-moving off, so the
                    // unforced check stops prompting.
                    Utils.setRecordWhenMoving(false);
                }
            });

            dialog.show();
        }

        // Returns false after the dialog too; the user's later choice is not reflected in the
        // result.
        return false;
    }

    // brightness listener
    BrightnessListener onBrightness = new BrightnessListener() {
        @Override
        public void change_brightness(int value) {

            Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);

            // Brightness is switched to manual mode first, so the written value is not replaced by
            // adaptive brightness.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            // notify when changed
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The window brightness is value/255 with a floor of 0.1. For example, 13 gives about
            // 0.05 and is raised to 0.1, while 255 gives 1.0.
            float level = value / 255f;
            Utils.LOG(" " + level);
            layoutParams.screenBrightness = level < 0.1f ? 0.1f : level;
            getWindow().setAttributes(layoutParams);
            // Observers of the brightness setting are told that it changed.
            getContentResolver().notifyChange(brightnessUri, null);
        }

        @Override
        public void restore_brightness_default() {
            // Restoring only goes ahead with WRITE_SETTINGS granted; without it, neither the
            // system value nor the window is touched.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Utils.DEFAULT_BRIGHTNESS);
            // notify when changed
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            float level = Utils.DEFAULT_BRIGHTNESS / 255f;
            Utils.LOG(" " + level);
            layoutParams.screenBrightness = level < 0.1f ? 0.1f : level;
            getWindow().setAttributes(layoutParams);
            getContentResolver().notifyChange(brightnessUri, null);

        }

    };

    /**
     * Starts true. It goes false on a connect request or a denied authorization, and true after an
     * account is picked or authorization succeeds; the watcher uploads only while it is true.
     */
    public boolean is_connected_google_drive = true;

    // handler to receive requests from the pages
    public final Handler handler_main_activity = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HandlerUtil.CONNECT_GOOGLE_DRIVE: {
                    // Clearing the saved account first means refreshResults always opens the
                    // account picker, so the user picks again.
                    if (isGooglePlayServicesAvailable()) {
                        is_connected_google_drive = false;
                        credential.setSelectedAccountName(null);
                        Utils.setAccountGGDrive(null);
                        refreshResults();
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.google_play_services_required),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case HandlerUtil.CHANGE_THEME: {
                    // After a theme change only the setting tab is retinted, because it is the
                    // selected tab while settings are shown.
                    btn_tab_setting.setColorFilter(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
                    setTheme(Utils.THEME[Utils.getThemeIndex()]);
                    break;
                }

                case HandlerUtil.CHANGE_BRIGHTNESS: {
                    // Applies the brightness the setting page stored in Utils.CURRENT_BRIGHTNESS.
                    onBrightness.change_brightness(Utils.CURRENT_BRIGHTNESS);
                    break;
                }
                case HandlerUtil.HIDE_BANNER:
                    hide_ads();
                    break;
                case HandlerUtil.BUY_FULL_VERSION:
                    purchase_click();
                    break;
                case HandlerUtil.OPEN_SETTING_PAGE:
                    select_setting_page();
                    break;
                case HandlerUtil.OPEN_VIDEOS_PAGE:
                    select_play_page();
                    break;
                case HandlerUtil.OPEN_RECORD_PAGE:
                    select_record_page();
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    /***
     * GOOGLE DRIVE API
     ***/

    private void refreshResults() {
        // Opens the account picker only when the credential has no account; with one already set
        // it does nothing.
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    /**
     * Log that Drive API data is being retrieved.
     */
    public void clearResultsText() {
        // Posts to the UI thread, so it can be called from background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.LOG("Retrieving data…");
            }
        });
    }

    /**
     * Log the results fetched from the Drive API.
     *
     * @param dataStrings List of strings that will be used as data
     */
    public void updateResultsText(final List<String> dataStrings) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list means the fetch failed and an empty list means no data; otherwise
                // the entries are logged joined by blank lines.
                if (dataStrings == null) {
                    Utils.LOG("Error retrieving data!");
                } else if (dataStrings.size() == 0) {
                    Utils.LOG("No data found.");
                } else {
                    Utils.LOG("\"Data retrieved using\" +" + "\" the Drive API:\"");
                    Utils.LOG(TextUtils.join("\n\n", dataStrings));
                }
            }
        });
    }

    /**
     * Show a status message.
     *
     * @param message Status message to show
     */
    public void updateStatus(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so background callers can show a toast through it.
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Start activity for selecting the Google Drive account.
     */
    private void chooseAccount() {
        Utils.LOG("chooseAccount()");
        // The chosen account comes back in onActivityResult under REQUEST_ACCOUNT_PICKER.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }


    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Returns false when there is no active network, as well as when one exists but is not
        // connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        // There are three outcomes: a recoverable error shows the fix-it dialog and returns false,
        // any other failure returns false quietly, and success returns true.
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            Utils.LOG("GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)");
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            Utils.LOG("connectionStatusCode != ConnectionResult.SUCCESS");
            return false;
        }
        Utils.LOG("isGooglePlayServicesAvailable");
        return true;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // Posted to the UI thread so background callers can use it; the dialog's result comes back
        // as REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        MainActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }


    /* IAP Setup*/

    void complain(String message) {
        // Billing problems are only logged; the user sees nothing.
        PurchaseUtils.print_error_log(TAG, "****: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        PurchaseUtils.print_log(TAG, "Showing alert dialog: " + message);
        // Needs to run on the UI thread, since it builds and shows a dialog straight away.
        bld.create().show();
    }

    /**
     * Verifies the developer payload of a purchase; every payload is accepted.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private String TAG = "IAP";
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            PurchaseUtils.print_log(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            PurchaseUtils.print_log(TAG, "Query inventory was successful.");
            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have the premium upgrade?
            Purchase IPCamPurchase = inventory.getPurchase(PurchaseUtils.SKU_IPCAM);
            // Ownership is set only by the SKU_IPCAM purchase; other owned items don't change it.
            mIs_Purchase = (IPCamPurchase != null && verifyDeveloperPayload(IPCamPurchase));
            if (IPCamPurchase != null) {
                PurchaseUtils.print_log("" + PurchaseUtils.SKU_IPCAM, IPCamPurchase.getItemType());
            }

            // Ads are removed and the purchase is saved only when ownership is found but not yet
            // stored, so a status already saved is not written again.
            if (mIs_Purchase && !PurchaseUtils.get_purchase_status(getApplicationContext())) {
                remove_ads();
                PurchaseUtils.set_is_purchase(getApplicationContext());
            }
        }
    };

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Checks run in order: disposed helper, failed result, payload check; any of them
            // stops before anything is unlocked.
            PurchaseUtils.print_log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            PurchaseUtils.print_log(TAG, "Purchase successful.");

            // Only the SKU_IPCAM purchase unlocks the app; it saves the status, removes ads and
            // tells the setting page to hide its buy button.
            if (purchase.getSku().equals(PurchaseUtils.SKU_IPCAM)) {
                // give user access to premium content and update the UI
                alert("Thank you for purchasing ");
                PurchaseUtils.set_is_purchase(getApplicationContext());
                mIs_Purchase = true;
                remove_ads();
                try {
                    // Any exception thrown while messaging the setting page is ignored, so the
                    // purchase stays recorded.
                    HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, HandlerUtil.HIDE_BUY_FULL_VERSION_BUTTON);
                } catch (Exception e) {
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
        }
    };

    /**
     * Static and public; it is created in onCreate only for users who have not purchased, and set
     * to null in onDestroy.
     */
    public static IabHelper mHelper;
    private IInAppBillingService mService_IAP;
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService_IAP = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the binder from the billing service binding started in onCreate.
            mService_IAP = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Shows a confirmation dialog that can only be closed with its buttons. Buy starts the
     * purchase flow with request code 10001, its result passes through onActivityResult's default
     * branch to the helper, and the helper reports to mPurchaseFinishedListener.
     */
    private void purchase_click() {
        // Begin buy
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.purchase_full_version))
                .setCancelable(false)
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // If the helper reports no subscription support, the purchase is cancelled
                        // with only a log entry.
                        if (!mHelper.subscriptionsSupported()) {
                            complain(getResources().getString(R.string.subscriptions_not_supported));
                            return;
                        }
                        mHelper.launchPurchaseFlow(MainActivity.this, PurchaseUtils.SKU_IPCAM,
                                10001, mPurchaseFinishedListener, "");

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /* request permission callback */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_GET_ACCOUNTS_CODE) {        // Received permission result for accessing accounts.
            // An empty or denied grant cancels the Drive connection on the setting page; a grant
            // lets that page go on connecting.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, HandlerUtil.CANCEL_CONNECT_GOOGLE_DRIVE);
            } else {
                // accounts permission granted, now sign in to Google Drive
                HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, HandlerUtil.ALOW_GOOGLE_DRIVE);
            }
        }

        Utils.LOG("onRequestPermissionsResult");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void remove_ads() {
        // Removes the ad views from the layout; later show_ads and hide_ads only change the
        // visibility of the detached views, so ads stay off screen for this activity.
        if (image_banner != null) layout_main.removeView(image_banner);
        if (mAdView != null) layout_main.removeView(mAdView);
    }

    private void hide_ads() {
        // Hides both ad views without removing them, so show_ads can bring them back.
        image_banner.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);
    }

    private void show_ads() {
        image_banner.setVisibility(View.VISIBLE);
        mAdView.setVisibility(View.VISIBLE);
    }
}
