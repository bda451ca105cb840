/*
 * Runs one IProgressTask behind a dialog: execute shows the dialog and calls onPreExecute on the
 * calling thread, hands doInBackground to Defaults.startThread, and brings its result back through
 * Defaults.runOnUiThread, where the dialog is closed before onPostExecute runs.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows a progress dialog with the message while doInBackground runs on a worker thread; the
 * dialog is closed and onPostExecute gets the result on the UI thread.
 */
public class ProgressTask {

    public interface IProgressTask {
        void onPreExecute();
        Object doInBackground(ProgressTask task);
        void onPostExecute(Object result);
    }

    private final Context context;
    private final String message;
    private final IProgressTask task;
    private ProgressDialog dialog;

    public ProgressTask(Context context, String message, IProgressTask task) {
        this.context = context;
        this.message = message;
        this.task = task;
    }

    public void execute() {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Not cancelable, so the user cannot close the dialog while doInBackground is still
        // running.
        dialog.setCancelable(false);
        dialog.show();
        task.onPreExecute();
        Defaults.startThread(new Runnable() {
            @Override
            public void run() {
                final Object result = task.doInBackground(ProgressTask.this);
                Defaults.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed only while still showing; onPostExecute gets the result either
                        // way.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        task.onPostExecute(result);
                    }
                });
            }
        });
    }
}
