/*
 * Writes four bytes through openOutput and copies a 1500-byte file in with openCopy. It then
 * prints the cache file name and size found for each path, and whether each still exists after
 * deleteOldFiles.
 */
package com.dortara.hapticmediasdk.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's com.dortara example: a haptic file written, a file copied in, both found, then cleaned
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class HapticFileCacheExample {

    @Test
    public void example() throws Exception {
        HapticFileCache cache = new HapticFileCache(RuntimeEnvironment.getApplication());
        try (BufferedOutputStream out = cache.openOutput("/effects/buzz.hapt")) {
            out.write(new byte[] {10, 20, 30, 40});
        }
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rumble.hapt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[1500]);
        }
        // Only the stream needs closing, and the copy itself stays in the cache.
        cache.closeQuietly(cache.openCopy(source.getPath()));
        for (String path : new String[] {"/effects/buzz.hapt", source.getPath()}) {
            File file = cache.getFile(path);
            System.out.println(path + " -> " + file.getName() + " (" + file.length() + " bytes)");
        }
        // Removes this thread's cache files, so both lookups below report false.
        cache.deleteOldFiles();
        System.out.println("after deleteOldFiles: " + cache.getFile("/effects/buzz.hapt").exists() + ", "
                + cache.getFile(source.getPath()).exists());
    }
}
