package com.calsatia.songs.lasthits;

/**
 * Fills the track info fields from fetched metadata, then shows dialog 2.
 */
final class Audio573495$17
    implements MetadataCallback
{
    final Audio573495 outer;
    final AudioItem item;

    Audio573495$17(Audio573495 audio573495, AudioItem audioitem)
    {
        outer = audio573495;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audio573495.access$5300(outer);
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
        Audio573495.access$5100(outer);
        // All track fields and showingTrackInfo are set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        Audio573495.access$5500(outer);
        outer.showDialog(2);
    }

}
