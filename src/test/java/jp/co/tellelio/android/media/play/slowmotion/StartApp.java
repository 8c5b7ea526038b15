package jp.co.tellelio.android.media.play.slowmotion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does (README: the start command), goes past the splash with a tap
 * on the start button and prints the screen that shows. -Dvideo=URI starts it with a video handed
 * to it, as another app's "open with" does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        final String video = System.getProperty("video");
        final Intent intent = video == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video), "video/mp4");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("== splash");
        print(activity.getWindow().getDecorView(), "");

        activity.findViewById(R.id.button_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== after a tap on the start button");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Prints the visible views: their ids, classes and texts. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                line += " #" + view.getId();
            }
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
