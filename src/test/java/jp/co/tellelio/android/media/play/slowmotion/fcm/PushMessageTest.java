/*
 * Checks the app's push handling under Robolectric. Each delivery builds the messaging service
 * with a push intent, starts it once, drains the main looper and reads back notification 0. The
 * MainActivity built in the field stays open, so the toast can be checked as well. The token test
 * takes a different path: it registers a local-broadcast receiver, then runs the instance-ID
 * service and compares what the receiver collected with the current token.
 */
package jp.co.tellelio.android.media.play.slowmotion.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.co.tellelio.android.media.play.slowmotion.MainActivity;
import jp.co.tellelio.android.media.play.slowmotion.receiver.FcmRegistrationReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own set-up activity.
     * The second test pauses, stops and destroys it through this controller to see what a delivery
     * does while the app is closed.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    /** Delivers a message to the app's messaging service, as the push service does. */
    private Notification deliver(Intent message) {
        // The action is set to the message event so the intent looks like one the push service
        // sends.
        Robolectric.buildService(AppFirebaseMessagingService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        // Idling runs anything the service posted to the main thread before the notification and
        // the toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every case reads notification id 0, so each message is expected to be posted under that
        // id, and a later delivery replaces the earlier one.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void aDataMessageIsNotifiedAndShownInTheApp() {
        // A data message carries its title and body as plain extras. The body is expected both as
        // the notification text and as the toast in the open app.
        Notification notification = deliver(new Intent().putExtra("from", "/topics/news")
                .putExtra("title", "Update").putExtra("body", "Version 2 is out"));
        assertEquals("Update", shadowOf(notification).getContentTitle());
        assertEquals("Version 2 is out", shadowOf(notification).getContentText());
        assertEquals("Version 2 is out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNotificationWithoutTitleIsNotifiedUnderTheAppName() {
        // The extras with the gcm.notification prefix form a notification payload. The empty title
        // makes the app name be used instead.
        Notification notification = deliver(new Intent().putExtra("gcm.notification.title", "")
                .putExtra("gcm.notification.body", "New demo movies"));
        assertEquals("Slow Motion Player", shadowOf(notification).getContentTitle());
        assertEquals("New demo movies", shadowOf(notification).getContentText());
        assertEquals("New demo movies", ShadowToast.getTextOfLatestToast());

        // a message with neither payload, while the app is closed (Robolectric's toast takes no
        // null text)
        controller.pause().stop().destroy();
        // With the activity destroyed, no toast is checked. The only check is that the title falls
        // back to the app name when neither payload is present.
        notification = deliver(new Intent().putExtra("from", "/topics/news"));
        assertEquals("Slow Motion Player", shadowOf(notification).getContentTitle());
    }

    @Test
    public void aTokenRefreshIsBroadcastInsideTheApp() {
        final List<String> ids = new ArrayList<>();
        // The receiver collects each FCM_ID it is handed. The filter action must match the one the
        // service broadcasts, or the list stays empty.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                new FcmRegistrationReceiver((action, param) -> ids.add(param.getString("FCM_ID"))),
                new IntentFilter("jp.iforcom.blead.mimamori_gw..action.receive.fcm.registration"));

        Robolectric.buildService(AppFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The list must hold exactly one entry equal to the current token, so one refresh leads to
        // exactly one broadcast.
        assertEquals(List.of(FirebaseInstanceId.getInstance().getToken()), ids);
    }
}
