/*
 * Checks HapticFileCache under Robolectric. Files are named from 32 hex digits and the writing
 * thread's id. Content written or copied in is found again through getFile. deleteOldFiles removes
 * this thread's files but keeps those of a thread whose id only ends in the same digits. A second
 * test checks ElapsedTimer against the looper's clock and that a new ReadyFlag is ready.
 */
package com.dortara.hapticmediasdk.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HapticCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A cache made on another thread whose id ends with this thread's id: 1234 for 34. */
    private HapticFileCache cacheOfAnotherThread() throws InterruptedException {
        // Retries with fresh threads until the other thread's id ends in this thread's tid digits
        // without being equal to them.
        final String mine = String.valueOf(android.os.Process.myTid());
        final HapticFileCache[] made = new HapticFileCache[1];
        String id;
        do {
            Thread other = new Thread(() -> made[0] = new HapticFileCache(context));
            other.start();
            other.join();
            id = String.valueOf(other.getId());
        } while (!id.endsWith(mine) || id.equals(mine));
        return made[0];
    }

    @Test
    public void filesAreWrittenCopiedFoundAndCleanedUpPerThread() throws Exception {
        HapticFileCache cache = new HapticFileCache(context);
        try (BufferedOutputStream out = cache.openOutput("/effects/buzz.hapt")) {
            out.write(new byte[] {1, 2, 3});
        }
        File written = cache.getFile("/effects/buzz.hapt");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(written.toPath()));
        // The name is 32 lowercase hex digits, an underscore, the thread id, then dat.hapt.
        assertTrue(written.getName().matches("[0-9a-f]{32}_" + android.os.Process.myTid() + "dat\\.hapt"));

        File source = new File(context.getCacheDir(), "source.hapt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[3000]);
        }
        // openCopy copies the source into the cache. Closing its stream leaves a 3000-byte copy
        // under the source's path, and a missing source gives null.
        cache.closeQuietly(cache.openCopy(source.getPath()));
        assertEquals(3000, cache.getFile(source.getPath()).length());
        assertNull(cache.openCopy("/no/such.hapt"));

        HapticFileCache other = cacheOfAnotherThread();
        other.closeQuietly(other.openOutput("/effects/buzz.hapt"));
        assertTrue(other.getFile("/effects/buzz.hapt").exists());

        // Cleanup removes both of this thread's files, while the other thread's file stays.
        cache.deleteOldFiles();
        assertFalse(written.exists());
        assertFalse(cache.getFile(source.getPath()).exists());
        assertTrue(other.getFile("/effects/buzz.hapt").exists());
    }

    @Test
    public void theTimerMeasuresElapsedTimeAndTheFlagIsReady() {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        // idleFor moves Robolectric's clock on by 1500 ms, which the timer reads, so the
        // difference is exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        timer.stop();
        assertEquals(1500, timer.stoppedAt - timer.startedAt);
        assertTrue(new ReadyFlag().isReady());
    }
}
