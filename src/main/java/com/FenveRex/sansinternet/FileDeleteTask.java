/*
 * Deletes files off the main thread and reports one combined outcome. One failed delete makes it
 * false, yet every path is still tried.
 */
package com.FenveRex.sansinternet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback
 * on the main thread whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Boolean &= does not short-circuit, so delete runs for every path even after a
            // failure; with no paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
