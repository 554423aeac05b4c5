/*
 * Callback for applying a brightness value and restoring the default.
 */
package talbevan.com.smartdashcam.utils;

public interface BrightnessListener {
    void change_brightness(int brightness);
    void restore_brightness_default();
}
