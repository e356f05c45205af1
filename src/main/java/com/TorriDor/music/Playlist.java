/*
 * Keeps a playlist's tracks, its current track and its shuffle and repeat modes, and moves the
 * current track forward or back either in list order or through a shuffled permutation of indices.
 * PlaylistExpander turns four parallel string arrays into a new Playlist. Its expand variant also
 * downloads the M3U or PLS list behind each "playlist" entry and splices that list's URLs in as
 * streams. PlaylistFile converts a Playlist to timestamped UTF-8 JSON and back, and the package
 * constructor copies a playlist that load has read, so it must come after a successful load. Both
 * helpers keep cancel state that another thread sets and that they check between reads.
 */
package com.TorriDor.music;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one playlist activity with the current track, the play order and the modes. Built
 * by PlaylistExpander from the resource arrays, saved and read back as JSON by PlaylistFile.
 */
public class Playlist {
    String id;
    String name;
    String description;
    /** The asset folder that asset tracks are relative to. */
    String folder;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of item indices: slot i holds the index played i-th. It is used only in
     * SHUFFLE mode and is rebuilt whenever it does not cover every item exactly once.
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * build sets this to Stopped, and neither the JSON form nor the copy constructor carries it,
     * so a loaded playlist starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    String attributes;
    String metadata;
    String activityClassName;
    /**
     * flags, options, settings and extras pass through build, the copy constructor and JSON
     * unchanged; nothing in this class interprets them.
     */
    int flags;
    int options;
    int settings;
    int extras;
    /**
     * -1 means there is no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason {
        MANUAL,
        /** Automatic advance at the end of a track. */
        COMPLETED
    }

    /**
     * Private, so an instance comes only from PlaylistExpander.build, PlaylistFile.fromJson or the
     * copy constructor.
     */
    private Playlist() {
    }

    /** Rebuilds a playlist that PlaylistFile.load has read; the context is not needed for it. */
    Playlist(PlaylistFile file, Context context, byte unused) {
        Playlist saved = file.playlist;
        if (saved == null)
            throw new IllegalStateException("The playlist file has not been loaded");
        id = saved.id;
        name = saved.name;
        description = saved.description;
        folder = saved.folder;
        // New lists are made, so moving through or reshuffling this playlist does not change the
        // one held by the PlaylistFile.
        items = new ArrayList<AudioItem>(saved.items);
        shuffleOrder = (saved.shuffleOrder != null) ? new ArrayList<Integer>(saved.shuffleOrder) : null;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        attributes = saved.attributes;
        metadata = saved.metadata;
        activityClassName = saved.activityClassName;
        flags = saved.flags;
        options = saved.options;
        settings = saved.settings;
        extras = saved.extras;
        // Goes through setCurrentIndex, so a saved index at or past the item count becomes -1.
        setCurrentIndex(saved.currentIndex);
        // A saved order that is short or has repeats, such as [0,0,2] for three items, is replaced
        // by a fresh shuffle, so the play order always covers every item.
        if (shuffleMode == ShuffleMode.SHUFFLE && !coversAll(shuffleOrder, size()))
            shuffle();
    }

    int size() {
        // A null items list counts as empty, so every index check then fails.
        return (items != null) ? items.size() : 0;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list sets -1 (no current track). */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Checking against -1 keeps "no current track" from matching isCurrentIndex(-1).
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSamePlaylist(Playlist other) {
        if (other == null)
            return false;
        // Two playlists that both have a null id count as the same playlist.
        return (id == null) ? (other.id == null) : id.equals(other.id);
    }

    /** A new random order of all track indices. */
    void shuffle() {
        int count = size();
        List<Integer> order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++)
            order.add(i);
        // Collections.shuffle uses a default source of randomness, so each call can produce a
        // different order that cannot be repeated later.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order and returns it. A manual move wraps at the end; at
     * the end of a track ONE_TRACK stays, ALL_TRACKS wraps and OFF ends with -1, the cursor back on
     * the first track of the play order.
     */
    int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return -1;
        }
        boolean automatic = reason == AdvanceReason.COMPLETED;
        // ONE_TRACK repeats only at the end of a track; a MANUAL next still moves on.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        List<Integer> order = playOrder();
        // The position is a slot in the play order, and with no current track the search starts at
        // slot 0. With order [2,0,1] and current 0, the slot is 1, so position 2 gives index 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex, order) + 1 : 0;
        // Past the last slot, an automatic advance without ALL_TRACKS ends the playlist. With
        // order [2,0,1] and current 1, position 3 sets current to 2 and returns -1, and a manual
        // next returns 2 instead.
        if (position >= count) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = indexAt(0, order);
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position, order);
        return currentIndex;
    }

    /** Moves to the previous track of the play order, wrapping at the start, and returns it. */
    int previous() {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, previous starts from the last slot. With order [2,0,1] and
        // current 2 at slot 0, it wraps to slot 2 and returns index 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex, order) - 1 : count - 1;
        if (position < 0)
            position = count - 1;
        currentIndex = indexAt(position, order);
        return currentIndex;
    }

    /** The shuffle order when shuffling (a new one when it does not hold all tracks), else null. */
    private List<Integer> playOrder() {
        // A null order means slots and indices are the same, and positionOf and indexAt then pass
        // the value through unchanged.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        // This can replace shuffleOrder as a side effect, for example after items have changed
        // size since the last shuffle.
        if (!coversAll(shuffleOrder, size()))
            shuffle();
        return shuffleOrder;
    }

    private static int positionOf(int index, List<Integer> order) {
        // The current index is always found, because next and previous reach here only with a
        // valid index and an order that covers every item.
        return (order != null) ? order.indexOf(index) : index;
    }

    private static int indexAt(int position, List<Integer> order) {
        return (order != null) ? order.get(position) : position;
    }

    /** True when the order holds each index below count exactly once. */
    private static boolean coversAll(List<Integer> order, int count) {
        // For count 3, [1,0,2] passes, [1,1,2] fails at the second 1 and [0,1] fails on size.
        if (order == null || order.size() != count)
            return false;
        boolean[] seen = new boolean[count];
        for (Integer index : order) {
            if (index == null || index < 0 || index >= count || seen[index])
                return false;
            seen[index] = true;
        }
        return true;
    }

    /** True when the context's <SimpleName>_track_types array holds a "playlist" entry. */
    static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // The resource name comes from the runtime class, so an activity class Foo looks up
        // Foo_track_types, and getIdentifier returns 0 when no such array exists.
        int resId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (resId == 0)
            return false;
        String[] types = resources.getStringArray(resId);
        if (types == null)
            return false;
        for (String type : types) {
            // The match ignores case and surrounding spaces, so " Playlist " counts.
            if (type != null && "playlist".equalsIgnoreCase(type.trim()))
                return true;
        }
        return false;
    }

    static void checkConsistency() {
        // Playlists share no global state, so there is nothing to check here.
    }

    /**
     * Builds a Playlist from the four parallel track arrays. expand also fetches each "playlist"
     * entry (an M3U or PLS list at an http(s) URL) and puts its entries in its place as streams.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState { PENDING, RUNNING, RESOURCES, FINISHED, CANCELLED }

        /**
         * Applied to both the connect and the read of each request in fetch.
         */
        private static final int TIMEOUT_MS = 15000;
        /**
         * fetch follows at most five redirects, and a sixth redirect response throws.
         */
        private static final int MAX_REDIRECTS = 5;
        /** A list is small; this also ends the read when the URL turns out to be a live stream. */
        private static final int MAX_LIST_BYTES = 512 * 1024;

        /**
         * Chooses which naming rules build applies: path-based for the context constructor, or the
         * given id and name.
         */
        private final boolean fromContext;
        private final String id;
        private final String name;
        /** The context's <SimpleName>_activity_title, or null. */
        private final String activityTitle;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Set by cancel, possibly from another thread, and read between entries in expand and
         * between reads in fetch and readText.
         */
        private volatile boolean cancelled;

        String path;
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        int flags;
        int options;
        int settings;
        int extras;

        /** The playlist's id and folder will be path, its name the activity title. */
        PlaylistExpander(Context context) {
            fromContext = true;
            id = null;
            name = null;
            Resources resources = context.getResources();
            // Looked up by name, so an activity without such a string gets a null title and build
            // falls back to path.
            int resId = resources.getIdentifier(context.getClass().getSimpleName() + "_activity_title",
                    "string", context.getPackageName());
            activityTitle = (resId != 0) ? resources.getString(resId) : null;
        }

        PlaylistExpander(String id, String name) {
            fromContext = false;
            this.id = id;
            this.name = name;
            activityTitle = null;
        }

        /** Takes the tracks as they are; a missing title or description is "", a missing type FILE. */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Null files are skipped but keep their array position, so files [a,null,c]
                    // with titles [x,y,z] give a/x and c/z.
                    if (files[i] != null)
                        tracks.add(track(files, titles, descriptions, types, i));
                }
            }
            return this;
        }

        /** Like setTracks, but each playlist entry is replaced by the entries of its list. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // A cancel before expand starts leaves the track list empty, and the state never
            // passes through RUNNING.
            if (cancelled) {
                state = PlaylistExpanderState.CANCELLED;
                return this;
            }
            state = PlaylistExpanderState.RUNNING;
            if (files != null) {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (files[i] == null)
                        continue;
                    AudioItem track = track(files, titles, descriptions, types, i);
                    // A list that cannot be fetched yields no entries, so its playlist entry
                    // simply drops out of the result.
                    if (track.type == AudioItem.Type.PLAYLIST)
                        tracks.addAll(fetchEntries(track));
                    else
                        tracks.add(track);
                }
            }
            // Tracks gathered before a cancel are kept, and build would still use them.
            state = cancelled ? PlaylistExpanderState.CANCELLED : PlaylistExpanderState.FINISHED;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            if (fromContext) {
                // In context mode, path has to be set before build; otherwise the id and folder
                // are null, and the name is null too when there is no activity title.
                playlist.id = path;
                playlist.folder = path;
                playlist.name = (activityTitle != null && activityTitle.length() > 0) ? activityTitle : path;
            } else {
                playlist.id = id;
                playlist.name = name;
                playlist.folder = id;
            }
            // The list is copied, so a later setTracks or expand on the same expander leaves the
            // built playlist unchanged.
            playlist.items = new ArrayList<AudioItem>(tracks);
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.activityClassName = activityClassName;
            playlist.flags = flags;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            // shuffle below does not move the current index, so in SHUFFLE mode the first track
            // played is item 0, not the index in the first slot of the order.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            playlist.playerState = AudioService.State.Stopped;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** Stops an expansion at the next entry, or the next read of a fetch in progress. */
        void cancel() {
            cancelled = true;
            // Only a PENDING expander is marked here; a RUNNING one reaches CANCELLED when expand
            // leaves its loop.
            if (state == PlaylistExpanderState.PENDING)
                state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.Type.fromWord(entry(types, i)));
        }

        private static String entry(String[] values, int i) {
            // Short arrays and null entries read as "", so the title, description and type arrays
            // may be shorter than files.
            return (values != null && i < values.length && values[i] != null) ? values[i] : "";
        }

        /** The entries of the list at the playlist entry's URL; none when it cannot be fetched. */
        private List<AudioItem> fetchEntries(AudioItem playlistEntry) {
            List<AudioItem> result = new ArrayList<AudioItem>();
            // Only entries for which isRemote holds are fetched; other entries yield no tracks.
            if (!playlistEntry.isRemote())
                return result;
            // A one-slot array acts as an out parameter, so fetch can return the URL reached after
            // redirects, and relative entries resolve against that URL.
            URL[] finalUrl = new URL[1];
            String text;
            try {
                // MalformedURLException is an IOException, so a bad URL also ends with no entries.
                text = fetch(new URL(playlistEntry.uri.trim()), finalUrl);
            } catch (IOException e) {
                return result;
            }
            for (String[] entry : parseList(text)) {
                String uri = resolve(finalUrl[0], entry[0]);
                // An entry without its own title takes the playlist entry's title; every entry
                // gets that entry's description and type STREAM.
                String title = (entry[1] != null && entry[1].length() > 0) ? entry[1] : playlistEntry.title;
                result.add(new AudioItem(uri, title, playlistEntry.description, AudioItem.Type.STREAM));
            }
            return result;
        }

        /** GETs the URL, following redirects, and returns the start of the body as UTF-8 text. */
        private String fetch(URL start, URL[] finalUrl) throws IOException {
            URL url = start;
            for (int redirects = 0; ; redirects++) {
                if (cancelled)
                    throw new IOException("Cancelled");
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                try {
                    http.setConnectTimeout(TIMEOUT_MS);
                    http.setReadTimeout(TIMEOUT_MS);
                    // Followed here, because HttpURLConnection does not follow http <-> https.
                    http.setInstanceFollowRedirects(false);
                    int code = http.getResponseCode();
                    // Only these five codes are followed, and each Location is resolved against
                    // the current URL; any other 3xx fails the HTTP_OK check below.
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = http.getHeaderField("Location");
                        if (location == null || redirects >= MAX_REDIRECTS)
                            throw new IOException("Bad redirect from " + url);
                        url = new URL(url, location);
                        continue;
                    }
                    // Only 200 is accepted, so 204 or 206 responses fail as well.
                    if (code != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + code + " from " + url);
                    finalUrl[0] = url;
                    // The return value is read before the finally block runs, so disconnect
                    // happens only after readText has consumed the body.
                    return readText(http.getInputStream());
                } finally {
                    http.disconnect();
                }
            }
        }

        private String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The limit is checked before each read, so the text can exceed MAX_LIST_BYTES by
                // up to 8191 bytes. A cancel ends the loop and returns the partial text without an
                // exception.
                while (bytes.size() < MAX_LIST_BYTES && !cancelled && (count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            String text = bytes.toString("UTF-8");
            // Dropping a leading byte-order mark lets a "[playlist]" header on the first line
            // match and keeps a first URL line clean.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        }

        /** Pairs of {uri, title or null} from an M3U or PLS list, in list order. */
        private static List<String[]> parseList(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            // Splits on CRLF, CR or LF, so lists from any platform work.
            String[] lines = text.split("\r\n|\r|\n");
            boolean pls = false;
            for (String line : lines) {
                String trimmed = line.trim();
                // A "[playlist]" header or any "FileN=" line makes the whole text PLS; otherwise
                // it is read as M3U.
                if (trimmed.equalsIgnoreCase("[playlist]") || trimmed.matches("(?i)^File\\d+\\s*=.*")) {
                    pls = true;
                    break;
                }
            }
            if (pls) {
                // TreeMaps keyed by number put File2 before File10 whatever the order in the text,
                // and a repeated number keeps its last value.
                TreeMap<Integer, String> files = new TreeMap<Integer, String>();
                TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    String trimmed = line.trim();
                    int equals = trimmed.indexOf('=');
                    if (equals < 0)
                        continue;
                    String key = trimmed.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = trimmed.substring(equals + 1).trim();
                    try {
                        // Keys are lowercased, so "Title1" and "FILE3" both work; "File3=x" stores
                        // x under 3, and a bare "file=" fails parseInt and is skipped.
                        if (key.startsWith("file"))
                            files.put(Integer.parseInt(key.substring(4)), value);
                        else if (key.startsWith("title"))
                            titles.put(Integer.parseInt(key.substring(5)), value);
                    } catch (NumberFormatException e) {
                        // Not a numbered entry (e.g. NumberOfEntries)
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    // Empty FileN values are dropped, and the title is null when there is no
                    // matching TitleN.
                    if (file.getValue().length() > 0)
                        entries.add(new String[]{file.getValue(), titles.get(file.getKey())});
                }
            } else {
                String title = null;
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.length() == 0)
                        continue;
                    // The title is the text after the first comma, so "#EXTINF:123,Name" gives
                    // "Name". Other lines starting with '#', such as #EXTM3U, are ignored.
                    if (trimmed.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = trimmed.indexOf(',');
                        title = (comma >= 0) ? trimmed.substring(comma + 1).trim() : null;
                    } else if (!trimmed.startsWith("#")) {
                        entries.add(new String[]{trimmed, title});
                        // Cleared so that a title applies only to the next URI line and never to
                        // later ones.
                        title = null;
                    }
                }
            }
            return entries;
        }

        /** An entry without a scheme is relative to the list's URL. */
        private static String resolve(URL base, String uri) {
            if (base == null || uri.matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*"))
                return uri;
            try {
                return new URL(base, uri).toString();
            } catch (MalformedURLException e) {
                // When no URL can be formed, the raw entry text is returned unchanged.
                return uri;
            }
        }
    }

    /**
     * Reads a saved playlist from an app-private file, or writes one, as UTF-8 JSON. The state is
     * volatile because the manager cancels from the main thread while its worker reads.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { READING, WRITING, FINISHED, FAILED, CANCELLED }

        /**
         * null until load or write runs.
         */
        volatile PlaylistFileState state;
        /** When the playlist was saved (ms since the epoch). */
        long timestamp;
        /** The playlist to write, or the one load read. */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** A cancel from another thread is never overwritten. */
        private void setState(PlaylistFileState newState) {
            // Once CANCELLED, no later setState changes the state, so a load that finishes cannot
            // hide the cancel with FINISHED or FAILED.
            if (state != PlaylistFileState.CANCELLED)
                state = newState;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException; a file that is
         * not a saved playlist leaves the state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            // A cancelled load returns without an exception; callers learn the outcome from state,
            // and playlist keeps its previous value.
            if (isCancelled())
                return;
            setState(PlaylistFileState.READING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                setState(PlaylistFileState.FAILED);
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel mid-file returns before any parsing.
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                setState(PlaylistFileState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp is read after fromJson, and only then is the playlist assigned, so
                // any parse failure leaves the previous playlist unchanged.
                Playlist read = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = read;
                setState(PlaylistFileState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(PlaylistFileState.FAILED);
            }
        }

        /** Writes the playlist as UTF-8 JSON, stamped with the current time. */
        void write(DataOutputStream out) throws IOException {
            if (playlist == null)
                throw new IOException("No playlist to write");
            // This object keeps the same stamp that is written, so timestamp matches the file.
            timestamp = System.currentTimeMillis();
            try {
                // The caller owns out; it is neither flushed nor closed here.
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Playlist could not be written as JSON", e);
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // A null value leaves its key out.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("folder", playlist.folder);
            json.put("attributes", playlist.attributes);
            json.put("metadata", playlist.metadata);
            json.put("activityClassName", playlist.activityClassName);
            // Null modes are written as their defaults, so fromJson's getString never finds these
            // keys missing in a file this class wrote.
            json.put("shuffleMode", (playlist.shuffleMode != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL).name());
            json.put("repeatMode", (playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF).name());
            json.put("currentIndex", playlist.getCurrentIndex());
            json.put("flags", playlist.flags);
            json.put("options", playlist.options);
            json.put("settings", playlist.settings);
            json.put("extras", playlist.extras);
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                // A null index is written as -1, which coversAll rejects later, so the loaded
                // playlist gets a fresh shuffle.
                for (Integer index : new ArrayList<Integer>(playlist.shuffleOrder))
                    order.put(index != null ? index : -1);
                json.put("shuffleOrder", order);
            }
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : new ArrayList<AudioItem>(playlist.items)) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("description", item.description);
                    // A null type is written as FILE, because fromJson requires the key.
                    itemJson.put("type", (item.type != null ? item.type : AudioItem.Type.FILE).name());
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.description = text(json, "description");
            playlist.folder = text(json, "folder");
            playlist.attributes = text(json, "attributes");
            playlist.metadata = text(json, "metadata");
            playlist.activityClassName = text(json, "activityClassName");
            // getString throws JSONException when the key is absent, and valueOf rejects unknown
            // names; either way load ends as FAILED.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // optInt gives 0 for a missing key, so older files without these fields still load.
            playlist.flags = json.optInt("flags");
            playlist.options = json.optInt("options");
            playlist.settings = json.optInt("settings");
            playlist.extras = json.optInt("extras");
            JSONArray items = json.getJSONArray("items");
            List<AudioItem> list = new ArrayList<AudioItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"),
                        text(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.artist = text(itemJson, "artist");
                item.album = text(itemJson, "album");
                item.year = text(itemJson, "year");
                list.add(item);
            }
            playlist.items = list;
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                List<Integer> shuffleOrder = new ArrayList<Integer>(order.length());
                for (int i = 0; i < order.length(); i++)
                    shuffleOrder.add(order.getInt(i));
                playlist.shuffleOrder = shuffleOrder;
            }
            // Set after the items, so the saved index is checked against the loaded count; a
            // missing key gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /** The string at key, or null when it is absent. */
        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null, so neither becomes the
            // text "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }
    }
}
