/*
 * Prints the results of ResourceCache, MovieFiles and the JSON settings classes, building the
 * inputs with VeltanexCacheTest's helpers. Two snapshots go through one cache, the second listing
 * b without an entry for it, and then an entry and the URLs are looked up. A movie's files are
 * cached, thumbnails made and each loaded. Last, button and delay settings are parsed.
 */
package com.veltanex.cache;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * README's com.veltanex example: a resource cache refreshed from snapshots and looked up, a movie's
 * cache files and thumbnails, and settings read from JSON. The host's part: Robolectric decodes
 * no video, so the movie's first frame is registered with its media-metadata shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheExample {

    @Test
    public void example() throws Exception {
        ResourceCache cache = new ResourceCache("banners");
        // The first snapshot lists a, b and c with an entry for each.
        cache.refresh(VeltanexCacheTest.snapshot(List.of("a", "b", "c"), VeltanexCacheTest.entry("a"),
                VeltanexCacheTest.entry("b"), VeltanexCacheTest.entry("c")));
        System.out.println("after snapshot [a, b, c]: " + VeltanexCacheTest.keys(cache));
        // The second snapshot reorders to c, b, d but brings entries only for c and d, so b can
        // come only from what the cache already holds.
        cache.refresh(VeltanexCacheTest.snapshot(List.of("c", "b", "d"), VeltanexCacheTest.entry("c"), VeltanexCacheTest.entry("d")));
        System.out.println("after snapshot [c, b (cached only), d]: " + VeltanexCacheTest.keys(cache));
        System.out.println("findEntry(d): " + cache.findEntry("d").getUrl() + ", urls: " + cache.getUrls());

        MovieFiles files = VeltanexCacheTest.movieFiles("1.mp4", 2048);
        ShadowMediaMetadataRetriever.addFrame(files.getMoviePath(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        System.out.println("movie: " + files.getMoviePath() + " cached=" + files.isCached() + " size=" + files.getTotalSize());
        File movie = MovieFiles.getMovieFile(new MovieItem(files), "video/mp4", "1");
        System.out.println("getMovieFile: " + movie.getName());
        // getTotalSize is printed before and after generateThumbnails to show what the thumbnails
        // add.
        System.out.println("generateThumbnails: " + files.generateThumbnails() + ", size now " + files.getTotalSize());
        // The boolean picks the W or the H thumbnail, as the labels below print them.
        Bitmap w = MovieFiles.loadThumbnail(new MovieItem(files), true);
        Bitmap h = MovieFiles.loadThumbnail(new MovieItem(files), false);
        System.out.println("thumbnails: W " + w.getWidth() + "x" + w.getHeight() + ", H " + h.getWidth() + "x" + h.getHeight());

        ButtonSettings button = new ButtonSettings(new JSONObject("{\"btn_type\":2,\"btn_pos\":4,\"after\":3}"));
        System.out.println("button: " + button.getType() + " " + button.getPosition() + " delay " + button.getDelay());
        NamedDelay delay = new NamedDelay(new JSONObject("{\"name\":\"skip\",\"sec\":5}"));
        System.out.println("delay: " + delay.getName() + " " + delay.getSeconds() + " s");
    }
}
