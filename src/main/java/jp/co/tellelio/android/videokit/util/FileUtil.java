package jp.co.tellelio.android.videokit.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * File names of encoder output, and its registration with the media store.
 */
public class FileUtil {

    /** "/sdcard/Movies/clip.mp4" gives "clip.mp4". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file name's extension with its dot: ".mp4" for "clip.mp4", "" when there is none. */
    public static String getExtension(String path) {
        final String name = getFileName(path);
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** Has the media store scan the file, so galleries and players list it. */
    public static void registFileToContentProvider(Context context, String path, String mimeType,
                                                   MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType}, listener);
    }
}
