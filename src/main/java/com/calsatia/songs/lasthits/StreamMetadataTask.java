package com.calsatia.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a remote track from its URI and answers them, or null when
 * the track can't be read.
 */
public class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public StreamMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        final String uri = params[0];
        return readTags(new TagSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // The form with headers takes a network URI; the one without takes a file path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onMetadata(trackMetadata);
    }
}
