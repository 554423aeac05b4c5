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

/**
 * Checks in the background that mActivity.mService can answer a Drive request. Auth and Play
 * Services failures are passed back to the activity.
 */
public class CheckAuthAsyncTask  extends AsyncTask<Void, Void, Void> {

    private MainActivity mActivity;


    public CheckAuthAsyncTask(MainActivity activity) {
        this.mActivity = activity;

    }



    /**
     * Formats up to 10 Drive files as "title (id)" lines. A null item list gives an empty list.
     */
    private List<String> getDataFromApi() throws IOException {
        // Get a list of up to 10 files.
        List<String> fileInfo = new ArrayList<String>();
        FileList result = mActivity.mService.files().list()
                .setMaxResults(10)
                .execute();
        List<File> files = result.getItems();
        if (files != null) {
            for (File file : files) {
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
     * @return Inserted file metadata if successful, {@code null} otherwise.
     */
    private static File insertFile(Drive service, String description,
                                   String parentId, String mimeType, String filename) {


        // File's binary content
        java.io.File fileContent = new java.io.File(filename);
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        // File's metadata.
        File body = new File();
        body.setTitle(fileContent.getName());
        body.setDescription(description);
        body.setMimeType(mimeType);

        // Set the parent folder.
        if (parentId != null && parentId.length() > 0) {
            body.setParents(
                    Arrays.asList(new ParentReference().setId(parentId)));
        }

        // Any IOException here is printed and becomes a null return, so callers only see failure
        // as null.
        try {


            return service.files().insert(body, mediaContent).execute();
        } catch (IOException e) {
            System.out.println("An error occured: " + e);
            return null;
        }

    }


    /**
     * GooglePlayServicesAvailabilityIOException is a subclass of UserRecoverableAuthIOException,
     * so it must be caught first. Everything else falls through to the generic handler.
     */
    @Override
    protected Void doInBackground(Void... v) {

        Utils.LOG( "start upload");

        try {

            check();
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            mActivity.showGooglePlayServicesAvailabilityErrorDialog(
                    availabilityException.getConnectionStatusCode());

            Utils.LOG(  "availabilityException");
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            Utils.LOG( "userRecoverableException");

            // The activity gets REQUEST_AUTHORIZATION back in onActivityResult after the consent
            // screen. UploadAsyncTask uses the same code.
            mActivity.startActivityForResult(
                    userRecoverableException.getIntent(),
                    MainActivity.REQUEST_AUTHORIZATION);

        } catch (Exception e) {
            mActivity.updateStatus("The following error occurred:\n"
                    + e.getMessage());

        }

        return null;

    }


    /**
     * Asks for a single file only to force an authorised round trip. The result is discarded; only
     * the thrown exceptions matter.
     */
    private void check()  throws IOException {
        mActivity.mService.files().list()
                .setMaxResults(1)
                .execute();
    }


    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
