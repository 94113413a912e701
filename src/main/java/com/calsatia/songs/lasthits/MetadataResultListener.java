package com.calsatia.songs.lasthits;

/**
 * Fills the track info fields from fetched metadata, then shows the track info dialog.
 */
final class MetadataResultListener
    implements MetadataCallback
{
    final Audio573495 activity;
    final AudioItem item;

    MetadataResultListener(Audio573495 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(Audio573495.DIALOG_TRACK_INFO_PROGRESS);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are blanked so values from an earlier
        // track do not remain.
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // All track fields and showingTrackInfo are set before the info dialog is shown.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio573495.DIALOG_TRACK_INFO);
    }

}
