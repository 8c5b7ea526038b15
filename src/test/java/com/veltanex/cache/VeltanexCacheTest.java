/*
 * Exercises the cache and ad-media types with JUnit under Robolectric, so Android files, bitmaps
 * and connectivity are simulated. Small static builders make entries, snapshots and an on-disk
 * movie directory. Each test then drives one area: how ResourceCache.refresh merges a snapshot,
 * how MovieFiles finds, sizes and rejects movie files, when thumbnails are made, and how settings
 * objects read JSON. The movie tests share the application cache directory "ad1", and each
 * movieFiles call rewrites the movie file there, so a test's state comes from its own setup calls.
 */
package com.veltanex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltanex.error.MovieException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VeltanexCacheTest {

    static CacheEntry entry(String key) throws IOException {
        // The URL is built from the key, so a test can rebuild the same URL from a key and look it
        // up with containsUrl.
        return new CacheEntry(key, new URL("http://cdn.example/" + key));
    }

    static CacheSnapshot snapshot(List<String> keys, CacheEntry... entries) {
        // Entries are indexed by key, so two entries with the same key keep only the last one. The
        // key list is copied into a fresh ArrayList, so the snapshot gets a mutable list rather
        // than the caller's List.of.
        HashMap<String, CacheEntry> map = new HashMap<>();
        for (CacheEntry e : entries) {
            map.put(e.getKey(), e);
        }
        return new CacheSnapshot(new ArrayList<>(keys), map);
    }

    static List<String> keys(ResourceCache cache) {
        // Keys come in the order getEntries returns them, which is what the order assertions
        // compare against.
        List<String> keys = new ArrayList<>();
        for (CacheEntry e : cache.getEntries()) {
            keys.add(e.getKey());
        }
        return keys;
    }

    /** A cache directory holding a movie file of that many bytes. */
    static MovieFiles movieFiles(String name, int bytes) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad1");
        // The result of mkdirs is ignored, so a directory left by an earlier test is reused.
        dir.mkdirs();
        MovieFiles files = new MovieFiles();
        files.setDirAndName(dir.getPath(), name);
        // The file is written at getMoviePath, so setDirAndName must come first. The number of
        // zero bytes written is what getTotalSize later reports, for example 1000 in the second
        // test.
        try (FileOutputStream out = new FileOutputStream(files.getMoviePath())) {
            out.write(new byte[bytes]);
        }
        return files;
    }

    @Test
    public void aRefreshKeepsTheSnapshotsOrderAndDropsWhatItNoLongerNames() throws IOException {
        ResourceCache cache = new ResourceCache("banners");
        cache.refresh(snapshot(List.of("a", "b", "c"), entry("a"), entry("b"), entry("c")));
        // Keeps the instance for "b" so that, after the second refresh, the test can check that
        // this same cached entry survives.
        CacheEntry kept = cache.findEntry("b");

        // "b" is named but has no entry in the snapshot: the cached one stays; "a" is dropped
        cache.refresh(snapshot(List.of("c", "b", "d"), entry("c"), entry("d")));
        // Order follows the new snapshot's key list (c, b, d), not the earlier a, b, c.
        assertEquals(List.of("c", "b", "d"), keys(cache));
        assertEquals(kept, cache.findEntry("b"));
        assertNull(cache.findEntry("a"));
        assertEquals(List.of("c", "b", "d"), cache.getSelectedKeys());
        assertTrue(cache.containsUrl(new URL("http://cdn.example/d")));
        // Three URLs remain, one per kept key; "a"'s URL went with its entry.
        assertEquals(3, cache.getUrls().size());

        // A snapshot whose entry map is null leaves the cache as it was, even though it names only
        // "x".
        cache.refresh(new CacheSnapshot(new ArrayList<>(List.of("x")), null));
        assertEquals(List.of("c", "b", "d"), keys(cache));
    }

    @Test
    public void movieFilesHaveTheirPathsSizeAndCachedState() throws IOException, MovieException {
        MovieFiles files = movieFiles("1.mp4", 1000);
        // The given name "1.mp4" becomes "movie1.mp4" inside the directory, and the thumbnail path
        // is a fixed name in the same directory.
        assertTrue(files.getMoviePath().endsWith("/ad1/movie1.mp4"));
        assertEquals(MovieFiles.buildMoviePath(files.getRootDir(), "1.mp4"), files.getMoviePath());
        assertTrue(files.getThumbnailWPath().endsWith("/ad1/thumbnailW.png"));
        assertTrue(files.isCached());
        assertEquals(1000, files.getTotalSize());

        // Sets the directory's time to 1000 ms after the epoch, so the later assertion shows that
        // fetching the movie file moved it forward. The mime type is given in mixed case and is
        // still accepted.
        new File(files.getRootDir()).setLastModified(1000);
        File movie = MovieFiles.getMovieFile(new MovieItem(files), "Video/MP4", "1");
        assertEquals(files.getMoviePath(), movie.getPath());
        assertTrue(files.getLastModified() > 1000);
    }

    @Test
    public void aMovieFileIsRefusedForMissingParametersOrFile() throws IOException {
        MovieFiles files = movieFiles("1.mp4", 10);
        // Each row is one bad call: a null item, an empty mime type and a null third argument.
        // Every one must fail with INVALID_PARAM.
        for (Object[] call : new Object[][] {{null, "video/mp4", "1"}, {new MovieItem(files), "", "1"}, {new MovieItem(files), "video/mp4", null}}) {
            try {
                MovieFiles.getMovieFile((MovieItem) call[0], (String) call[1], (String) call[2]);
                fail();
            } catch (MovieException e) {
                assertEquals(MovieException.INVALID_PARAM, e.getCode());
            }
        }
        // Renaming points the item at a file that was never written, so the lookup fails with
        // NOT_FOUND instead.
        files.setFileName("2.mp4");
        try {
            MovieFiles.getMovieFile(new MovieItem(files), "video/mp4", "2");
            fail();
        } catch (MovieException e) {
            assertEquals(MovieException.NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void thumbnailsAreMadeFromTheMovieUnlessOffline() throws IOException {
        MovieFiles files = movieFiles("1.mp4", 100);
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // Registers a frame at time 0 for the movie path; Robolectric's retriever shadow returns
        // it when a frame is read from that file.
        ShadowMediaMetadataRetriever.addFrame(files.getMoviePath(), 0, frame);

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, generateThumbnails still returns true but writes no thumbnail
        // file.
        shadowOf(network).setActiveNetworkInfo(null);
        assertTrue(files.generateThumbnails());
        assertFalse(new File(files.getThumbnailWPath()).exists());

        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, the same call makes both thumbnails from the 64x36 frame: the portrait one
        // taller than wide, the landscape one wider than tall.
        assertTrue(files.generateThumbnails());
        MovieItem item = new MovieItem(files);
        Bitmap portrait = MovieFiles.loadThumbnail(item, true);
        Bitmap landscape = MovieFiles.loadThumbnail(item, false);
        assertNotNull(portrait);
        assertNotNull(landscape);
        assertTrue(portrait.getHeight() > portrait.getWidth());
        assertTrue(landscape.getWidth() > landscape.getHeight());

        // A file name with no movie on disk makes generation return false.
        files.setFileName("none.mp4");
        assertFalse(files.generateThumbnails());
    }

    @Test
    public void settingsComeFromJsonAndUnitsKnowTheirType() throws Exception {
        // Here "btn_type" 2 maps to TYPE2, "btn_pos" 3 maps to LEFT_TOP, and "after" 5 gives a
        // delay.
        ButtonSettings button = new ButtonSettings(new JSONObject("{\"bc\":\"#000000\",\"btn_type\":2,\"btn_pos\":3,\"after\":5,\"to\":1}"));
        assertEquals(ButtonSettings.ButtonType.TYPE2, button.getType());
        assertEquals(ButtonSettings.ButtonPosition.LEFT_TOP, button.getPosition());
        assertEquals("#000000", button.getBackgroundColor());
        assertTrue(button.hasDelay());
        assertFalse(button.isTargetDefault());
        // Out-of-range codes 7 and -1 both map to UNDEFINED, while an empty object yields TYPE1 as
        // the default type.
        ButtonSettings defaults = new ButtonSettings(new JSONObject("{\"btn_type\":7,\"btn_pos\":-1}"));
        assertEquals(ButtonSettings.ButtonType.UNDEFINED, defaults.getType());
        assertEquals(ButtonSettings.ButtonPosition.UNDEFINED, defaults.getPosition());
        assertFalse(defaults.hasDelay());
        assertEquals(ButtonSettings.ButtonType.TYPE1, new ButtonSettings(new JSONObject()).getType());

        NamedDelay skip = new NamedDelay(new JSONObject("{\"name\":\"skip\",\"sec\":5}"));
        // Equality compares name and seconds: the same JSON gives equal objects, and a different
        // "sec" does not.
        assertEquals(skip, new NamedDelay(new JSONObject("{\"name\":\"skip\",\"sec\":5}")));
        assertFalse(skip.equals(new NamedDelay(new JSONObject("{\"name\":\"skip\",\"sec\":6}"))));
        assertEquals(-1, new NamedDelay(null).getSeconds());

        AdUnit unit = new AdUnit("reward1");
        // A new unit is not a reward until setType(REWARD); the type decides, not the unit's name.
        assertFalse(unit.isReward());
        unit.setType(AdType.REWARD);
        assertTrue(unit.isReward());
        assertFalse(unit.isInterstitial());
        // A granted reward prints as its name followed by ":1", and a refused one prints a fixed
        // text.
        assertEquals("coin:1", new RewardInfo(true, "coin").toString());
        assertEquals("no reward", new RewardInfo(false, "coin").toString());
    }
}
