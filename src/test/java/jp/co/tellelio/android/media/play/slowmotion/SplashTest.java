/*
 * Covers the splash fragment's two ways out to the favorites screen: the start button, and a timer
 * that follows the intro video's prepare or error callback. The tests call the VideoView shadow's
 * listeners directly and advance the main looper by set amounts, so the timing checks rest on
 * looper time. splashShowing reports whether the container still holds the splash fragment.
 */
package jp.co.tellelio.android.media.play.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.tellelio.android.media.play.slowmotion.fragments.FavoriteFragment;
import jp.co.tellelio.android.media.play.slowmotion.fragments.SplashFragment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static boolean splashShowing(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container) instanceof SplashFragment;
    }

    @Test
    public void startButtonFadesToTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ver.1.0.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        // The fade-out view starts invisible. The tap makes it visible at once, while the splash
        // stays until the looper runs the fragment change.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fadeout_view).getVisibility());

        activity.findViewById(R.id.button_start).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fadeout_view).getVisibility());
        assertTrue(splashShowing(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FavoriteFragment);
    }

    @Test
    public void fadesFourSecondsAfterTheVideoIsPreparedOrAtOnceOnAnError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        // After prepare, the splash is still there at 3.9 s of looper time and gone by 4.1 s, so
        // the switch fires at about four seconds.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(splashShowing(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(splashShowing(activity));

        MainActivity failing = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoView failed = failing.findViewById(R.id.videoView);
        // An error switches to the next screen within 100 ms. This second activity shares the same
        // main looper as the first.
        shadowOf(failed).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splashShowing(failing));
    }
}
