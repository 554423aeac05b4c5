/*
 * Keeps the user out of MainActivity until four runtime permissions are held, asking for them one
 * at a time in a fixed order: camera, audio recording, fine location, then storage.
 * checkPermission finds the first permission not yet granted and requests it.
 * onRequestPermissionsResult then either requests the next missing one directly or calls
 * checkPermission again. A denied or cancelled request in that chain finishes the screen. Once all
 * four are granted, it starts MainActivity in a fresh task and finishes itself. Below API 23
 * permissions are granted at install time, so it forwards at once.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class FlashScreen extends AppCompatActivity {

    /**
     * Points at the most recently created instance of this activity and is used for the permission
     * checks and the MainActivity intents; being static, it is shared by the whole class.
     */
    private static Context context;

    // Storage Permissions
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] PERMISSIONS_ACCESS_FINE_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };


    private static String[] PERMISSION_AUDIO = {Manifest.permission.RECORD_AUDIO};
    private static String[] PERMISSION_GET_ACCOUNTS = {Manifest.permission.GET_ACCOUNTS};


    /**
     * These request codes are passed to requestPermissions and matched in
     * onRequestPermissionsResult. Each one must be distinct so that a result reaches the right
     * step of the chain.
     */
    private static int PERMISSIONS_STORAGE_CODE = 1;
    private static int PERMISSIONS_ACCESS_FINE_LOCATION_CODE = 2;
    private static int PERMISSIONS_CAMERA_CODE = 3;
    private static int PERMISSION_AUDIO_CODE = 4;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Runtime permissions exist only from API 23 on, so older devices skip the checks and open
        // MainActivity directly. The return keeps checkPermission from running afterwards.
        if (Build.VERSION.SDK_INT < 23) {
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        checkPermission();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requests only the first missing permission, because each result comes back in a separate
     * callback. For example, with the camera granted and audio missing, it asks for RECORD_AUDIO
     * and waits. Only WRITE_EXTERNAL_STORAGE is checked for storage, although the storage request
     * also asks for READ.
     */
    private void checkPermission() {
        // camera
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CAMERA, PERMISSIONS_CAMERA_CODE);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSION_AUDIO, PERMISSION_AUDIO_CODE);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_ACCESS_FINE_LOCATION, PERMISSIONS_ACCESS_FINE_LOCATION_CODE);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, PERMISSIONS_STORAGE_CODE);
        } else {
            // All four permissions are held here. NEW_TASK together with CLEAR_TASK starts
            // MainActivity in a fresh task, so this screen is not left in the back stack to return
            // to. The screen change also runs without a transition animation.
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Camera result. On a grant, it goes straight to the audio request if audio is missing;
        // otherwise it re-runs checkPermission to find the next gap. An empty result array, which
        // comes from a cancelled request, or a denial finishes the activity.
        if (requestCode == PERMISSIONS_CAMERA_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSION_AUDIO, PERMISSION_AUDIO_CODE);
                } else {
                    checkPermission();
                }
            } else {
                finish();
            }
            // Returning after each handled code means the superclass only receives codes this
            // activity did not issue.
            return;
        }
        // The same pattern one step later: an audio grant moves on to fine location.
        if (requestCode == PERMISSION_AUDIO_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS_ACCESS_FINE_LOCATION, PERMISSIONS_ACCESS_FINE_LOCATION_CODE);
                } else {
                    checkPermission();
                }
            } else {
                finish();
            }
            return;
        }
        // A location grant moves on to the storage request, or back to checkPermission if storage
        // is already held.
        if (requestCode == PERMISSIONS_ACCESS_FINE_LOCATION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // storage
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, PERMISSIONS_STORAGE_CODE);
                } else {
                    checkPermission();
                }
            } else {
                finish();
            }
            return;
        }
        // Storage is the last link in the chain. A grant here launches MainActivity with the same
        // flags that checkPermission uses; any other result finishes the screen.
        if (requestCode == PERMISSIONS_STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
