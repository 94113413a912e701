/*
 * Relays an audio loader's result for one track to the activity. A successful load hands the
 * listener stats, together with the stored item, to deliverTrackInfo. An error only records the
 * failing URI, and only for certain codes.
 */
package com.calsatia.songs.lasthits;

final class RemoteLoadListener
    implements AudioLoader.AudioLoadListener
{
    final Audio573495 activity;
    final AudioItem item;

    RemoteLoadListener(Audio573495 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats)
    {
        Audio573495.deliverTrackInfo(activity, item, stats);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only ERROR_UNPARSEABLE and ERROR_NOT_STATS_PAGE record the URI in lastBadHtml. All
        // other codes are dropped.
        if(errorCode != AudioLoader.ERROR_UNPARSEABLE && errorCode != AudioLoader.ERROR_NOT_STATS_PAGE)
	{
	    return;
	} 
	else 
	{ 
	   activity.lastBadHtml = uri;
	}
    }

}
