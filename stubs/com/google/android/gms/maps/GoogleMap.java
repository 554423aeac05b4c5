/*
 * Stand-in for Google Maps' GoogleMap: moving the camera writes the position and zoom on the
 * stand-in map panel. It has no location source of its own.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.widget.TextView;

import java.util.Locale;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final TextView panel;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(TextView panel) {
        this.panel = panel;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The stand-in has no location source, so the listener is never called. */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }

    public void animateCamera(CameraUpdate update) {
        panel.setText(String.format(Locale.US, "Map: %.6f, %.6f (zoom %.0f)",
                update.target.latitude, update.target.longitude, update.zoom));
    }
}
