package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * What the SDK keeps about the app: its user id, its test mode and whether an app key has ads.
 */
class AppInfo {

    private static final String PREFERENCES = "adfurikun_adpref.dat";

    /** A random id made once per install. */
    static synchronized String getUserId(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", userId).apply();
        }
        return userId;
    }

    /** The stored test mode: 0 on, 1 off, -1 (nothing stored) to ask the manifest. */
    static int getTestMode(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt("test_mode", -1);
    }

    /** Whether the app key has a current config with at least one ad setting. */
    static boolean check(Context context, String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            return false;
        }
        final AdConfig config = InfoLoader.cached(appKey);
        return config != null && !config.isExpired() && !config.settingsList.isEmpty();
    }
}
