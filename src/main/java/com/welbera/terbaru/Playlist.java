/*
 * Holds a playlist's metadata, its tracks and the index of the current track, and steps that index
 * with previous and next according to the repeat mode. Expander builds a new Playlist from
 * resource track lists and expands each podcast entry into the episodes of its RSS feed. Loader
 * saves a Playlist to, or restores one from, a JSON file in the app's files directory. Both
 * helpers expose pending and running flags and a cancel that another thread can poll while build
 * or load runs.
 */
package com.welbera.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 = none) and its play modes. Shared by
 * reference between the screens, the playlist managers and AudioService.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String category;
    public String artist;
    public String album;
    public String artwork;
    /** Asset sub-folder of the tracks; null or empty for the assets' root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Mirrors AudioService's state; the service writes it on every state change of the playlist it
     * is playing.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex does no bounds check, so readers go through getItem, which returns null for
     * an index out of range.
     */
    private int currentIndex = -1;

    public static void validateState() {
    }

    /** True when some track type is podcast with a file to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The arrays are paired by position and only the shorter length is scanned. A type of "
        // Podcast " with the file "feed.xml" counts; an empty file does not.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equalsIgnoreCase(types[i].trim()) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(Object o) {
        return o == this;
    }

    public boolean isSamePlaylist(Playlist p) {
        // Only ids are compared, so separately built or loaded copies of one playlist match, and
        // two playlists without ids also match.
        return p != null && (id == null ? p.id == null : id.equals(p.id));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The track's uri, which is also its audio-cache key. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Matches by reference, not by uri, so an equal item from another copy is not found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current track is found again by reference. With no current track the index is
            // left as it was, for example -1.
            currentIndex = indexOf(current);
        }
    }

    /**
     * Compares the uri at each position, so the same uris in a different order give false.
     */
    public boolean hasSameOrder(Playlist p) {
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? p.getItemUri(i) != null : !uri.equals(p.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * At the first track the index wraps to the last only under ALL_TRACKS and otherwise stays at
     * 0; an index of -1 also becomes 0.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /** @return false when the end is reached and the playlist does not wrap */
    public boolean next(AdvanceReason reason) {
        // Under ONE_TRACK an automatic advance keeps the index, so the same track plays again; a
        // manual advance ignores ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // From -1 this moves to 0 when the list has any items.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Wrapping needs a non-empty list, so an empty ALL_TRACKS playlist still returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from track lists; each podcast entry is replaced by its RSS feed's items.
     */
    public static class Expander {
        public String key;
        public String title;
        public String description;
        public String category;
        public String artist;
        public String album;
        public String artwork;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** Written by the screens, read by nothing. */
        public String ownerClassName;

        private final Context context;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * pending starts true and clears when build begins, running is true only while build
         * executes, and build and readFeed poll cancelled between steps.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public Expander(Context context) {
            // Only the application context is kept, so a build that outlives the caller doesn't
            // hold on to it.
            this.context = context.getApplicationContext();
        }

        public Expander(String id, String title) {
            this.context = AudioApplication.getContext();
            this.key = id;
            this.title = title;
        }

        public Expander withTracks(Context context, int filesRes, int titlesRes,
                                   int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            for (int i = 0; i < files.length; i++) {
                // titles, descriptions and types may be null or shorter than files. A missing
                // title or description becomes null, and a missing type becomes AUDIO because
                // parse("") falls back to AUDIO.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.parse(at(types, i) == null ? "" : types[i])));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /** @return the playlist, or null when cancelled or a feed could not be read */
        public Playlist build() {
            // The flags change before any work starts, so another thread sees the builder leave
            // pending before a feed is read.
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = key;
                playlist.title = title;
                playlist.description = description;
                playlist.category = category;
                playlist.artist = artist;
                playlist.album = album;
                playlist.artwork = artwork;
                playlist.folder = folder;
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                // Tracks keep their list order, and non-podcast items are added as the same
                // objects the builder holds.
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    // A podcast entry's uri is the feed's location. One unreadable feed fails the
                    // whole build instead of leaving a gap.
                    if (track.type == AudioItem.Type.PODCAST) {
                        List<AudioItem> episodes = readFeed(track.uri);
                        if (episodes == null) {
                            return null;
                        }
                        playlist.items.addAll(episodes);
                    } else {
                        playlist.items.add(track);
                    }
                }
                // A cancel that arrives after the last feed was read still discards the result.
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        /** One AUDIO item per RSS item with an enclosure; null when the feed can't be read. */
        private List<AudioItem> readFeed(String file) {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                // http, https and file: locations are opened as URLs; anything else, such as
                // "feeds/news.xml", is read from the assets.
                InputStream in = file.matches("^(https?|file):.*")
                        ? new URL(file).openStream() : context.getAssets().open(file);
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                         event = parser.next()) {
                        if (cancelled) {
                            return null;
                        }
                        String name = parser.getName();
                        // Fields are collected only inside an item element, so the channel's own
                        // title and description are skipped.
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.AUDIO);
                        } else if (event == XmlPullParser.START_TAG && episode != null) {
                            if ("enclosure".equals(name)) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(name)) {
                                // nextText moves the parser to the closing tag, so the loop
                                // carries on after the element.
                                episode.title = parser.nextText().trim();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText().trim();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            // Items without an enclosure url are dropped; an episode without a
                            // title keeps a null title.
                            if (episode != null && episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                // Any read or parse failure returns null, which makes build return null.
                e.printStackTrace();
                return null;
            }
            return episodes;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes one playlist as one JSON file in the app's files directory.
     */
    public static class Loader {
        public enum CancelReason { STOPPED }

        /** Set from the main thread to stop a running load. */
        public volatile CancelReason cancelReason;
        /** When the file was saved, in ms. */
        public long timestamp;

        /**
         * Given to the constructor for a save, or replaced by a successful load.
         */
        private Playlist playlist;
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * failed is set true at the start of each load or save and cleared only on success or on a
         * cancelled load, so a thrown exception leaves it true.
         */
        private volatile boolean failed;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /** The loaded playlist, null before a load. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            pending = false;
            running = true;
            failed = true;
            try {
                // A missing file throws FileNotFoundException, which callers can tell apart from
                // the IOException for a malformed file.
                File file = new File(context.getFilesDir(), fileName);
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // The whole file is read into one array sized from its length.
                byte[] data = new byte[(int) file.length()];
                InputStream in = new FileInputStream(file);
                try {
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.folder = json.optString("folder", null);
                // shuffleMode, repeatMode, items, each item's type, currentIndex and saved are
                // required. A missing key or an unknown enum name becomes an IOException, while
                // the text fields are optional and default to null.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel partway through the items returns without replacing the playlist
                    // and without counting as a failure.
                    if (isCancelled()) {
                        failed = false;
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null),
                            o.optString("title", null), o.optString("description", null),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    loaded.items.add(item);
                }
                // currentIndex is used as saved and is not checked against the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("saved");
                // The loaded playlist is kept only after every field has parsed, so a failed load
                // leaves the previous one in place.
                playlist = loaded;
                failed = false;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist file " + fileName, e);
            } finally {
                running = false;
            }
        }

        /**
         * Needs a playlist, given by the constructor or by an earlier load. Null text fields are
         * left out of the JSON, and load reads them back as null.
         */
        public void save(Context context, String fileName) throws IOException {
            pending = false;
            running = true;
            failed = true;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // The save time is stored as "saved" and copied to timestamp only once the write
                // succeeds.
                json.put("saved", now);
                json.putOpt("id", playlist.id);
                json.putOpt("title", playlist.title);
                json.putOpt("description", playlist.description);
                json.putOpt("category", playlist.category);
                json.putOpt("artist", playlist.artist);
                json.putOpt("album", playlist.album);
                json.putOpt("artwork", playlist.artwork);
                json.putOpt("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.putOpt("uri", item.uri);
                    o.putOpt("title", item.title);
                    o.putOpt("description", item.description);
                    o.putOpt("artist", item.artist);
                    o.putOpt("album", item.album);
                    o.putOpt("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file with the new content.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                timestamp = now;
                failed = false;
            } catch (JSONException e) {
                // Only JSON errors are wrapped; a write failure is thrown as the original
                // IOException.
                throw new IOException("Unable to write playlist file " + fileName, e);
            } finally {
                running = false;
            }
        }
    }
}
