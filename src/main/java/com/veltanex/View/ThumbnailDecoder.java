package com.veltanex.View;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.veltanex.log.Logger;

import java.io.File;

/**
 * Frames of movie files as thumbnails.
 */
public class ThumbnailDecoder {

    /**
     * The movie's frame at that time (in microseconds), scaled to width x height; null when the
     * movie has no such frame or can't be read.
     */
    public static Bitmap decodeScaled(File movie, int width, int height, long time) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(movie.getPath());
            final Bitmap frame = retriever.getFrameAtTime(time);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            Logger.error(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
