/*
 * Uploads a byte array to Dropbox off the main thread and reports to a Callback on the main
 * thread. doInBackground stores any Dropbox or I/O exception in a field, and onPostExecute reads
 * it. An exception or a null result calls onError; anything else calls onUploadComplete.
 */
package org.cylerix.dk.qrdog.shared;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Uploads an in-memory byte array. params[0] is the remote folder prefix, and fileName is the
 * file name joined after a slash.
 */
class UploadBytesTask extends AsyncTask<String,Void, FileMetadata> {
    private final byte[] content;
    private final Callback callback;
    private final DbxClientV2 dropboxClient;
    private final String fileName;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes such writes
     * visible there.
     */
    private Exception exception;

    public interface Callback {

        void onUploadComplete(FileMetadata result);

        void onError(Exception e);

    }

    UploadBytesTask(Context context, DbxClientV2 dropboxClient, String fileName, byte[] content, Callback callback) {
        this.dropboxClient = dropboxClient;
        this.callback = callback;
        this.fileName = fileName;
        this.content = content;
    }

    protected FileMetadata doInBackground(String... params) {
        String dropboxPath;
        byte[] content = this.content;
        // Null content skips the upload and yields null, which onPostExecute reports as
        // onError(null).
        if (content != null) {
            dropboxPath = params[0];
            try {
                ByteArrayInputStream bai = new ByteArrayInputStream(content);
                // OVERWRITE replaces any file already at the path. With params[0] "" and fileName
                // "a.png", the path is "/a.png".
                return this.dropboxClient.files().uploadBuilder(dropboxPath + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(bai);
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
        if (this.exception != null) {
            this.callback.onError(this.exception);
        } else if (result == null) {
            // No exception but no result, as with null content, passes null to onError, so
            // callbacks must accept a null argument.
            this.callback.onError((Exception)null);
        } else {
            this.callback.onUploadComplete(result);
        }
    }
}
