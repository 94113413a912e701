package com.calsatia.songs.lasthits;

/**
 * Shows track info from the item alone, with every metadata field blank.
 */
final class AssetLoadFailedRunnable
    implements Runnable
{
    final Audio573495 outer;
    final AudioItem item;

    AssetLoadFailedRunnable(Audio573495 audio573495, AudioItem audioitem)
    {
        outer = audio573495;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        // Only the title and description come from the item here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
