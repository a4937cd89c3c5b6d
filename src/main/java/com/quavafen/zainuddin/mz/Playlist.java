package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a section with the current one, the play modes and the feed's metadata. Built by
 * a PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The key of the playlist, such as "Audio55562/playlist_8". */
    public String id;
    public String title;
    public String author;
    public String description;
    public String category;
    public String imageUrl;
    public String link;
    public String language;
    public String subtitle;
    public String version;
    /** The assets folder of the asset tracks; null or empty for the assets root. */
    public String folder;
    public String ownerName;
    public String detailActivityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String directory;
    public String mimeType;
    public String extension;
    public String sortOrder;
    /** The track arrays the playlist was expanded from, where a section keeps them. */
    public String[] files, titles, descriptions, trackTypes;
    /** Where a section keeps its track files. */
    public String repository, repositoryLocation, repositoryFolder, repositoryOptions;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The shuffled play order of the indices. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist (same key), though perhaps another object or another expansion of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order for SHUFFLE, starting from the current track; the list keeps
     * its order.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int step = 0;
        if (isValidIndex(currentIndex)) {
            order[step++] = currentIndex;
        }
        for (int index : rest) {
            order[step++] = index;
        }
    }

    /**
     * Moves to the next track in play order. At the end a manual move and ALL_TRACKS start the
     * order again; a track that played to its end is played again under ONE_TRACK. Returns false
     * when there is no next track to play, leaving the index where it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int step = stepOf(currentIndex);
        if (step + 1 < items.size()) {
            currentIndex = indexAt(step + 1);
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order, from the first one to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int step = stepOf(currentIndex);
            currentIndex = indexAt(step > 0 ? step - 1 : items.size() - 1);
        }
    }

    /** The play order: a shuffled one under SHUFFLE, else null for the list's order. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int stepOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder == null) {
            return index;
        }
        for (int step = 0; step < playOrder.length; step++) {
            if (playOrder[step] == index) {
                return step;
            }
        }
        return -1;
    }

    private int indexAt(int step) {
        int[] playOrder = playOrder();
        return playOrder == null ? step : playOrder[step];
    }

    /**
     * True if the track list has entries that need the network to expand (feeds).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a playlist to an app-private JSON file and loads it back. Loading reads the file and
     * its time first (load); the playlist is built from it only when asked (getPlaylist), so a
     * stale file is never parsed. state can be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in ms. */
        public long timestamp;

        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Reads the file and its time. Throws FileNotFoundException when there is no file.
         */
        public void load(Context context, String filename) throws IOException {
            start();
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                finish(LoaderState.FAILED);
                throw new FileNotFoundException(filename);
            }
            timestamp = file.lastModified();
            try (InputStream in = context.openFileInput(filename)) {
                json = new String(readAll(in), UTF_8);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.FINISHED);
        }

        /** Builds the playlist from the file that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                return fromJson(new JSONObject(json));
            } catch (JSONException | NullPointerException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(UTF_8));
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            finish(LoaderState.FINISHED);
        }

        private synchronized void start() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id).put("title", p.title).put("author", p.author)
                    .put("description", p.description).put("category", p.category)
                    .put("imageUrl", p.imageUrl).put("link", p.link).put("language", p.language)
                    .put("subtitle", p.subtitle).put("version", p.version).put("folder", p.folder)
                    .put("ownerName", p.ownerName).put("detailActivityClassName", p.detailActivityClassName)
                    .put("expandMode", p.expandMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("type", item.type.code).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("duration", item.duration));
            }
            return o.put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.author = o.optString("author", null);
            p.description = o.optString("description", null);
            p.category = o.optString("category", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.link = o.optString("link", null);
            p.language = o.optString("language", null);
            p.subtitle = o.optString("subtitle", null);
            p.version = o.optString("version", null);
            p.folder = o.optString("folder", null);
            p.ownerName = o.optString("ownerName", null);
            p.detailActivityClassName = o.optString("detailActivityClassName", null);
            p.expandMode = ExpandMode.valueOf(o.optString("expandMode", ExpandMode.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(j.optString("title", null), j.optString("description", null),
                        j.getString("url"), AudioItem.TrackType.fromCode(j.optString("type")));
                item.album = j.optString("album", null);
                item.artist = j.optString("artist", null);
                item.year = j.optString("year", null);
                item.duration = j.optInt("duration");
                p.items.add(item);
            }
            return p;
        }
    }

    /**
     * Builds a playlist from the track arrays of a section: each entry is one track, except feed
     * entries, which expand() downloads and turns into the feed's episodes. The fields are copied
     * into the built playlist.
     */
    public static class PlaylistExpander {

        public String id;
        public String ownerName;
        public String detailActivityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String category;
        public String imageUrl;
        public String link;
        public String language;
        public String subtitle;
        public String version;
        public String directory;
        public String mimeType;
        public String extension;
        public String sortOrder;
        /** The track arrays of the playlist's last expansion, where a section keeps them. */
        public String[] lastFiles, lastTitles, lastDescriptions, lastTrackTypes;
        public String repository, repositoryLocation, repositoryFolder, repositoryOptions;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Adds the tracks of the resource arrays as they are, without the network. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromCode(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, downloading each feed entry and adding its episodes in its place.
         * Blocks; a failed download makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                end(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                end(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private synchronized void end(PlaylistLoader.LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /**
         * The playlist; null when the expansion failed or was cancelled. With no tracks added it
         * is an empty placeholder.
         */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.ownerName = ownerName;
            p.detailActivityClassName = detailActivityClassName;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.title = title;
            p.author = author;
            p.description = description;
            p.category = category;
            p.imageUrl = imageUrl;
            p.link = link;
            p.language = language;
            p.subtitle = subtitle;
            p.version = version;
            p.directory = directory;
            p.mimeType = mimeType;
            p.extension = extension;
            p.sortOrder = sortOrder;
            p.repository = repository;
            p.repositoryLocation = repositoryLocation;
            p.repositoryFolder = repositoryFolder;
            p.repositoryOptions = repositoryOptions;
            p.items.addAll(items);
            return p;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a remote track; the channel's
         * fields fill those of the playlist that are still empty.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                AudioItem item = null;
                String channelTitle = null;
                while (parser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    if (parser.getEventType() == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        if (item != null && item.url != null) {
                            item.album = channelTitle;
                            items.add(item);
                        }
                        item = null;
                        continue;
                    }
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                    } else if ("enclosure".equals(name) && item != null) {
                        item.url = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(name) && parser.getAttributeValue(null, "href") != null) {
                        imageUrl = first(imageUrl, parser.getAttributeValue(null, "href"));
                    } else if (item != null) {
                        readItemField(parser, item, name);
                    } else if ("title".equals(name) && channelTitle == null) {
                        channelTitle = parser.nextText();
                        title = first(title, channelTitle);
                    } else {
                        readChannelField(parser, name);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void readItemField(XmlPullParser parser, AudioItem item, String name)
                throws IOException, XmlPullParserException {
            if ("title".equals(name)) {
                item.title = parser.nextText();
            } else if ("description".equals(name)) {
                item.description = parser.nextText();
            } else if ("pubDate".equals(name)) {
                item.year = parser.nextText();
            } else if ("author".equals(name)) {
                item.artist = parser.nextText();
            } else if ("duration".equals(name)) {
                item.duration = parseDuration(parser.nextText());
            }
        }

        private void readChannelField(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            if ("description".equals(name)) {
                description = first(description, parser.nextText());
            } else if ("author".equals(name)) {
                author = first(author, parser.nextText());
            } else if ("link".equals(name)) {
                link = first(link, parser.nextText());
            } else if ("language".equals(name)) {
                language = first(language, parser.nextText());
            } else if ("subtitle".equals(name)) {
                subtitle = first(subtitle, parser.nextText());
            } else if ("category".equals(name)) {
                category = first(category, parser.nextText());
            } else if ("url".equals(name)) {
                imageUrl = first(imageUrl, parser.nextText());
            }
        }

        private static String first(String kept, String value) {
            return kept != null && kept.length() > 0 ? kept : value;
        }

        /** Seconds of "h:mm:ss", "m:ss" or "s"; 0 when it can't be read. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
