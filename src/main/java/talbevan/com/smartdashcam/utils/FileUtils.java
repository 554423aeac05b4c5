/*
 * Works out where recordings are stored. The root is either a named folder under the second
 * external files directory (the SD card) or one under DCIM. The folder name depends on
 * Utils.APP_PAGE and Utils.IS_FULL_VERSION, and the folder is created if missing.
 * getFolderRootRecord follows the Utils.getSaveSdCard preference, and the SD path switches that
 * preference off when no second volume exists. Free-space checks use the same volume choice. Other
 * helpers copy and move files, build timestamped video names and read a video's duration. The
 * SD-related methods read Utils.appContext, so it must be set first.
 */
package talbevan.com.smartdashcam.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * Null when primary external storage is not mounted or the folder cannot be created.
     */
    public static File getFolderRootRecord(){
        if(Utils.getSaveSdCard()){
            return getFolderRootRecord_SdCard();
        }else{
            return getFolderRootRecord_Device();
        }

    }

    public static File getFolderRootRecord_SdCard() {
        File m_file = null;
        // isSDMounted checks the primary external storage state, not the removable volume itself.
        if (isSDMounted()){
            File[] folders = Utils.appContext.getExternalFilesDirs("");
            // Index 1 is the first secondary volume; getExternalFilesDirs gives a null entry for a
            // volume that is not available.
            if(folders.length>1&&folders[1]!=null){
                if(Utils.APP_PAGE==Utils.APP_PAGE_TALBEVAN){
                    m_file = new File(folders[1].getAbsolutePath(),Utils.IS_FULL_VERSION ? "DashCamPro" : "DashCam");
                }else{
                    m_file = new File(folders[1].getAbsolutePath(),Utils.IS_FULL_VERSION ? "BernidaDashCamPro" : "BernidaDashCam");
                }

                // If mkdirs fails, the method returns null instead of a folder that does not
                // exist.
                if (!m_file.exists()) {
                    if (!m_file.mkdirs()) {
                        Utils.LOG("can't creat directory");
                        return null;
                    }
                }
            }else{
                // no SD card folder available, fall back to device storage
                Utils.setSaveSdCard(false);
                // The preference stays false afterwards, so later getFolderRootRecord calls go
                // straight to device storage.
                return getFolderRootRecord_Device();

            }


            return m_file;
        } else return null;


    }

    public static File getFolderRootRecord_Device() {
        File m_file = null;
        if (isSDMounted()) {
            if(Utils.APP_PAGE==Utils.APP_PAGE_TALBEVAN){
                m_file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), Utils.IS_FULL_VERSION ? "DashCamPro" : "DashCam");
            }else{
                m_file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), Utils.IS_FULL_VERSION ? "BernidaDashCamPro" : "BernidaDashCam");
            }

            if (!m_file.exists()) {
                if (!m_file.mkdirs()) {
                    Utils.LOG("can't creat directory");
                    return null;
                }
            }
            return m_file;
        } else return null;

    }

    /** Create a File for saving an image */
    public static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        return new File(String.format(mediaStorageDir
                + File.separator + "%d.jpg", System.currentTimeMillis()));
    }

    public static boolean check_SD_Card(){
        File[] folders = Utils.appContext.getExternalFilesDirs("");
        // True only when a second volume entry exists and is non-null.
        return folders.length>1&&folders[1]!=null;
    }

    /**
     * Returns null when getFolderRootRecord() gives no folder. The leading dot makes the
     * subfolder hidden by Unix convention.
     */
    public static File getFolderThumbVideos() {
        File m_file = null;
        File root = getFolderRootRecord();
        if (isSDMounted() && root != null) {
            m_file = new File(root.getAbsolutePath() + "/.ThumbVideos");
            if (!m_file.exists()) {
                if (!m_file.mkdirs()) {
                    Utils.LOG("can't creat thumnb directory");
                    return null;
                }
            }
            return m_file;
        } else return null;

    }


    /**
     * Copy file
     */
        public static boolean copyFile(File oldLocation, File newLocation){
        boolean status = true;
        BufferedInputStream  reader = null;
        BufferedOutputStream  writer = null;
        try {
            reader = new BufferedInputStream(
                    new FileInputStream(oldLocation)
            );
            // The false flag overwrites newLocation instead of appending to it.
            writer = new BufferedOutputStream(
                    new FileOutputStream(newLocation, false)
            );


            byte[] buff = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = reader.read(buff)) != -1) {
                writer.write(buff, 0, len);
            }


        }catch ( IOException e ){
            status = false;
        }
        finally {
            try {
                if ( reader != null ){
                    reader.close();
                }
                // Closing the buffered writer flushes its last bytes, so a failure here still
                // marks the copy as failed.
                if ( writer != null ){
                    writer.close();
                }
            } catch ( IOException e ){
                status = false;
            }
        }

        return status;
    }

    public static boolean moveFile(File oldLocation, File newLocation){
        // The short-circuit deletes the source only after a successful copy; a failed delete
        // returns false even though the copy exists.
        return copyFile(oldLocation, newLocation) && oldLocation.delete( );
    }
    public static boolean isSDMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public void createFolder(String path) {

        File folder = new File(sanitizePath(path));

        folder.mkdirs();

    }

    /**
     * Joins the primary external storage root and the path, adding a leading slash if it is
     * missing; "Movies" becomes root + "/Movies".
     */
    private String sanitizePath(String path) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (!path.startsWith("/")) {

            path = "/" + path;

        }

        return root + path;

    }

    public static long getAvailableSpace() {
        StatFs stat;
        // Device storage is measured when the SD preference is off or no SD card folder exists.
        if (!Utils.getSaveSdCard() || !check_SD_Card()) {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } else {
            stat = new StatFs(Utils.appContext.getExternalFilesDirs("")[1].getPath());
        }
        long bytesAvailable;
        // Below API 18 only the int getters exist, so both values are cast to long before
        // multiplying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        } else {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        // Dividing by 1048576 (2^20) gives whole mebibytes, truncated; 5,767,168 bytes gives 5.
        return (long) (bytesAvailable / 1048576f);
    }

    /**
     * Same volume choice as getAvailableSpace, but the result is in raw bytes.
     */
    public static long getAvailableSpace_Byte() {
        StatFs stat;
        if (!Utils.getSaveSdCard() || !check_SD_Card()) {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } else {
            stat = new StatFs(Utils.appContext.getExternalFilesDirs("")[1].getPath());
        }
        long bytesAvailable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        } else {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        return bytesAvailable;
    }

    public static String[] paths_external_storage(){
        File f = new File("/mnt/");
        if (f.isDirectory()){
            // list() returns bare entry names, not full paths.
            return  f.list();
        }else{
            return null;
        }
    }


    public static String Create_name_video(){
        String Video_name="";
        // The timestamp uses the device's local time in yyyyMMdd_HHmmss form; no file extension is
        // added.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        if(Utils.APP_PAGE==Utils.APP_PAGE_TALBEVAN){
            Video_name="Dash Cam " + timeStamp;
        }else{
            Video_name="Video " + timeStamp;
        }


        return Video_name;
    }

    public static long get_duration_video_file(Context context,File file) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(context, Uri.fromFile(file));
        String durationStr = mmr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mmr.release(); } catch (IOException e) { }
        // The duration metadata is in milliseconds, and integer division truncates it, so 61500
        // becomes 61 seconds.
        long millSecond = Long.parseLong(durationStr);
        return millSecond/ 1000;

    }
}
