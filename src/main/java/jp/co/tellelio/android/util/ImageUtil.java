package jp.co.tellelio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Thumbnail helpers of the favorites screen.
 */
public class ImageUtil {

    /**
     * The side of the largest centred square of the bitmap: 120 for a 160 x 120 bitmap.
     */
    public static int getSquareSize(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Decodes a thumbnail stored under that name in the app's files. Returns null when there is
     * none, so the caller shows its placeholder.
     */
    public static Bitmap loadThumbnail(Context context, String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }
        final File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
