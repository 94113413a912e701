package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

// TODO(issue 6)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
