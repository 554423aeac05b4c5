/*
 * At process start, stores the application context in the shared Utils fields, then creates and
 * opens the videos database that the screens query afterwards.
 */
package talbevan.com.smartdashcam;

import android.app.Application;

import talbevan.com.smartdashcam.database.VideosDatabase;
import talbevan.com.smartdashcam.utils.Utils;

public class DVRApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Utils.appContext = getApplicationContext();
        Utils.mVideosDatabase = new VideosDatabase(Utils.appContext);
        Utils.mVideosDatabase.open();
    }
}
