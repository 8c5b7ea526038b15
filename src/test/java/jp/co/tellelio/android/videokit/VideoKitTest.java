/*
 * Tests VideoKit and its VideoEncoder service under Robolectric using real ffmpeg runs. Clips are
 * generated with lavfi, commands are queued with add and sent with execute, and the
 * started-service intent is fed to a VideoEncoder built by hand. Finished jobs show up as
 * broadcasts while the test thread only sleeps, so tests count finish broadcasts in a bounded
 * polling loop. Notifications are read by job id, and ids 1 and 2 follow the order in which the
 * jobs were started.
 */
package jp.co.tellelio.android.videokit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class VideoKitTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VideoKit kit = VideoKit.getInstance();

    /**
     * Writes a lavfi test pattern of the given length at 64x48 and 10 frames per second, and
     * asserts that ffmpeg exits with 0. Small frames keep the real encodes short.
     */
    private String clip(String name, int seconds) {
        String path = new File(app.getFilesDir(), name).getPath();
        assertEquals(0, kit.run(new String[] {"-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=64x48:r=10", "-y", path}));
        return path;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Only finish broadcasts are counted, so other broadcasts the app sends cannot end a wait
     * early.
     */
    private int finishedBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (VideoEncoder.ACTION_ENCODE_FINISHED.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private void awaitFinished(int count) throws InterruptedException {
        // Polls at most 600 times at 50 ms, about 30 s, then asserts the exact count. A job that
        // never finishes fails the test instead of hanging it.
        for (int i = 0; i < 600 && finishedBroadcasts() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, finishedBroadcasts());
    }

    /** The intent VideoKit.execute sent for the queued commands. */
    private Intent execute(String[]... commands) {
        for (String[] command : commands) {
            kit.add(command);
        }
        kit.execute(app);
        // Returns the service intent that execute started. Robolectric's queue gives up each
        // started intent once, so every call takes the newest job.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void aQueuedJobIsEncodedNotifiedRegisteredAndAnnounced() throws InterruptedException {
        String in = clip("in.mp4", 1);
        String out = new File(app.getFilesDir(), "slow.mp4").getPath();
        Intent job = execute(new String[] {"-i", in, "-vf", "setpts=2.0*PTS", "-y", out});

        Robolectric.buildService(VideoEncoder.class, job).create().startCommand(0, 1);
        // Right after startCommand the job has not been encoded yet, so the notification shows the
        // waiting text.
        assertEquals("Job 1 is waiting to be encoded", shadowOf(notification(1)).getContentText());
        awaitFinished(1);

        assertEquals("Job 1 is encoded", shadowOf(notification(1)).getContentText());
        assertEquals("slow.mp4", shadowOf(notification(1)).getContentTitle());
        assertTrue(new File(out).length() > 0);
        // The media scanner is given exactly the one output path, with the type video/mp4.
        assertEquals(Set.of(out), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(Set.of("video/mp4"), ShadowMediaScannerConnection.getSavedMimeTypes());
    }

    @Test
    public void dismissingAWaitingJobsNotificationCancelsIt() throws Exception {
        String in = clip("long.mp4", 3);
        File first = new File(app.getFilesDir(), "first.mp4");
        File second = new File(app.getFilesDir(), "second.mp4");
        ServiceController<VideoEncoder> encoder = Robolectric.buildService(VideoEncoder.class,
                execute(new String[] {"-re", "-i", in, "-y", first.getPath()})).create();
        encoder.startCommand(0, 1);
        // The sleep lets the first job start before the second arrives, so the second is the one
        // still waiting.
        Thread.sleep(1000);
        encoder.withIntent(execute(new String[] {"-i", in, "-y", second.getPath()})).startCommand(0, 2);

        // Firing the delete intent does what dismissing notification 2 does. It starts the service
        // with a cancel action carrying id 2, and that intent is then handed back to the same
        // encoder.
        notification(2).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(VideoEncoder.ACTION_ENCODE_CANCELED, cancel.getAction());
        assertEquals(2, cancel.getIntExtra("id", -1));
        encoder.withIntent(cancel).startCommand(0, 3);

        awaitFinished(1);
        // Waiting another second gives a second job that was not dropped time to finish and show
        // up as an extra broadcast.
        Thread.sleep(1000);
        assertEquals(1, finishedBroadcasts());
        assertTrue(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void runReturnsFfmpegsStatus() {
        clip("ok.mp4", 1);
        // A missing input makes ffmpeg exit with a nonzero status, and run passes that status
        // back.
        assertNotEquals(0, kit.run(new String[] {"-i", "/no/such/clip.mp4", "-y", app.getFilesDir() + "/x.mp4"}));
    }

    @Test
    public void executeNumbersTheCommandsAndNamesTheLastOutput() {
        // The launch package, class and flags are copied into the job intent's extras, as the
        // asserts below show.
        kit.setLaunchPackageName("com.example.host");
        kit.setLaunchClassName("PlayerActivity");
        kit.setLaunchFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String[] trim = {"-i", "a.mp4", "-t", "2", "b.mp4"};
        String[] slow = {"-i", "b.mp4", "-vf", "setpts=4.0*PTS", "/sdcard/Movies/c.mp4"};
        Intent job = execute(trim, slow);
        assertEquals(VideoEncoder.ACTION_ENCODE_EXECUTE, job.getAction());
        assertEquals(2, job.getIntExtra("cmd_num", 0));
        assertArrayEquals(trim, job.getStringArrayExtra("cmd0"));
        assertArrayEquals(slow, job.getStringArrayExtra("cmd1"));
        // file_name is the last path segment of the last command's final argument, so it is c.mp4,
        // not b.mp4.
        assertEquals("c.mp4", job.getStringExtra("file_name"));
        assertEquals("com.example.host", job.getStringExtra("package_name"));
        assertEquals("PlayerActivity", job.getStringExtra("class_name"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, job.getIntExtra("flags", 0));

        // With nothing queued, execute still sends a job, with cmd_num 0. This shows the two
        // commands sent earlier did not stay in the queue.
        assertEquals(0, execute().getIntExtra("cmd_num", -1));
    }
}
