package com.calsatia.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset track and answers them, or null when the asset
 * can't be read. The task closes the asset's file descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor asset = params[0];
        try {
            return readTags(new TagSource() {
                @Override
                public void setTo(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                            asset.getLength());
                }
            });
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onMetadata(trackMetadata);
    }
}
