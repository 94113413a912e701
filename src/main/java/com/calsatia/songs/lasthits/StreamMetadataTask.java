package com.calsatia.songs.lasthits;

// TODO(issue 5)
public class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    public StreamMetadataTask(MetadataCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return null;
    }
}
