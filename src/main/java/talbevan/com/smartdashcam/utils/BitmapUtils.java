package talbevan.com.smartdashcam.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /** Writes the picture as a JPEG file. */
    public static boolean save_image(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Utils.LOG("can't save image " + path);
            return false;
        }
    }

    /** Writes the video's thumbnail, which the videos list decodes from Video.thumb. */
    public static boolean save_video_thumb(Bitmap bitmap, String path) {
        return save_image(path, bitmap);
    }
}
