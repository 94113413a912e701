package com.calsatia.songs.lasthits;

// TODO(issue 5)
public class AudioLoader {
    public interface AudioLoadListener {
        void onLoaded(ListenerStats listenerStats);

        void onError(String uri, int errorCode);
    }
}
