/*
 * Unit tests of Playlist and AudioItem that run without any service. They cover Loader's JSON save
 * and load round trip and its failure states, and Expander building playlists from the screens'
 * string arrays and from podcast RSS feeds. They also cover how next and previous move the index
 * under each repeat mode, the lookup and equality checks, and AudioItem's Parcel round trip. The
 * playlists come from AudioServiceTest.playlist. The round trip asserts that its list is titled
 * "List" and its first item "Track 0".
 */
package com.welbera.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loaderSavesAndLoadsAnEqualPlaylist() throws IOException {
        Playlist list = AudioServiceTest.playlist("sample_track.wav", "http://h/b.mp3");
        // Sets fields away from their defaults so that the round trip shows each of them is saved
        // and restored.
        list.getItem(1).type = AudioItem.Type.LIVE_STREAM;
        list.getItem(1).year = "1999";
        list.folder = "music";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        Playlist.Loader saver = new Playlist.Loader(list);
        saver.save(context, "p.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "p.json");
        Playlist loaded = loader.createPlaylist(context);

        // The timestamp written at save time must be the same one read back by load.
        assertEquals(saver.timestamp, loader.timestamp);
        assertFalse(loader.hasFailed());
        assertTrue(loaded.hasSameOrder(list));
        assertTrue(loaded.isSamePlaylist(list));
        assertEquals("List", loaded.title);
        assertEquals("music", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(1).type);
        assertEquals("1999", loaded.getItem(1).year);
        assertEquals("Track 0", loaded.getItem(0).title);
    }

    @Test
    public void loaderFailsOnMissingAndCorruptFiles() throws IOException {
        Playlist.Loader loader = new Playlist.Loader();
        try {
            loader.load(context, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        // Truncated JSON must raise a plain IOException. FileNotFoundException is a subclass of
        // IOException, so it is caught first to fail the test. After the failed load,
        // createPlaylist returns null.
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{\"saved\":".getBytes());
        try {
            loader.load(context, "bad.json");
            throw new AssertionError("loaded a corrupt file");
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        } catch (IOException expected) {
            assertNull(loader.createPlaylist(context));
        }
    }

    @Test
    public void expanderBuildsFromTheScreensArrays() {
        Playlist list = new Playlist.Expander(context).withTracks(context,
                R.array.Audio493139_track_files, R.array.Audio493139_track_titles,
                R.array.Audio493139_track_descriptions, R.array.Audio493139_track_types).build();

        // The Audio493139 arrays give three items: an asset, a cacheable URL and a live stream
        // that can't be cached. No item is current, so the index is -1.
        assertEquals(3, list.size());
        assertEquals("sample_track.wav", list.getItemUri(0));
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(1).isCacheable());
        assertTrue(list.getItem(2).type.isLiveStream());
        assertFalse(list.getItem(2).isCacheable());
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(Playlist.isExpandable(context, R.array.Audio493139_track_types, R.array.Audio493139_track_files));
        // Audio493151 counts as expandable and Audio493139 does not. Only Audio493151's list grows
        // to five rows when it is built.
        assertTrue(Playlist.isExpandable(context, R.array.Audio493151_track_types, R.array.Audio493151_track_files));
    }

    @Test
    public void expanderReadsPodcastFeedsFromAssetsAndUrls() throws IOException {
        Playlist.Expander expander = new Playlist.Expander("id", "Title");
        Playlist list = expander.withTracks(context, R.array.Audio493151_track_files,
                R.array.Audio493151_track_titles, R.array.Audio493151_track_descriptions,
                R.array.Audio493151_track_types).build();

        // Row 3 is the first feed episode, and its URI is the bundled asset. Row 4 is a plain
        // AUDIO URL.
        assertEquals(5, list.size());
        assertEquals("Episode one", list.getItem(3).title);
        assertEquals("sample_track.wav", list.getItemUri(3));
        assertEquals("http://localhost:18080/episode.mp3", list.getItemUri(4));
        assertEquals(AudioItem.Type.AUDIO, list.getItem(4).type);

        File feed = new File(context.getFilesDir(), "feed.xml");
        // Of the feed's two items, the one without an enclosure is dropped, so one track remains.
        Files.write(feed.toPath(), ("<rss><channel><title>c</title><item><title>Only</title>"
                + "<enclosure url=\"http://h/only.mp3\"/></item><item><title>none</title></item>"
                + "</channel></rss>").getBytes());
        Playlist fromUrl = new Playlist.Expander("id", "t").addTracks(
                new String[] {"file://" + feed.getPath()}, new String[] {"f"}, new String[] {""},
                new String[] {"podcast"}).build();
        assertEquals(1, fromUrl.size());
        assertEquals("Only", fromUrl.getItem(0).title);

        // The mismatched closing tag makes the feed unreadable, and build then returns null rather
        // than a shorter list.
        Files.write(feed.toPath(), "<rss><channel><item><title>x</titl></item>".getBytes());
        assertNull(new Playlist.Expander("id", "t").addTracks(new String[] {"file://" + feed.getPath()},
                new String[] {"f"}, new String[] {""}, new String[] {"podcast"}).build());

        // The expander stays pending until build. A cancel before build makes build return null
        // and sets isCancelled.
        Playlist.Expander cancelled = new Playlist.Expander("id", "t").addTracks(
                new String[] {"a"}, new String[] {"a"}, new String[] {""}, new String[] {"audio"});
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Trace with repeat OFF: a MANUAL next moves from -1 to 0, and previous at 0 stays at 0.
        // From index 2 an AUTOMATIC next returns false and stays at 2.
        Playlist list = AudioServiceTest.playlist("a", "b", "c");
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL)); // -1 -> 0
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex()); // OFF: stays at the first
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK an automatic next repeats index 2 and returns true.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL)); // a user's next still moves on

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 to 2. From
        // -1, previous lands on 0.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(-1);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist list = AudioServiceTest.playlist("a", "b", "a");
        // "a" appears twice. The string lookup gives the first match, 0, while the lookup by item
        // gives 2 even though areSame treats items 0 and 2 as equal.
        assertEquals(0, list.indexOf("a"));
        assertEquals(2, list.indexOf(list.getItem(2)));
        assertEquals(-1, list.indexOf("z"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        // An index past the end gives null, and so does asking for the current item when none is
        // current.
        assertNull(list.getItem(3));
        assertNull(list.getCurrentItem());

        Playlist same = AudioServiceTest.playlist("a", "b", "a");
        assertTrue(list.hasSameOrder(same));
        assertFalse(list.hasSameOrder(AudioServiceTest.playlist("b", "a", "a")));
        assertFalse(list.hasSameOrder(AudioServiceTest.playlist("a", "b")));
        assertFalse(list.hasSameOrder(null));
        assertTrue(list.isSamePlaylist(same));
        // matches is stricter than isSamePlaylist: it returns false for an equal, separately built
        // copy.
        assertFalse(list.matches(same));

        // Two nulls count as the same, and an empty item never matches a real one.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(list.getItem(0), null));
        assertTrue(AudioItem.areSame(list.getItem(0), list.getItem(2)));
        assertFalse(AudioItem.empty().isSameAs(list.getItem(0)));
    }

    @Test
    public void audioItemParcelsEveryField() {
        AudioItem item = new AudioItem("http://h/a.mp3", "T", "D", AudioItem.Type.PODCAST);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel. Without this, createFromParcel would start reading after the written
        // data.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        // Joining the fields into one string lets a single assertion check all seven of them, with
        // the type last.
        assertEquals("http://h/a.mp3 T D Ar Al 2001 PODCAST", copy.uri + " " + copy.title + " "
                + copy.description + " " + copy.artist + " " + copy.album + " " + copy.year + " " + copy.type);
    }
}
