/*
 * Registers itself with the system LocationManager for GPS updates and forwards every received
 * Location to the GPSCallback set on it; startListening and stopListening bracket the updates.
 */
package talbevan.com.smartdashcam.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks LocationManager for GPS fixes and hands each one to the GPSCallback.
 */
public class GPSManager implements LocationListener {

    private LocationManager locationManager;
    private GPSCallback gpsCallback;

    public void startListening(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Zero time and distance limits ask for every fix the provider delivers.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            // Without location permission the call throws; it is logged and no updates arrive.
            Utils.LOG("no location permission");
        }
    }

    public void stopListening() {
        if (locationManager != null) {
            // A stop before any start finds no manager and does nothing.
            locationManager.removeUpdates(this);
        }
    }

    public void setGPSCallback(GPSCallback callback) {
        gpsCallback = callback;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive before a callback is set are dropped.
        if (gpsCallback != null) {
            gpsCallback.onGPSUpdate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
