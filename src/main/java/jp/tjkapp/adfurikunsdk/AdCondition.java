package jp.tjkapp.adfurikunsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad setting of an app key's config.
 */
class AdCondition {
    /** How often the setting is picked, per language code. */
    HashMap<String, Integer> languageWeights = new HashMap<>();
    /** 1: HTML from adData, 2: an ad network's API, 3: text from adData. */
    int adType;
    String adData;
    String adOption;
    String adNetworkKey;
    String title;
    String appId;
    int mode;
    int noLoad;
    int noEmptyCheck;

    /**
     * Adds the settings of a JSON array to the config's settingsList and sums their language
     * weights, which pickSetting(true) needs. A setting without weights counts once for
     * Constants.DEFAULT_LANGUAGE; one marked "test_only" counts only for a test group.
     */
    static void parseSettings(Context context, String adId, AdConfig adConfig, String settingsJson,
                              AdfurikunLogger logger, boolean isTestGroup) throws JSONException {
        final JSONArray settings = new JSONArray(settingsJson);
        for (int i = 0; i < settings.length(); i++) {
            final JSONObject json = settings.getJSONObject(i);
            if (json.optInt("test_only") == 1 && !isTestGroup) {
                continue;
            }
            final AdCondition setting = new AdCondition();
            setting.adType = json.optInt("ad_type");
            setting.adData = json.optString("ad_data");
            setting.adOption = json.optString("ad_option");
            setting.adNetworkKey = json.optString("adnetwork_key");
            setting.title = json.optString("title");
            setting.appId = json.optString("app_id");
            setting.mode = json.optInt("mode");
            setting.noLoad = json.optInt("no_load");
            setting.noEmptyCheck = json.optInt("no_empty_check");
            final JSONObject weights = json.optJSONObject("language");
            if (weights == null) {
                setting.languageWeights.put(Constants.DEFAULT_LANGUAGE, 1);
            } else {
                for (Iterator<String> languages = weights.keys(); languages.hasNext(); ) {
                    final String language = languages.next();
                    setting.languageWeights.put(language, weights.getInt(language));
                }
            }
            adConfig.settingsList.add(setting);
        }
        adConfig.sumLanguageCounts();
        logger.logDebug(Constants.LOG_TAG, adId + ": " + adConfig.settingsList.size() + " ad settings");
    }
}
