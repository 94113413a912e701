package com.calsatia.songs.lasthits;

/**
 * Forwards the audio load result for one item back to Audio573495.
 */
final class RemoteLoadListener
    implements AudioLoader.AudioLoadListener
{
    final Audio573495 outer;
    final AudioItem item;

    RemoteLoadListener(Audio573495 audio573495, AudioItem audioitem)
    {
        outer = audio573495;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats)
    {
        Audio573495.deliverTrackInfo(outer, item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message in lastBadHtml. All other codes are
        // dropped.
        if(i != -3 && i != -1)
	{
	    return;
	} 
	else 
	{ 
	   outer.lastBadHtml = s;
	}
    }

}
