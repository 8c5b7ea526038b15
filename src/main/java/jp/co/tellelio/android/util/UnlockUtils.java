package jp.co.tellelio.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The upgrade (unlock) code: the entered code is kept in the default preferences, and the code
 * verifier decides whether it unlocks the app.
 */
public class UnlockUtils {

    private static final String KEY_UPGRADE_CODE = "key_upgrade_code";

    /**
     * Keeps the code and returns whether the verifier accepts it.
     */
    public static boolean applyUnlockCode(Context context, String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_UPGRADE_CODE, code).apply();
        return UnlockCodeVerifier.verify(code);
    }

    /**
     * Whether a kept code is one the verifier accepts.
     */
    public static boolean hasValidUnlockCode(Context context) {
        final String code = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_UPGRADE_CODE, null);
        return code != null && UnlockCodeVerifier.verify(code);
    }
}
