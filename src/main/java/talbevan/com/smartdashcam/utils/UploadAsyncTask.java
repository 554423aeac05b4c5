/*
 * Uploads one local file to Google Drive as video/mp4 on a background thread, using the Drive
 * service held by MainActivity. doInBackground returns the inserted file's metadata, or null after
 * any caught failure. onPostExecute then runs on the UI thread: on success it marks the path
 * uploaded in Utils.mVideosDatabase, and in every case it clears the activity's upload state. An
 * authorization failure marks the activity disconnected and opens the consent screen with
 * REQUEST_AUTHORIZATION.
 */
package talbevan.com.smartdashcam.utils;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import talbevan.com.smartdashcam.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadAsyncTask extends AsyncTask<Void, Void, File> {

    private MainActivity mActivity;
    /**
     * The local path is both the file sent to Drive and the key passed to set_uploaded after
     * success.
     */
    private String path;


    public UploadAsyncTask(MainActivity activity, String path) {
        this.mActivity = activity;
        this.path=path;
    }



    private List<String> getDataFromApi() throws IOException {
        // Get a list of up to 10 files.
        List<String> fileInfo = new ArrayList<String>();
        FileList result = mActivity.mService.files().list()
                .setMaxResults(10)
                .execute();
        // getItems can be null when Drive returns no items; the list then stays empty.
        List<File> files = result.getItems();
        if (files != null) {
            for (File file : files) {
                // Each entry is one line of the form "title (id)\n".
                fileInfo.add(String.format("%s (%s)\n",
                        file.getTitle(), file.getId()));
            }
        }
        return fileInfo;
    }

    /**
     * Insert new file.
     *
     * @param service Drive API service instance.
     * @param description Description of the file to insert.
     * @param parentId Optional parent folder's ID.
     * @param mimeType MIME type of the file to insert.
     * @param filename Filename of the file to insert.
     * @return Inserted file metadata.
     */
    private static File insertFile(Drive service, String description,
                                   String parentId, String mimeType, String filename) throws IOException {

        // File's binary content
        java.io.File fileContent = new java.io.File(filename);
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        // File's metadata.
        File body = new File();
        // The Drive title is the last path component, so "/x/a.mp4" becomes "a.mp4".
        body.setTitle(fileContent.getName());
        body.setDescription(description);
        body.setMimeType(mimeType);

        // Set the parent folder.
        if (parentId != null && parentId.length() > 0) {
            body.setParents(
                    Arrays.asList(new ParentReference().setId(parentId)));
        }



        // IOException propagates to doInBackground, which sorts it by subtype.
        return service.files().insert(body, mediaContent).execute();


    }


    @Override
    protected File doInBackground(Void... v) {

        Utils.LOG( "start upload");
        File file=null;
        // GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException, so it
        // has to be caught first to reach its own handler.
        try {
            file=insertFile(mActivity.mService, "", null,"video/mp4", path );
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            mActivity.showGooglePlayServicesAvailabilityErrorDialog(
                    availabilityException.getConnectionStatusCode());
            Utils.LOG(  "availabilityException");
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            Utils.LOG( "userRecoverableException");
            // Marks Drive as disconnected until the authorization result comes back.
            mActivity.is_connected_google_drive=false;
            mActivity.startActivityForResult(
                    userRecoverableException.getIntent(),
                    MainActivity.REQUEST_AUTHORIZATION);


        } catch (Exception e) {
            mActivity.updateStatus("The following error occurred:\n"
                    + e.getMessage());
        }

        return file;

    }


    @Override
    protected void onPostExecute(File result) {
        // Null covers every caught exception as well as a missing result.
        if(result!=null){
            Utils.mVideosDatabase.set_uploaded(path);
            Utils.LOG("upload success");
        }
        else{
            Utils.LOG("upload failed");
        }

        // Upload state is cleared on both success and failure.
        mActivity.current_file_upload=null;
        mActivity.is_uploadding=false;
    }
}
