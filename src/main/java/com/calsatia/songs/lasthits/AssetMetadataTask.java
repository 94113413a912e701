package com.calsatia.songs.lasthits;

import android.content.res.AssetFileDescriptor;

// TODO(issue 5)
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
    public AssetMetadataTask(MetadataCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
