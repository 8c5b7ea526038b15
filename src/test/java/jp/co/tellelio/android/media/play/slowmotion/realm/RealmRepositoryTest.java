/*
 * Drives RealmRepository's static helpers against a Realm in the Robolectric application.
 * Favorites are keyed by a content URI and demo movies by position. Each helper takes the context
 * itself, so a test only has to call Realm.init first. A second Realm.init partway through stands
 * for a restart: values read after it must have been written through the repository.
 */
package jp.co.tellelio.android.media.play.slowmotion.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.tellelio.android.media.play.slowmotion.realm.model.DemoMovie;

@RunWith(RobolectricTestRunner.class)
public class RealmRepositoryTest {

    /**
     * This one fixed URI is the key of every favorite in these tests.
     */
    private static final Uri VIDEO = Uri.parse("content://media/video/7");
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openRealm() {
        // Realm.init must run before any RealmRepository call, so it runs before each test.
        Realm.init(context);
    }

    @Test
    public void aFavoriteThatIsNotStoredReadsAsEmptyAndTakesNoChange() {
        // Every write here targets a URI that has no stored favorite, so each one must leave the
        // store unchanged rather than create a record.
        RealmRepository.setFavoriteTitle(context, VIDEO, "title");
        RealmRepository.setTrimRange(context, VIDEO, 1, 2);
        RealmRepository.removeFavorite(context, VIDEO);
        // incrementPlayCount returns the new count, and it returns 0 when the favorite is missing.
        assertEquals(0, RealmRepository.incrementPlayCount(context, VIDEO, 5));
        // A missing favorite reads as an empty title and as zero for start, end and rate.
        assertEquals("", RealmRepository.getFavoriteTitle(context, VIDEO));
        assertEquals(0, RealmRepository.getFavoriteStart(context, VIDEO));
        assertEquals(0, RealmRepository.getFavoriteEnd(context, VIDEO));
        assertEquals(0f, RealmRepository.getFavoriteRate(context, VIDEO), 0f);
        assertEquals(0, RealmRepository.getFavorites(context).size());
    }

    @Test
    public void aFavoriteKeepsItsTrimRangeRateThumbnailAndTitleAcrossARestart() {
        // addFavorite creates the record that the setters below change.
        RealmRepository.addFavorite(context, VIDEO, 100);
        RealmRepository.setTrimRange(context, VIDEO, 1500, 4200);
        RealmRepository.setFavoriteRate(context, VIDEO, 0.25f);
        RealmRepository.setFavoriteThumbnailPath(context, VIDEO, "thumb_7.png");
        RealmRepository.setFavoriteTitle(context, VIDEO, "Serve");
        // The first play of a new favorite yields 1, so the count starts at 0. The 200 passed here
        // is what getUpdateTime reads later.
        assertEquals(1, RealmRepository.incrementPlayCount(context, VIDEO, 200));

        Realm.init(context);
        assertEquals(1500, RealmRepository.getFavoriteStart(context, VIDEO));
        assertEquals(4200, RealmRepository.getFavoriteEnd(context, VIDEO));
        assertEquals(0.25f, RealmRepository.getFavoriteRate(context, VIDEO), 0f);
        assertEquals("Serve", RealmRepository.getFavoriteTitle(context, VIDEO));
        // first() returns the only favorite stored.
        assertEquals("thumb_7.png", RealmRepository.getFavorites(context).first().getThumbnailPath());
        assertEquals(200, RealmRepository.getFavorites(context).first().getUpdateTime());
    }

    @Test
    public void aDemoMovieIsStoredByPositionAndOverwrittenThere() {
        // Both saves target position 1, so the second one's values must overwrite the first,
        // including the flag going from true to false.
        RealmRepository.saveDemoMovie(context, 1, "http://demo.example/a.mp4", "A", "a.png", "http://a.example", 10, 20, true, "S1");
        RealmRepository.saveDemoMovie(context, 1, "http://demo.example/b.mp4", "B", "b.png", "http://b.example", 30, 40, false, "S2");
        // Nothing was saved at position 2, so the lookup returns null rather than an empty record.
        assertNull(RealmRepository.getDemoMovie(context, 2));

        Realm.init(context);
        DemoMovie movie = RealmRepository.getDemoMovie(context, 1);
        // Counting every DemoMovie object shows the second save replaced the first instead of
        // adding a row.
        assertEquals(1, RealmRepository.getRealm(context).where(DemoMovie.class).findAll().size());
        assertEquals("B", movie.getTitle());
        assertEquals("http://demo.example/b.mp4", movie.getFileUrl());
        assertEquals("b.png", movie.getThumbnailUrl());
        assertEquals("http://b.example", movie.getLinkUrl());
        assertEquals(30, movie.getPointA());
        assertEquals(40, movie.getPointB());
        assertEquals(false, movie.isSend());
        assertEquals("S2", movie.getSponsor());
    }
}
