package jp.co.tellelio.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version from its manifest.
 */
public class AppUtils {

    /**
     * Returns the manifest's versionName, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
