/*
 * Feeds MotionDetector synthetic frames and counts its two callbacks. It checks that motion needs
 * a large enough change between consecutive frames, and that a dark frame is reported and leaves
 * nothing to compare with. JUnit makes a new instance for each test, so both counters start at
 * zero.
 */
package talbevan.com.smartdashcam.motion;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class MotionDetectorTest {

    private static final int W = 64, H = 192;

    private final MotionDetector detector = new MotionDetector();
    private int motions, dark;

    private final MotionDetectorCallback callback = new MotionDetectorCallback() {
        @Override
        public void onMotionDetected() {
            motions++;
        }

        @Override
        public void onTooDark() {
            dark++;
        }
    };

    /** A frame of this brightness, whose first rows (of H) are brighter by 100. */
    private void frame(int brightness, int changedRows) {
        // W * H * 3 / 2 = 18432 bytes, the size of a 4:2:0 YUV frame; the changed rows fall in the
        // first W * H = 12288 bytes, one row being W bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, (byte) brightness);
        Arrays.fill(frame, 0, changedRows * W, (byte) (brightness + 100));
        detector.detect(frame, W, H, callback);
    }

    @Test
    public void enoughChangeBetweenFramesIsMotion() {
        frame(100, 0);
        frame(100, 0);
        assertEquals(0, motions);
        frame(100, 1);
        frame(100, 0);
        assertEquals("a change in under 5% of the frame is no motion", 0, motions);
        // 16 of 192 rows is about 8.3% of the frame, against the single row above, about 0.5%.
        frame(100, 16);
        assertEquals(1, motions);
    }

    @Test
    public void aFrameTooDarkToJudgeIsReportedAndStartsAfresh() {
        frame(10, 0);
        assertEquals(1, dark);
        frame(100, 0);
        assertEquals("after a dark frame there is nothing to compare with", 0, motions);
        assertEquals(1, dark);
    }
}
