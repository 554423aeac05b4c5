/*
 * Stores recorded-video metadata in a single SQLite table and keeps that table, the recording
 * folder and the thumbnail folder in step. open must run before any other query method, because
 * they all use the handle it sets. Reading a row through get_one_video doubles as a check: a row
 * whose video file is gone is deleted along with its side files and comes back as null, so callers
 * skip it. Deleting a video goes through do_delete, which removes the row and then the mp4,
 * thumbnail, .srt and .srtmap files. The oldest-video methods pick the unlocked row with the
 * smallest id.
 */
package talbevan.com.smartdashcam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideosDatabase extends SQLiteOpenHelper {

    public static final String TABLE_VIDEOS = "tbl_videos";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DVR.db";

    // table video
    static final String video_video_id = "id";
    static final String video_video_name = "name";
    static final String video_video_path = "path";
    static final String video_video_thumb = "thumb";
    static final String video_video_size = "size";
    static final String video_video_duration = "duration";
    static final String video_video_lock = "lock";
    static final String video_video_uploaded_google_drive = "uploaded_google_drive";

    /**
     * id is a text primary key, so ordering by id is text order, not numeric order. thumb is the
     * only column that may be null.
     */
    private static final String tbl_videos_CREATE = "CREATE TABLE "
            + TABLE_VIDEOS + " (" +
            "[" + video_video_id + "] text NOT NULL PRIMARY KEY," +
            "[" + video_video_thumb + "] text," +
            "[" + video_video_name + "] text NOT NULL," +
            "[" + video_video_path + "] text NOT NULL," +
            "[" + video_video_size + "] integer NOT NULL," +
            "[" + video_video_duration + "] integer NOT NULL," +
            "[" + video_video_lock + "] integer NOT NULL," +
            "[" + video_video_uploaded_google_drive + "] integer NOT NULL" +
            ")";

    /**
     * Set only by open and null until then.
     */
    private SQLiteDatabase myDatabase;

    public VideosDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(tbl_videos_CREATE);
    }

    /**
     * Any version change drops the videos table along with two other table names and rebuilds an
     * empty videos table, so stored rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tbl_feed");
        db.execSQL("DROP TABLE IF EXISTS tbl_camera_list");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOS);
        onCreate(db);
    }

    public void open() throws SQLException {
        myDatabase = this.getWritableDatabase();
    }

    public void insert_video(Video video) {
        ContentValues cv = video.toContentValues();
        // On a constraint failure, such as a duplicate id, SQLiteDatabase.insert returns -1 rather
        // than throwing, and no row is added.
        myDatabase.insert(TABLE_VIDEOS, null, cv);
    }

    public void update_video(Video video) {
        ContentValues cv = video.toContentValues();
        // Matches on id and overwrites every mapped column, so the Video passed in must hold the
        // full current state, not only the changed fields.
        myDatabase.update(TABLE_VIDEOS, cv, "id =?", new String[]{video.id});
    }

    public void delete_video(String id) {
        myDatabase.delete(TABLE_VIDEOS, video_video_id + "=?", new String[]{id});
    }

    public void delete_all_row(String path) {
        myDatabase.delete(TABLE_VIDEOS, null, null);
    }

    /**
     * Deletes the row first, then each file that exists. The subtitle paths come from replacing
     * every .mp4 in the video path: /rec/a.mp4 gives /rec/a.srt and /rec/a.srtmap. A path without
     * .mp4 yields the video path itself, which is already gone by then.
     */
    private void do_delete(Video video) {
        delete_video(video.id);
        File file = new File(video.path);
        if (file.exists()) {
            file.delete();
        }
        file = new File(video.thumb);
        if (file.exists()) {
            file.delete();
        }
        file = new File(video.path.replace(".mp4", ".srt"));
        if (file.exists()) {
            file.delete();
        }
        file = new File(video.path.replace(".mp4", ".srtmap"));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Locked videos are never chosen. Returns true whenever an unlocked row existed, even if
     * get_one_video had already removed that row because its file was missing. Returns false only
     * when no unlocked row is left.
     */
    public boolean delete_oldest_video() {
        String query = "SELECT * from " + TABLE_VIDEOS + " where " +
                video_video_lock + "=0 order by id " + "ASC limit 1";


        Cursor cursor = myDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            Video video = get_one_video(cursor);
            // a null video means its file was missing and the row is already removed
            if (video != null) {
                do_delete(video);
            }
        } else {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Chooses the row the same way as the one-argument version. If that oldest unlocked video has
     * the given path, nothing is deleted and true is still returned, so repeated calls report true
     * without progress while that path stays oldest.
     */
    public boolean delete_oldest_video(String exception_path) {
        String query = "SELECT * from " + TABLE_VIDEOS + " where " +
               video_video_lock + "=0 order by id ASC limit 1";

        Cursor cursor = myDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            Video video = get_one_video(cursor);
            Utils.LOG("current "+exception_path);
            if (video == null) {
                cursor.close();
                return true;
            }
            if (video.path.equals(exception_path)) {
                cursor.close();
                Utils.LOG("test upload wait"+exception_path);
                return true;
            }
            else {
                Utils.LOG("test upload no wait"+exception_path);
                do_delete(video);
            }
        } else {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Sets the flag on every row, which keeps all of them out of the oldest-video deletion until
     * unlock_all runs.
     */
    public void lock_all() {
        myDatabase.execSQL(
                "UPDATE " + TABLE_VIDEOS + " SET " + video_video_lock + "=1");
    }

    public void unlock_all() {
        myDatabase.execSQL(
                "UPDATE " + TABLE_VIDEOS + " SET " + video_video_lock + "=0");
    }


    /**
     * Picks the not-yet-uploaded row with the smallest id and returns its path. Returns null when
     * the table is empty or every row is already marked uploaded.
     */
    public String get_path_one_video_to_upload() {

        String path=null;
        String query = "SELECT " + video_video_path + "," + video_video_name + " from " + TABLE_VIDEOS +
                " where " + video_video_uploaded_google_drive + "=0" + " order by id ASC limit 1";
        Cursor cursor = myDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            path=cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    /**
     * Matches by path, so every row sharing that path gets the flag.
     */
    public String set_uploaded(String path) {
        String query = "UPDATE " + TABLE_VIDEOS +
                " SET " + video_video_uploaded_google_drive + "=1" +
                " WHERE " + video_video_path + "= ?";
        Cursor cursor = myDatabase.rawQuery(query, new String[]{path});
        if (cursor.moveToFirst()) {
            return cursor.getString(0);
        }
        else {
            cursor.close();
        }
        return null;
    }

    /**
     * Removes the row and its files even when the video is locked; the lock protects a video only
     * from the oldest-video deletion.
     */
    public void user_delete_video(Video video) {
        do_delete(video);
    }

    public void delete_all_row() {
        myDatabase.delete(TABLE_VIDEOS, null, null);
    }

    /**
     * order goes straight into the SQL after ORDER BY id, so it must be ASC or DESC. During the
     * scan, get_one_video removes rows whose file no longer exists and leaves them out of the
     * result.
     */
    public ArrayList<Video> get_all_video(String order) {
        ArrayList<Video> arr_video = new ArrayList<>();
        String query = "Select * from " + TABLE_VIDEOS + " ORDER BY " +
                video_video_id + " " + order;

        Cursor cursor = myDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            Video video = get_one_video(cursor);
            if (video != null) {
                arr_video.add(video);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return arr_video;
    }

    /**
     * The cursor must already be on a row. srtFilepath is not read and keeps its empty default.
     */
    public Video get_one_video(Cursor c_video) {
        Video video = new Video();
        video.id = c_video.getString(c_video.getColumnIndex(video_video_id));
        video.name = c_video.getString(c_video.getColumnIndex(video_video_name));
        video.path = c_video.getString(
                c_video.getColumnIndex(video_video_path));
        video.thumb = c_video.getString(
                c_video.getColumnIndex(video_video_thumb));
        video.duration = c_video.getInt(
                c_video.getColumnIndex(video_video_duration));
        video.size = c_video.getLong(
                c_video.getColumnIndex(video_video_size));
        video.lock = c_video.getInt(
                c_video.getColumnIndex(video_video_lock));
        video.uploaded_google_drive=c_video.getInt(
                c_video.getColumnIndex(video_video_uploaded_google_drive));
        // A missing video file triggers do_delete, so this reader also prunes the table and
        // leftover files, and the caller gets null.
        File v = new File(video.path);
        if (v.exists()) {
            return video;
        } else {
            do_delete(video);
        }
        return null;
    }

    public long get_total_size() {
        long size = 0;
        // An aggregate without GROUP BY always yields exactly one row, so moveToFirst succeeds
        // even when the table is empty.
        String query = "SELECT SUM(" + video_video_size + ") from " + TABLE_VIDEOS;
        Cursor cursor = myDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            size = cursor.getLong(0);
            cursor.close();
        }
        return size;
    }

    /**
     * Sums only the locked rows, which is the space the oldest-video deletion cannot reclaim.
     */
    public long get_total_size_lock() {
        long size = 0;
        String query = "SELECT SUM(" + video_video_size + ") " +
                " from " + TABLE_VIDEOS + " where " +
                video_video_lock + "=1";
        Cursor cursor = myDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            size = cursor.getLong(0);
            cursor.close();
        }
        return size;
    }

    public int get_total_files() {
        int count = 0;
        String query = "select COUNT(" + video_video_id + ") "
                + " from " + TABLE_VIDEOS;
        Cursor cursor = myDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Handles only the all-or-nothing cases. With no recording folder the table is cleared. With
     * no .mp4 file in the folder, matched in any letter case, the table and the thumbnails are
     * cleared. Otherwise nothing changes.
     */
    public void sync_files() {
        File inputDir = FileUtils.getFolderRootRecord();
        if (inputDir == null || !inputDir.exists()) {
            delete_all_row();
            return;
        }
        File[] allfiles = inputDir.listFiles();
        for (File file:allfiles) {
            Utils.LOG("sync_files "+file.getName());
        }
        File[] mp4File = inputDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mp4");
            }
        });

        Utils.LOG("sync_files " + mp4File.length +" "+get_total_files());
        if (mp4File.length == 0) {
            delete_all_row();
            delete_all_thumb();
        } else {
            get_total_files();
        }
    }

    /**
     * Compares the name column with a file name and returns true if at least one row has that
     * name.
     */
    private boolean check_if_exist(String name) {
        String query = "select " + video_video_id + "  from " + TABLE_VIDEOS +
                " where " + video_video_name + "=?";
        Cursor cursor = myDatabase.rawQuery(query, new String[]{name});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Acts only when the folder holds files while the table has no rows. File.delete fails on a
     * non-empty directory, so the folder stays in place, and its entries are then listed and
     * deleted along with all thumbnails. Any exception is swallowed.
     */
    public void delete_old_files() {
        File inputDir = FileUtils.getFolderRootRecord();
        if (inputDir == null) return;
        try{
        if (inputDir.listFiles().length > 0 && get_total_files() == 0) {

            inputDir.delete();
            File[] files = inputDir.listFiles();
            for (File f : files) {
                f.delete();
            }
            delete_all_thumb();
        }
        }catch (Exception e){

        }
    }

    /**
     * Uses the same trigger as delete_old_files but keeps the files. The folder is renamed beside
     * itself, with _old_ and a yyyyMMdd_HHmmss timestamp appended to its name, so the existing
     * recordings no longer sit at the root folder's path.
     */
    public void check_old_files() {
        Utils.LOG("add old video");
        File inputDir = FileUtils.getFolderRootRecord();
        if (inputDir == null) return;
        try{
            int n_file=inputDir.listFiles().length;
            Utils.LOG(""+n_file);
            if (n_file > 0 && get_total_files() == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());
                inputDir.renameTo(new File(inputDir.getParentFile(),inputDir.getName() +"_old_"+ currentDateandTime));
            }
        }catch (Exception e){
            Utils.LOG("add old video exception");
            e.printStackTrace();
        }
    }

    /**
     * Deletes every entry in the thumbnail folder. A subfolder that still contains files is not
     * removed.
     */
    private void delete_all_thumb() {

        File inputDir = FileUtils.getFolderThumbVideos();
        if (inputDir == null) return;
        File[] files = inputDir.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Deletes each entry in the recording folder whose file name matches no row's name column,
     * running one query per file.
     */
    private void delete_files_not_in_database() {
        File inputDir = FileUtils.getFolderRootRecord();
        File[] files = inputDir.listFiles();
        for (File f : files) {
            if (!check_if_exist(f.getName())) {
                f.delete();
            }
        }
    }

    /**
     * Works the other way round: removes each row whose path file is missing, but only the row,
     * unlike do_delete, which also removes the side files.
     */
    private void delete_rows_not_in_folder() {
        Utils.LOG("delete_rows_not_in_folder");
        String query ="select * " + " from " + TABLE_VIDEOS;
        Cursor cursor = myDatabase.rawQuery(query, null);
        if (!cursor.moveToFirst()) return;
        for (int i = 0; i < cursor.getCount(); i++) {
            File f = new File(cursor.getString(
                    cursor.getColumnIndex(video_video_path)));
            if (!f.exists()) {
                delete_video(cursor.getString(
                        cursor.getColumnIndex(video_video_id)));
            } else {
                Utils.LOG("file.exists() "+f.getName());
            }
            cursor.moveToNext();
        }
        cursor.close();
    }
}
