package com.calsatia.songs.lasthits;

/**
 * Fills the track info fields from fetched metadata, then shows dialog 2.
 */
final class MetadataResultListener
    implements MetadataCallback
{
    final Audio573495 outer;
    final AudioItem item;

    MetadataResultListener(Audio573495 audio573495, AudioItem audioitem)
    {
        outer = audio573495;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are blanked so values from an earlier
        // track do not remain.
        if(trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // All track fields and showingTrackInfo are set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

}
