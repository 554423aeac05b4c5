/*
 * Callback with a single argument-free connect() notification.
 */
package talbevan.com.smartdashcam.utils;

public interface GoogleDriveListener {
    void connect();
}
