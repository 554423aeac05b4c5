/*
 * Holds one recorded video's metadata and converts it to column values for the videos table. The
 * constructor fills the strings with empty text and the numbers with zero, so a new Video is
 * unlocked and not uploaded.
 */
package talbevan.com.smartdashcam.database;

import android.content.ContentValues;

public class Video {
    public String id;
    public String name;
    public String path;
    public String thumb;
    public String srtFilepath;
    public long size;
    public int duration;
    /**
     * The database queries treat lock and uploaded_google_drive as 0 or 1 flags.
     */
    public int lock;
    public int uploaded_google_drive;

    public Video() {
        name = "";
        path = "";
        id = "";
        thumb = "";
        srtFilepath = "";
        size = 0;
        duration = 0;
        lock = 0;
        uploaded_google_drive=0;
    }
    /**
     * Writes eight of the fields under the table's column names. srtFilepath has no column and is
     * left out, and id, the primary key, must be set before insert.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(VideosDatabase.video_video_id, id);
        cv.put(VideosDatabase.video_video_name, name);
        cv.put(VideosDatabase.video_video_path, path);
        cv.put(VideosDatabase.video_video_thumb, thumb);
        cv.put(VideosDatabase.video_video_size, size);
        cv.put(VideosDatabase.video_video_duration, duration);
        cv.put(VideosDatabase.video_video_lock, lock);
        cv.put(VideosDatabase.video_video_uploaded_google_drive, uploaded_google_drive);
        return cv;
    }
}
