/*
 * Runs the launcher path on a fresh install. The launcher intent must resolve to FlashScreen,
 * which asks for CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION and READ_EXTERNAL_STORAGE one at a
 * time and then starts MainActivity. answer plays the system dialog: it checks which permission
 * was asked and feeds back a grant or a denial, and each answer is what leads to the next request.
 * Other tests cover permissions already held being skipped and a denial ending the flow.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import talbevan.com.smartdashcam.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the launcher makes it: FlashScreen asks each permission in turn, then opens
 * MainActivity on its record page, on the phone the other tests describe. The README's start
 * command runs this class.
 */
public class StartTest extends AppTest {

    /** A phone the app was just installed on: nothing granted yet. */
    @Before
    public void revokePermissions() {
        shadowOf(app).denyPermissions(PERMISSIONS);
    }

    private ActivityController<FlashScreen> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FlashScreen.class.getName(), launcher.getComponent().getClassName());
        // setup takes FlashScreen through create, start and resume, so its first permission
        // request is already pending when launch returns.
        return Robolectric.buildActivity(FlashScreen.class, launcher).setup();
    }

    /**
     * Answers the permission FlashScreen asks for, after checking it is the expected one, the way
     * the system's permission screen does.
     */
    private static void answer(FlashScreen screen, String expected, boolean grant) {
        ShadowActivity shadow = shadowOf(screen);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(expected, asked[0]);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so a grant needs no write
        // here. Granting through the application shadow as well makes the permission count as held
        // for any later check, as a real grant would.
        int[] results = new int[asked.length];
        if (grant) {
            shadowOf(screen.getApplication()).grantPermissions(asked);
        } else {
            results[0] = PackageManager.PERMISSION_DENIED;
        }
        AppTest.answerPermissions(screen, asked, results);
    }

    @Test
    public void launcherStartGrantsEachPermissionAndOpensTheRecordPage() throws Exception {
        FlashScreen screen = launch().get();
        answer(screen, Manifest.permission.CAMERA, true);
        answer(screen, Manifest.permission.RECORD_AUDIO, true);
        answer(screen, Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(screen, Manifest.permission.READ_EXTERNAL_STORAGE, true);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Four pages with item 0 current, and Utils.current_page agreeing, show the app opened on
        // its record page; the non-null camera shows that page reached its camera setup.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, Utils.current_page);
        assertNotNull("the record page's camera is open", field(page(RecordFragment.class), "mCamera"));
        System.out.println("Dash Cam started: " + main.getClass().getSimpleName() + " on its record page");
    }

    @Test
    public void aPermissionGrantedEarlierIsSkippedOnTheWayToTheRecordPage() {
        for (String missing : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION}) {
            // Each pass resets to all granted before revoking one, so exactly one permission is
            // missing, and one answer must be enough to reach MainActivity.
            shadowOf(app).grantPermissions(PERMISSIONS);
            shadowOf(app).denyPermissions(missing);
            FlashScreen screen = launch().get();
            answer(screen, missing, true);

            Intent next = shadowOf(screen).getNextStartedActivity();
            // missing serves as the assertion message, naming the permission whose pass failed.
            assertEquals(missing, MainActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void aDenialClosesTheFlashScreen() {
        FlashScreen screen = launch().get();
        answer(screen, Manifest.permission.CAMERA, true);
        answer(screen, Manifest.permission.RECORD_AUDIO, false);

        assertTrue(screen.isFinishing());
        // only the permission screens were started, never MainActivity
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }
}
