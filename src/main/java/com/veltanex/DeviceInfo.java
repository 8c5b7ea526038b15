package com.veltanex;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Facts about the device.
 */
public class DeviceInfo {

    /** The screen's size in pixels: x is the width, y the height. */
    public static Point getScreenSize() {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
