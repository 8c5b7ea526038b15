package jp.tjkapp.adfurikunsdk;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;

/**
 * Fetches an app key's config from the SDK's config server and keeps it until it expires.
 */
class InfoLoader {

    private static final String CONFIG_URL = "http://api.adfurikun.example/v1/config?app_key=";
    /** A fetched config is used for an hour. */
    static final long EXPIRE_MILLIS = 60 * 60 * 1000L;
    private static final HashMap<String, AdConfig> configs = new HashMap<>();

    private final Context context;

    InfoLoader(Context context) {
        this.context = context;
    }

    static synchronized AdConfig cached(String appKey) {
        return configs.get(appKey);
    }

    /** The app key's current config, fetched again once expired; null when it can't be had. */
    AdConfig getAdConfig(String appKey) {
        final AdConfig cached = cached(appKey);
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        final AdfurikunLogger logger = AdfurikunLogger.getInstance(context);
        final HttpClient.HttpResponse response = HttpClient.request(CONFIG_URL + HttpClient.encode(appKey), logger,
                HttpClient.userAgent(context), false);
        if (response.statusCode != 200) {
            logger.logError(Constants.LOG_TAG, "config of " + appKey + ": HTTP " + response.statusCode);
            return null;
        }
        final AdConfig config = AdConfig.parse(context, appKey, response.body, logger.isTestMode());
        if (config != null) {
            config.setExpireTime(new Date().getTime() + EXPIRE_MILLIS);
            synchronized (InfoLoader.class) {
                configs.put(appKey, config);
            }
        }
        return config;
    }
}
