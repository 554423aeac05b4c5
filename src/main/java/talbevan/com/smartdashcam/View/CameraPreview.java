/*
 * Binds an android.hardware.Camera to this surface and restarts its preview whenever the surface
 * changes, telling the given handler of the change. Each preview frame replaces lastFrame;
 * getBitmap converts that frame to RGB on demand, and a background thread started by
 * Start_Thread_Motion hands new frames to MotionDetector twice a second. Detector results are
 * reposted to the handler before they reach the registered callback. releaseCamera detaches the
 * frame callback and drops the frame, and Set_Preview_callback attaches it again.
 */
package talbevan.com.smartdashcam.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import talbevan.com.smartdashcam.motion.MotionDetector;
import talbevan.com.smartdashcam.motion.MotionDetectorCallback;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.IOException;

/**
 * Shows the camera's preview, keeps its latest frame (NV21) for pictures taken while recording,
 * and runs the motion detection on those frames in a thread of its own. Its callbacks run on the
 * given handler's thread.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** The orientation hint a recording carries, set by Utils.setCameraDisplayOrientation. */
    public static int rotate = 0;

    /**
     * Milliseconds the motion thread sleeps between two looks at lastFrame.
     */
    private static final long MOTION_INTERVAL = 500;

    private Camera mCamera;
    private final Handler handler;
    /**
     * Written by the camera callback and read by the motion thread and getBitmap, so it is
     * volatile to make each new frame reference visible across threads.
     */
    private volatile byte[] lastFrame;
    private int frameWidth, frameHeight;

    private final MotionDetector motionDetector = new MotionDetector();
    private MotionDetectorCallback motionDetectorCallback;
    private Thread motionThread;

    public CameraPreview(Context context, Camera camera, Handler handler) {
        super(context);
        mCamera = camera;
        this.handler = handler;
        // Surface events drive the preview: surfaceChanged restarts it with the current camera.
        getHolder().addCallback(this);
    }

    /** Restarts the preview on this camera. */
    public void refreshCamera(Camera camera) {
        // The old camera's preview is stopped before the swap; passing null therefore only stops
        // it.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        if (camera == null) {
            return;
        }
        // The frame size is read from the camera so getBitmap and the motion thread can interpret
        // the NV21 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Utils.LOG("can't set preview display");
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** Restarts the preview at the supported preview size nearest width x height. */
    public void refreshCamera(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        // Picks the size with the smallest sum of width and height differences; ties keep the
        // earlier size. E.g. for 1280x720, 1280x960 scores 240 and 1024x576 scores 400, so
        // 1280x960 wins.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        refreshCamera(camera);
    }

    public void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared first so no frame is stored after the camera is let go.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera = null;
        }
        // With no frame, getBitmap returns null and the motion thread has nothing to judge.
        lastFrame = null;
    }

    /** The Surface that MediaRecorder records the preview on. */
    public Surface getsurface() {
        return getHolder().getSurface();
    }

    /** Attaches the frame callback again, after a recording. */
    public void Set_Preview_callback() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the reference is kept; the motion thread compares references to tell a new frame
        // from one already judged.
        lastFrame = data;
    }

    /** The latest preview frame, or null when there is none. */
    public Bitmap getBitmap() {
        byte[] frame = lastFrame;
        // Frame and size are read once into locals so a swap mid-conversion does not mix sizes.
        int w = frameWidth, h = frameHeight;
        // NV21 needs w*h luma bytes plus w*h/2 chroma bytes, e.g. 460800 for 640x480.
        if (frame == null || frame.length < w * h * 3 / 2) {
            return null;
        }
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = frame[y * w + x] & 0xff;
                // Chroma starts after the luma plane; each chroma row serves two luma rows and
                // holds V,U pairs, so x is rounded down to even.
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (frame[uv] & 0xff) - 128;
                int u = (frame[uv + 1] & 0xff) - 128;
                // YUV to RGB with BT.601 coefficients, clamped to 0..255; e.g. luma 100 with both
                // chroma at 128 gives grey 100,100,100.
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    public void setMotionDetectorCallback(MotionDetectorCallback callback) {
        motionDetectorCallback = callback;
    }

    /** Judges the latest frame every half second until Stop_Thread_Motion. */
    public void Start_Thread_Motion() {
        // A second start while a thread runs does nothing.
        if (motionThread != null) {
            return;
        }
        motionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] judged = null;
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame = lastFrame;
                    // Skips a frame already judged and frames shorter than the luma plane the
                    // detector reads.
                    if (frame != null && frame != judged && frame.length >= frameWidth * frameHeight) {
                        judged = frame;
                        // Runs on the motion thread; results reach callers through
                        // onHandlerThread.
                        motionDetector.detect(frame, frameWidth, frameHeight, onHandlerThread);
                    }
                    try {
                        Thread.sleep(MOTION_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the thread, as does the flag checked
                        // by the loop.
                        return;
                    }
                }
            }
        });
        motionThread.start();
    }

    public void Stop_Thread_Motion() {
        if (motionThread != null) {
            motionThread.interrupt();
            // Cleared so a later Start_Thread_Motion creates a fresh thread; the detector and its
            // previous samples are kept.
            motionThread = null;
        }
    }

    /**
     * Reposts detector results to the handler's thread, reading motionDetectorCallback at run
     * time, so a callback set to null drops pending reports.
     */
    private final MotionDetectorCallback onHandlerThread = new MotionDetectorCallback() {
        @Override
        public void onMotionDetected() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (motionDetectorCallback != null) motionDetectorCallback.onMotionDetected();
                }
            });
        }

        @Override
        public void onTooDark() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (motionDetectorCallback != null) motionDetectorCallback.onTooDark();
                }
            });
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged, which always follows, starts the preview
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview on the current camera at whatever preview size it is set to.
        refreshCamera(mCamera);
        HandlerUtil.sendMessage(handler, HandlerUtil.ORIENTATION_CHANGE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
