/*
 * Builds one AdResponse for an ad unit from a chosen AdCondition. getAd first stores the key,
 * config and condition in fields that the private helpers read. It then checks the network and its
 * inputs, and while resultCode is still 0 it dispatches on the condition's adType. Types 1 and 3
 * use adData directly as the HTML. Type 2 instantiates an API_Base class named after adNetworkKey
 * and lets it fill the content. Afterwards, for bannerKind group 4, the template placeholders are
 * filled from the click info. The result codes are -6 for no network, -5 for missing inputs or a
 * failure while dispatching, -1 for an unknown type, and -2 when the network class cannot be
 * loaded.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;

/**
 * 広告に関するデータを取得するクラス
 */
public class AdModel {
    protected AdCondition settings;                 // 広告設定
    protected AdConfig adConfig;                    // 広告設定
    protected boolean loading;                      // 広告読み込み中(true)か否か
    protected String userId;                        // AppInfo.getUserId()で取得
    protected String adKey;                         // appID
    protected Context context;                      // コンテキスト
    protected AdfurikunLogger logger;                        // ログ出力

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public AdModel(Context context) {
        this.context = context;
        this.userId = AppInfo.getUserId(this.context);
        this.logger = AdfurikunLogger.getInstance(this.context);
    }

    /**
     * 広告を取得する
     * @param adKey 広告のキー
     * @param adConfig 広告設定(AdConfig)
     * @param settings 条件付き広告設定(AdCondition)
     * @return 広告情報(AdResponse)
     */
    public AdResponse getAd(String adKey, AdConfig adConfig, AdCondition settings) {
        AdResponse ret;
        // The fields must be assigned before dispatchByType, because it and its helpers read
        // this.settings and this.adConfig rather than the response.
        loading = true;
        this.adKey = adKey;
        this.adConfig = adConfig;
        this.settings = settings;

        ret = new AdResponse(this.adKey);
        ret.config = this.adConfig;
        ret.settings = this.settings;

        try {
            // Any exception in this block is swallowed, so the caller gets whatever resultCode had
            // been set by then, starting from 0.
            AdvertisingIdHelper.fetchIdfa(context);

            // 準備ここから
            checkAvailability(ret);

            // 確認クリア後の処理
            if (ret.resultCode == 0) {
                logger.logVerbose("AdModel", "getAd\u5b9f\u884c\uff01");
                dispatchByType(ret);
            }
        }
        catch(Exception e) {
        }
        
        // Reached even after an exception because the catch is empty, so loading is true only
        // while getAd runs.
        loading = false;
        return ret;
    }

    protected void checkAvailability(AdResponse ret) {
        // インターネットに繋がってないとあかん
        if(!HttpClient.isNetworkAvailable(context)){
            ret.resultCode = -6;
            return;
        }
        // アドコンフィグ設定、設定条件が正しくない場合
        if(ret.config == null || ret.settings == null) {
            ret.resultCode = -5;
        }
        else {
            ret.resultCode = 0;
        }
    }

    /**
     * HTMLコンテンツを生成する
     * @param ret 広告リクエストレスポンス({@link AdResponse})
     */
    private void dispatchByType(AdResponse ret) {
        try {
            // 種別ごとに処理振り分け
            switch(settings.adType) {
                case 1:
                    buildLinkContent(ret);
                    break;
                case 2:
                    loadApiContent(ret);
                    break;
                case 3:
                    buildTextContent(ret);
                    break;
                default:
                    ret.resultCode = -1;
                    break;
            }

            // グループ4のバナーはテンプレートに置換して組み立てる
            AdResponse.AdContent adContent = ret.content;
            // Group 4 is bannerKind 13. Placeholders are replaced only when click info exists; a
            // null value among imageUrl, title or clickUrl throws here and yields -5.
            int bannerKindGroupIndex = AdConfig.getGroupIndex(ret.config.bannerKind);
            if (bannerKindGroupIndex == 4 &&
                    adContent != null &&
                    adContent.clickInfo != null) {

                adContent.htmlResult = adContent.htmlTemplate
                        .replace("[ADF_IMG_URL]", adContent.clickInfo.imageUrl)
                        .replace("[ADF_TITLE]", adContent.clickInfo.title)
                        .replace("[ADF_CLICK_URL]", adContent.clickInfo.clickUrl);
            }

        } catch (Exception ex) {
            ret.resultCode = -5;
        }
    }

    private void buildLinkContent(AdResponse ret) {
        AdResponse.AdContent adContent = new AdResponse.AdContent();

        // Link ads use adData unchanged as the finished HTML and leave the template empty.
        adContent.htmlResult = this.settings.adData;

        ret.content = adContent;
    }

    private void buildTextContent(AdResponse ret) {
        AdResponse.AdContent adContent = new AdResponse.AdContent();

        adContent.htmlResult = this.settings.adData;
        ret.content = adContent;
    }

    private void loadApiContent(AdResponse ret) {
        AdResponse.AdContent adContent = new AdResponse.AdContent();
        ret.content = adContent;

        // The template is the config's htmlFormat, which parse has already Base64-decoded;
        // imageUrl starts as the network key until the network class sets its own values.
        adContent.htmlTemplate = adConfig.htmlFormat;
        adContent.imageUrl = this.settings.adNetworkKey;
        adContent.title = this.settings.title;

        // 表示アドネットワーク判定
        Class<?> cls;
        try {
            // The class is created through its no-argument constructor and cast to API_Base. A
            // missing class, a failing constructor or a wrong type all end in the catch and set
            // -2.
            String className = ClassNameResolver.resolve(this.settings.adNetworkKey);
            cls = Class.forName(className);
            if (null != cls) {
                API_Base api = (API_Base)cls.newInstance();

                api.getAdContent(
                        this.context, adContent, adKey,
                        settings.adData, settings.adOption, AdfurikunLogger.getInstance(this.context), adConfig.bannerKind);
            } else {
                adContent.errorCode = -2;
            }

            // The response code mirrors the errorCode left by the network class, so a 0 there
            // means success.
            ret.resultCode = adContent.errorCode;

        } catch (Exception e) {
            adContent.errorCode = -2;
            ret.resultCode = adContent.errorCode;
        }
    }
}
