/*
 * Runs when a track's metadata cannot be loaded. It closes the progress dialog and clears the
 * pending request. It then opens the track info dialog with only the item's title and description,
 * leaving the other fields empty and the scroll position at the top.
 */
package com.calsatia.songs.lasthits;

final class AssetLoadFailedRunnable
    implements Runnable
{
    final Audio573495 activity;
    final AudioItem item;

    AssetLoadFailedRunnable(Audio573495 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio573495.DIALOG_TRACK_INFO_PROGRESS);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio573495.DIALOG_TRACK_INFO);
    }

}
