package com.calsatia.songs.lasthits;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class NoPendingItemRunnable
    implements Runnable
{
    final Audio573495 outer;

    NoPendingItemRunnable(Audio573495 audio573495)
    {
        outer = audio573495;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
