/*
 * Maps a source path to a private file in the app's files directory. The file's name is the path's
 * MD5 digest in hex, then an underscore and the constructing thread's id, then the suffix
 * dat.hapt. getFile, openOutput and openCopy all build that same name through hashName, so getFile
 * resolves to the file either stream wrote for that path. openOutput starts the file empty, while
 * openCopy first fills it from the file at the given path. deleteOldFiles removes only names
 * carrying this instance's thread id, so files made by instances built on other threads remain.
 */
package com.dortara.hapticmediasdk.cache;

import android.content.Context;
import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class HapticFileCache {
    /**
     * Captured once at construction and embedded in every generated name, which is what lets
     * deleteOldFiles pick out this instance's files.
     */
    private int ownerThreadId;
    Context context;

    public String getDirectoryPath() {
        return this.context.getFilesDir().getAbsolutePath();
    }

    public HapticFileCache(Context context) {
        this.context = context;
        this.ownerThreadId = Process.myTid();
    }

    public void deleteOldFiles() {
        // listFiles yields null when the directory cannot be read, and cleanup then ends with
        // nothing deleted.
        File[] listFiles = new File(getDirectoryPath()).listFiles();
        if (listFiles == null) {
            return;
        }
        for (File file : listFiles) {
            String name = file.getName();
            // Only files created by this instance's thread carry its id in the name.
            if (name.endsWith("_" + this.ownerThreadId + "dat.hapt")) {
                file.delete();
            }
        }
    }

    public File getFile(String path) {
        // Builds the same name that openOutput and openCopy write, but does not check that the
        // file exists.
        String directory = this.context.getFilesDir().getPath();
        return new File(directory, hashName(path) + "dat.hapt");
    }

    public BufferedOutputStream openOutput(String path) {
        FileOutputStream fileOutputStream;
        try {
            // MODE_PRIVATE replaces any existing file of that name.
            fileOutputStream = this.context.openFileOutput(hashName(path) + "dat.hapt", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return new BufferedOutputStream(fileOutputStream);
    }

    public BufferedOutputStream openCopy(String path) {
        FileOutputStream fileOutputStream;
        FileInputStream fileInputStream = null;
        // Each read moves at most 1024 bytes, so a 2500-byte source takes three writes: 1024, 1024
        // and 452.
        byte[] buffer = new byte[1024];
        try {
            fileInputStream = new FileInputStream(path);
            fileOutputStream = this.context.openFileOutput(hashName(path) + "dat.hapt", Context.MODE_PRIVATE);
            // A failed copy closes the output and returns null, as a missing source does.
            try {
                while (fileInputStream.available() > 0) {
                    fileOutputStream.write(buffer, 0, fileInputStream.read(buffer));
                }
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(fileOutputStream);
                fileOutputStream = null;
            }
        } catch (Exception e) {
            fileOutputStream = null;
            e.printStackTrace();
        }
        // Runs on every path; it also closes an input that opened before the output failed, and it
        // accepts the null left when the input never opened.
        closeQuietly(fileInputStream);
        if (fileOutputStream != null) {
            // The stream continues after the copied bytes, so anything the caller writes is added
            // to the copy.
            return new BufferedOutputStream(fileOutputStream);
        }
        return null;
    }

    /**
     * A null argument is ignored, so callers can pass streams that never opened, and a failing
     * close is only printed.
     */
    public void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String hashName(String path) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.reset();
            // getBytes uses the platform default charset, so identical paths hash alike only under
            // the same charset.
            byte[] bytes = path.getBytes();
            instance.update(bytes, 0, bytes.length);
            // Signum 1 keeps the digest non-negative, and %032x zero-pads it to 32 hex digits;
            // with thread id 1234 the result looks like 32 hex digits followed by _1234.
            BigInteger digest = new BigInteger(1, instance.digest());
            return String.format("%032x_%d", digest, this.ownerThreadId);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null if MD5 is unavailable or the path is null.
            return null;
        }
    }
}
