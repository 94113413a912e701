package com.calsatia.songs.lasthits;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class NoPendingItemRunnable
    implements Runnable
{
    final Audio573495 activity;

    NoPendingItemRunnable(Audio573495 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio573495.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
