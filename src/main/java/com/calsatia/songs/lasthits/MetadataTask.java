package com.calsatia.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches. The activity keeps the running one and stops it with
 * cancel(true). A subclass hands its result to its listener in onPostExecute: that runs on the
 * main thread, and AsyncTask calls onCancelled instead once the task is cancelled, so no result
 * reaches a listener after a cancel.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gives a retriever the source whose tags it reads. */
    interface TagSource {
        void setTo(MediaMetadataRetriever retriever);
    }

    /** Artist, album and year of the source, or null when the source can't be read. */
    static TrackMetadata readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // can't open or read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
