/*
 * Uploads a local file to Dropbox under its own name, inside the folder given as the first execute
 * argument, and reports to a Callback on the main thread. Errors and a null file both end in
 * onError, with the exception or with null.
 */
package org.cylerix.dk.qrdog.shared;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class UploadFileTask extends AsyncTask<String,Void, FileMetadata> {
    private final File file;
    private final Callback callback;
    private final DbxClientV2 dropboxClient;
    private Exception exception;

    public interface Callback {

        void onUploadComplete(FileMetadata result);

        void onError(Exception e);

    }

    UploadFileTask(Context context, DbxClientV2 dropboxClient, File file, Callback callback) {
        this.dropboxClient = dropboxClient;
        this.callback = callback;
        this.file = file;
    }

    protected FileMetadata doInBackground(String... params) {
        String dropboxPath;
        File file;
        if (this.file != null) {
            dropboxPath = params[0];
            file = this.file;
            String fileName = file.getName();

            // try-with-resources closes the stream whether the upload succeeds or throws.
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // The path is prefix, slash, file name: execute("") with scan.png gives
                // "/scan.png", replacing any existing file there.
                return this.dropboxClient.files().uploadBuilder(dropboxPath + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(fileInputStream);
            } catch (DbxException | IOException e) {
                this.exception = e;
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result)
    {
        super.onPostExecute(result);
        // A stored exception takes precedence. A null result without one, as for a null file,
        // reports onError(null).
        if (this.exception != null) {
            this.callback.onError(this.exception);
        } else if (result == null) {
            this.callback.onError((Exception)null);
        } else {
            this.callback.onUploadComplete(result);
        }
    }
}
