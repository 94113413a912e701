package com.calsatia.songs.lasthits;

/**
 * Fetches a live stream's listener statistics. A failed fetch answers onError with the stream's
 * URI and AudioLoader's error code, then onLoaded(ListenerStats.empty()), so the listener always
 * gets an onLoaded.
 */
public class RemoteMetadataTask extends MetadataTask<String, ListenerStats> {
    private final AudioLoader.AudioLoadListener listener;
    private final AudioLoader loader = new AudioLoader();
    private String uri;

    public RemoteMetadataTask(AudioLoader.AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        uri = params[0];
        return loader.load(uri);
    }

    @Override
    protected void onPostExecute(ListenerStats listenerStats) {
        if (listenerStats == null) {
            listener.onError(uri, loader.errorCode);
            listenerStats = ListenerStats.empty();
        }
        listener.onLoaded(listenerStats);
    }
}
