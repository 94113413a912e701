package com.calsatia.songs.lasthits;

import android.os.AsyncTask;

// TODO(issue 7)
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    public AsyncFileDeleter(DeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
