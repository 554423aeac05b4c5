/*
 * Callback that receives each Location update through onGPSUpdate.
 */
package talbevan.com.smartdashcam.utils;

import android.location.Location;

public interface GPSCallback {
    public abstract void onGPSUpdate(Location location);
}
