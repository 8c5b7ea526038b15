/*
 * Makes a short test clip with VideoKit.run and queues an ffmpeg command that doubles the playing
 * time. The intent that VideoKit.execute started is handed to a VideoEncoder built by Robolectric.
 * The finish broadcast turns up while only the test thread sleeps, so the example polls for it,
 * then prints the notifications, the media store paths and the output size and duration. ffprobe
 * must be on the PATH for the durations.
 */
package jp.co.tellelio.android.videokit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * README's videokit example: plays the host app's part under Robolectric. It makes a clip, queues a
 * slow-motion command, runs the VideoEncoder service with the intent VideoKit.execute sent, and
 * prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoKitExample {

    @Test
    public void slowMotion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VideoKit kit = VideoKit.getInstance();
        String in = new File(app.getFilesDir(), "clip.mp4").getPath();
        String out = new File(app.getFilesDir(), "clip_slow.mp4").getPath();
        // lavfi's testsrc generates 2 s of 160x120 video at 25 frames per second, so no input file
        // is needed, and -y overwrites a clip left from an earlier run. The value printed is
        // ffmpeg's exit status.
        System.out.println("run (make a 2 s clip): " + kit.run(new String[] {"-f", "lavfi", "-i", "testsrc=d=2:s=160x120:r=25", "-y", in}));
        System.out.println(in + ": " + duration(in) + " s");

        // setpts=2.0*PTS doubles every timestamp, so the 2 s clip should come out about 4 s long.
        kit.add(new String[] {"-i", in, "-vf", "setpts=2.0*PTS", "-y", out});
        kit.execute(app);
        // Robolectric records started services without running them, so the intent is taken from
        // the shadow and fed to a service built by hand.
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(VideoEncoder.class, job).create().startCommand(0, 1);
        print(app, "queued");
        // This loop has no time limit. It ends only when some broadcast has been sent.
        while (shadowOf(app).getBroadcastIntents().isEmpty()) {
            Thread.sleep(50);
        }
        print(app, "finished");
        System.out.println("broadcast: " + shadowOf(app).getBroadcastIntents().get(0).getAction());
        System.out.println("media store: " + ShadowMediaScannerConnection.getSavedPaths());
        System.out.println(out + ": " + new File(out).length() + " bytes, " + duration(out) + " s");
    }

    private static void print(Application app, String when) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println(when + ": notification \"" + shadowOf(n).getContentTitle() + "\" \"" + shadowOf(n).getContentText() + "\"");
        }
    }

    private static String duration(String path) throws IOException, InterruptedException {
        // With -of csv=p=0, ffprobe prints the bare duration, for example 2.000000. The output is
        // read in full before waitFor, so a full pipe cannot stall the process.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
        String seconds = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        probe.waitFor();
        return seconds;
    }
}
