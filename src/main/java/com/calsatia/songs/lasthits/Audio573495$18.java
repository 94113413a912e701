package com.calsatia.songs.lasthits;

/**
 * Shows track info from the item alone, with every metadata field blank.
 */
final class Audio573495$18
    implements Runnable
{
    final Audio573495 outer;
    final AudioItem item;

    Audio573495$18(Audio573495 audio573495, AudioItem audioitem)
    {
        outer = audio573495;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio573495.access$5300(outer);
        Audio573495.access$5500(outer);
        // Only the title and description come from the item here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio573495.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
