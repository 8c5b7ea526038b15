/*
 * Parses JSON with Gson into the two model classes and checks that the getters hand back typed
 * values from string fields. The first movie has every field filled in. The second leaves most
 * fields out and gives an unparseable date, a flag that is not true and a negative point, which
 * pins down what the getters fall back to.
 */
package jp.co.tellelio.android.media.play.slowmotion.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class ModelTest {

    @Test
    public void demoMoviesConvertTheirJsonStrings() throws Exception {
        // Every number, flag and date arrives as a JSON string, and the getters return them as
        // long, int or boolean values.
        DemoMovieModel model = new Gson().fromJson("{\"movies\":[{\"title\":\"Swing\",\"file_url\":\"http://demo.example/s.mp4\","
                + "\"thumbnail_url\":\"http://demo.example/s.png\",\"apply_date\":\"2017-04-01 09:30:00\","
                + "\"send_demo_enable\":\"TRUE\",\"point_a\":\"1200\",\"point_b\":\"3400\","
                + "\"link_url\":\"http://link.example\",\"sponsor\":\"Club\"},"
                + "{\"apply_date\":\"soon\",\"send_demo_enable\":\"no\",\"point_a\":\"0\",\"point_b\":\"-1\"}]}", DemoMovieModel.class);
        DemoMovieModel.Movie movie = model.getMovies().get(0);
        assertEquals("Swing", movie.getTitle());
        assertEquals("http://demo.example/s.mp4", movie.getFileUrl());
        assertEquals("http://demo.example/s.png", movie.getThumbnailUrl());
        assertEquals("http://link.example", movie.getLinkUrl());
        assertEquals("Club", movie.getSponsor());
        // The seconds in the JSON are zero, so a minute-precision pattern gives the same epoch
        // milliseconds. Both sides parse in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2017-04-01 09:30").getTime(), movie.getApplyDate());
        assertTrue(movie.isSend());
        assertEquals(1200, movie.getPointA());
        assertEquals(3400, movie.getPointB());

        DemoMovieModel.Movie other = model.getMovies().get(1);
        // An unparseable date such as soon reads as 0, and a flag given as no reads as false.
        assertEquals(0, other.getApplyDate());
        assertFalse(other.isSend());
        // A negative point value is returned as it stands, not clamped.
        assertEquals(-1, other.getPointB());
    }

    @Test
    public void theLaunchInfoConvertsItsJsonStrings() {
        // force_update written as True reads as true, just as TRUE does for the demo movie flag.
        LaunchModel model = new Gson().fromJson("{\"new_version_code\":\"42\",\"new_version_name\":\"2.1\","
                + "\"force_update\":\"True\",\"whats_new_default\":\"Faster\",\"whats_new_ja\":\"高速化\"}", LaunchModel.class);
        assertEquals(42, model.getVersionCode());
        assertEquals("2.1", model.getVersionName());
        assertTrue(model.isForceUpdate());
        assertEquals("Faster", model.getWhatsNewDefault());
        assertEquals("高速化", model.getWhatsNewJa());
    }
}
