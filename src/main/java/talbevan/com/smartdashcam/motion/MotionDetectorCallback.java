package talbevan.com.smartdashcam.motion;

/**
 * Told by the motion detection what successive preview frames show.
 */
public interface MotionDetectorCallback {
    void onMotionDetected();

    void onTooDark();
}
