package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

// TODO(issue 7)
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
