package talbevan.com.smartdashcam.motion;

/**
 * Compares the brightness of successive preview frames (NV21, whose first width * height bytes
 * are the luma plane) on a grid of sample points. A frame too dark to judge is reported as such;
 * otherwise enough points whose brightness changed since the previous frame count as motion.
 */
public class MotionDetector {

    private static final int STEP = 8;
    /** Mean brightness below which a frame is too dark to judge. */
    private static final int TOO_DARK = 20;
    /** Brightness change that marks a sample point as changed. */
    private static final int PIXEL_THRESHOLD = 25;
    /** Share of changed points, in percent, that counts as motion. */
    private static final int PERCENT_CHANGED = 5;

    private int[] previous;

    public void detect(byte[] frame, int width, int height, MotionDetectorCallback callback) {
        int[] samples = new int[((width + STEP - 1) / STEP) * ((height + STEP - 1) / STEP)];
        int n = 0;
        long sum = 0;
        for (int y = 0; y < height; y += STEP) {
            for (int x = 0; x < width; x += STEP) {
                samples[n] = frame[y * width + x] & 0xff;
                sum += samples[n++];
            }
        }
        if (sum / n < TOO_DARK) {
            previous = null;
            callback.onTooDark();
            return;
        }
        int changed = 0;
        if (previous != null && previous.length == n) {
            for (int i = 0; i < n; i++) {
                if (Math.abs(samples[i] - previous[i]) > PIXEL_THRESHOLD) {
                    changed++;
                }
            }
        }
        previous = samples;
        if (changed * 100 > n * PERCENT_CHANGED) {
            callback.onMotionDetected();
        }
    }
}
