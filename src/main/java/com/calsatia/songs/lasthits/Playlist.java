package com.calsatia.songs.lasthits;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order. Its id is the folder path the expander gave it, so a
 * list built again from the same resources is the same playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RefreshMode { AUTOMATIC }

    /**
     * Why the list moves on: a user's next or previous, or the end of the track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String source;
    /** Asset tracks live under assets/folder/. */
    public String folder;
    public String ownerClass;
    public String header;
    public String metadata;
    public String options;
    public String settings;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, followed in SHUFFLE mode. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the list a PlaylistFile has read. format is the file's format; 0, the JSON one, is
     * the only one there is.
     */
    public Playlist(PlaylistFile file, Context context, byte format) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            source = json.optString("source", null);
            folder = json.optString("folder", null);
            ownerClass = json.optString("ownerClass", null);
            header = json.optString("header", null);
            metadata = json.optString("metadata", null);
            options = json.optString("options", null);
            settings = json.optString("settings", null);
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title"),
                        o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id).put("name", name).put("source", source).put("folder", folder)
                    .put("ownerClass", ownerClass).put("header", header).put("metadata", metadata)
                    .put("options", options).put("settings", settings)
                    .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                    .put("refreshMode", refreshMode.name()).put("currentIndex", currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.type.name()));
            }
            json.put("items", array);
            if (shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(shuffleOrder));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Repairs the manager's current playlist before it is compared with another: a shuffle order
     * that no longer fits its items is drawn again, and a current index past the end is dropped.
     */
    public static void validate() {
        Playlist playlist = Audio573495_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (playlist.shuffleOrder != null && playlist.shuffleOrder.size() != playlist.size()) {
                playlist.shuffle();
            }
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = -1;
            }
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current one as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order: the shuffle order in SHUFFLE mode, else the list's own. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order and returns its index, or -1, leaving the list
     * where it is, when there is none. At the end of a track ONE_TRACK stays on it; past the last
     * track only ALL_TRACKS wraps to the first.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order, the mirror of next(MANUAL).
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * The stored form of a playlist: a JSON file in the app's files, stamped with the time it was
     * saved.
     */
    public static class PlaylistFile {
        public enum SaveState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile SaveState state = SaveState.NEW;
        public long timestamp;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            json = playlist.toJson();
        }

        public boolean isCancelled() {
            return state == SaveState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Unreadable contents leave the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = SaveState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) {
                    state = SaveState.LOADED;
                }
            } catch (JSONException e) {
                state = SaveState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
                out.write(json.toString(2).getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track resource arrays. The folder path it is given is also the
     * playlist's id, so an expander made from an id and name knows the folder.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { QUEUED, RUNNING, FROM_RESOURCES, EXPANDED, CANCELLED }

        public String path;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String header;
        public String metadata;
        public String options;
        public String settings;
        public volatile ExpanderState state = ExpanderState.QUEUED;
        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Names the list after the activity's title.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = id;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
        }

        /**
         * setTracks, checking for a cancel between tracks; a cancelled expansion stops where it is.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(track(files, titles, descriptions, types, i));
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions,
                String[] types, int i) {
            return new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.Type.fromName(at(types, i)));
        }

        private static String at(String[] array, int i) {
            return (array != null && i < array.length) ? array[i] : "";
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : path;
            playlist.name = name;
            playlist.folder = path;
            playlist.ownerClass = activityClassName;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.header = header;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.settings = settings;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
