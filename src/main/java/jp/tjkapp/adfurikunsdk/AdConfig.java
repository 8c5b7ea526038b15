/*
 * Holds one ad unit's remote settings, built from a JSON response, and chooses one AdCondition
 * from settingsList for each request. parse fills the fields from known keys and hands the raw
 * "settings" value to AdCondition.parseSettings together with the config being built. pickSetting
 * then works in one of two ways. It can make a weighted random draw over the weights for the
 * device language, which needs sumLanguageCounts to have totalled them first, or it can step
 * round-robin through the list. The copy constructor carries over the list contents, the rotation
 * position and the same Random instance. isExpired compares the current time in milliseconds with
 * the expireTime given to setExpireTime.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    /**
     * Groups of bannerKind values, read by getGroupIndex; kinds that appear in no group, such as 2
     * or 12, map to -1.
     */
    public static final int[] typeGroup0 = { 0, 1, 3, 4, 5, 6, 7, 8 };
    public static final int[] typeGroup1 = { 9 };
    public static final int[] typeGroup2 = { 10 };
    public static final int[] typeGroup3 = { 11 };
    public static final int[] typeGroup4 = { 13 };

    public boolean taOff;
    public int bannerKind;
    public String bgColor;                                                          // "ffffff"
    public long cycleTime;                                                          // リロード間隔
    public String htmlFormat;                                                       // HTMLフォーマット情報

    public ArrayList<AdCondition> settingsList;                                     // 条件付き複数広告リスト

    /**
     * Next list position for round-robin picking in pickSetting; it wraps back to 0 after the last
     * entry.
     */
    private int rotationIndex;                                                      // 広告一覧用変数
    private String adId;
    /**
     * Epoch milliseconds checked by isExpired; the default of 0 makes a new config count as
     * expired until setExpireTime is called.
     */
    private long expireTime;                                                        // 有効期限

    /**
     * Language code mapped to the sum of that language's weights over all settings, filled by
     * sumLanguageCounts.
     */
    private HashMap<String, Integer> languageCounts;
    private Random random;

    public AdConfig() {
        this(null);
    }

    /**
     * コンストラクタ
     * @param src コピー元インスタンス
     */
    public AdConfig(AdConfig src) {
        // Defaults run first so that copyFrom finds a non-null languageCounts map to clear and
        // fill.
        initDefaults();
        if (src != null) copyFrom(src);
    }

    private void initDefaults() {
        expireTime = 0;
        cycleTime = 30;
        htmlFormat = "";
        bannerKind = -1;
        bgColor = "ffffff";
        taOff = false;
        settingsList = new ArrayList<AdCondition>();
        languageCounts = new HashMap<String, Integer>();
        random = new Random();
        rotationIndex = 0;
    }

    public void copyFrom(AdConfig src) {
        adId = src.adId;
        expireTime = src.expireTime;
        cycleTime = src.cycleTime;
        htmlFormat = src.htmlFormat;
        bannerKind = src.bannerKind;
        bgColor = nullToEmpty(src.bgColor);
        taOff = src.taOff;
        // A fresh list is used so that adding to or removing from one config's list leaves the
        // other's alone; the AdCondition elements themselves are shared.
        settingsList = new ArrayList<>();
        if (src.settingsList != null) {
            settingsList.clear();
            settingsList.addAll(src.settingsList);
        }
        // Counts are copied only when the source has some; otherwise this instance keeps whatever
        // its own map already holds.
        if (src.languageCounts != null && src.languageCounts.size() > 0) {
            languageCounts.clear();
            languageCounts.putAll(src.languageCounts);
        }
        // The same Random object is shared, so the source and the copy draw from one sequence.
        random = src.random;
        rotationIndex = src.rotationIndex;
    }

    /**
     * アプリ定義ID取得
     * @return アプリ定義ID
     */
    public String getAdId() {
        return adId;
    }

    /**
     * グループ番号取得<br>
     * （ {@link AdConfig#typeGroup0}, {@link AdConfig#typeGroup1}, …… ）
     * @return 該当グループ番号（-1＝該当なし）
     */
    public static int getGroupIndex(int bannerKind) {
        // Groups are checked in order and the first match wins, e.g. 9 gives 1, 13 gives 4, and 2
        // gives -1.
        for(int value : typeGroup0) {
            if(bannerKind == value) {
                return 0;
            }
        }
        for(int value : typeGroup1) {
            if(bannerKind == value) {
                return 1;
            }
        }
        for(int value : typeGroup2) {
            if(bannerKind == value) {
                return 2;
            }
        }
        for(int value : typeGroup3) {
            if(bannerKind == value) {
                return 3;
            }
        }
        for(int value : typeGroup4) {
            if(bannerKind == value) {
                return 4;
            }
        }
        return -1;
    }

    /**
     * 言語ごとの割合設定<br>
     * 内部メモリに保持している広告設定リスト{@link AdConfig#settingsList}の<br>
     * AdCondition{@link AdCondition}の中にある言語ごとのカウント<br>
     * （ {@link AdCondition#languageWeights} ）を合計したものが現在のインスタンスのhashmap{@link AdConfig#languageCounts}にセットされる。<br><br>
     * （languageCountsが単に加算されるので<br>
     * 　このメソッドの呼び出し先は内部メモリの広告設定リストを設定してる場所に限定されます）
     */
    protected void sumLanguageCounts() {
        // Weights are added to existing totals and never reset, so a second call doubles them;
        // e.g. two settings with "ja" weights 3 and 1 give ja=4 after one call. A null weight
        // fails unboxing; its stack trace is printed and that key is skipped.
        for (AdCondition setting: settingsList) {
            for (String key: setting.languageWeights.keySet()) {
                try {
                    int count = setting.languageWeights.get(key);
                    if(languageCounts.containsKey(key)) {
                        count += languageCounts.get(key);
                    }
                    languageCounts.put(key, count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 広告設定を選択する<br>
     * 選択方式は引数のisByLanguageに依存する
     * <ul>
     * <li>言語方式＝true</li>
     * <li>クルクル回す方式＝false</li>
     * </ul><br>
     * （言語方式は事前に{@link AdConfig#sumLanguageCounts()}が<br>
     * 　呼び出されている必要があります）
     * @param isByLanguage 言語方式の選択方式か
     * @return 広告設定（AdCondition）
     */
    public AdCondition pickSetting(boolean isByLanguage) {

        AdCondition currentSetting = null;
        if(isByLanguage) {
            // The device locale's language is used if any setting weighted it; otherwise
            // Constants.DEFAULT_LANGUAGE is used.
            String currentLanguage = Locale.getDefault().getLanguage();
            if (!languageCounts.containsKey(currentLanguage)) {
                currentLanguage = Constants.DEFAULT_LANGUAGE;
            }

            int languageTotal = 0;
            if (languageCounts.containsKey(currentLanguage)) {
                languageTotal = languageCounts.get(currentLanguage);
            }

            // r falls in [0, total) and the loop returns the first setting whose running sum
            // exceeds r; e.g. weights 3 and 1 give total 4, so r of 0 to 2 returns the first and
            // r=3 returns the second. A total of 0 returns null.
            if (languageTotal > 0 && settingsList != null) {
                int r = random.nextInt(languageTotal);
                int check = 0;
                for (Iterator<AdCondition> it= settingsList.iterator(); it.hasNext();) {
                    AdCondition adSettings = it.next();
                    if (adSettings.languageWeights.containsKey(currentLanguage)) {
                        check += adSettings.languageWeights.get(currentLanguage);
                    }
                    if(check - 1 < r) {
                        //もう一回
                        continue;
                    }
                    return adSettings;
                }
            }
        }
        else {
            // Round-robin mode returns the current index and then advances. The list must not be
            // empty here, because get(0) on an empty list throws.
            currentSetting = settingsList.get(rotationIndex++);
            if(rotationIndex >= settingsList.size()) {
                rotationIndex = 0;
            }
        }
        return currentSetting;
    }

    /**
     * JSON文字列から広告設定を生成する
     * @param context コンテキスト
     * @param adId アプリ定義ID
     * @param response_string 広告設定のJSON文字列
     * @param isTestGroup
     * @return 広告設定（JSONが不正な場合・空の場合はnull）
     */
    public static AdConfig parse(Context context, String adId, String response_string, boolean isTestGroup) {
        AdfurikunLogger log = AdfurikunLogger.getInstance(context);
        // 広告設定値の初期化
        AdConfig adConfig;

        // A null or empty response yields null before any config is created.
        if (TextUtils.isEmpty(response_string)) return null;

        adConfig = new AdConfig();
        adConfig.adId = adId;

        try {
            // JSONの準備（キー情報：期待されるStringの設定情報）
            JSONObject jo = new JSONObject(response_string);
            Iterator<String> it = jo.keys();
            String key;
            // Unknown keys are ignored, and fields whose key is absent keep the values from
            // initDefaults.
            while (it.hasNext()) {
                key = it.next();
                if ("cycle_time".equals(key)) {
                    adConfig.cycleTime = jo.getLong(key);
                }
                else if ("html_format".equals(key)) {
                    // The HTML template arrives Base64-encoded and is decoded with the platform
                    // default charset.
                    adConfig.htmlFormat = new String(Base64.decode(jo.getString(key), Base64.DEFAULT));
                }
                else if ("banner_kind".equals(key)) {
                    adConfig.bannerKind = jo.getInt(key);
                }
                else if ("bg_color".equals(key)) {
                    adConfig.bgColor = jo.getString(key);
                }
                else if ("ta_off".equals(key)) {
                    // Only the exact value 1 turns taOff on.
                    adConfig.taOff = jo.getInt(key) == 1;
                }
                else if ("settings".equals(key)) {
                    AdCondition.parseSettings(context, adId, adConfig, jo.getString(key), log, isTestGroup);
                }
            }

        } catch (JSONException e) {
            log.logError(Constants.LOG_TAG, "JSONException");
            log.logException(Constants.LOG_TAG, e);
            adConfig = null;
        }

        return adConfig;
    }

    /**
     * 有効期限セット
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * 有効期限チェック
     * @return true:期限切れ
     */
    public boolean isExpired() {
        // The config is expired once the current time reaches expireTime; equality already counts
        // as expired.
        return ((new Date()).getTime() >=expireTime);
    }

    private String nullToEmpty(String string) {
        return string == null ? "" : string;
    }
}
