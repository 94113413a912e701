package com.calsatia.songs.lasthits;

// TODO(issue 5)
public class RemoteMetadataTask extends MetadataTask<String, ListenerStats> {
    public RemoteMetadataTask(AudioLoader.AudioLoadListener listener) {
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        return null;
    }
}
