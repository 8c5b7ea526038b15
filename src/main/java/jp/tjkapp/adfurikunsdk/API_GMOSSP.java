package jp.tjkapp.adfurikunsdk;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;

public class API_GMOSSP extends API_Base {

    @Override
    public void getContent(AdLoader.AdResult result, String uniqKey,
                           String adFetcherClassName, String accountInfo, ApiControlParam apiControlParam, AdfurikunLogger logger, int adType) {

        int groupIndex = AdConfig.getGroupIndex(adType);
        if (groupIndex != 3 &&
                groupIndex != 4)
        {
            // 対応していない広告タイプです
            result.resultCode = -2;
            return;
        }

        // With an empty account string no space ID can be read, so the request is skipped with -7.
        if (TextUtils.isEmpty(accountInfo)) {
            result.resultCode = -7;
            return;
        }

        String result_str;
        HttpClient.HttpResponse response = HttpClient.request(
        		buildRequestUrl(accountInfo, apiControlParam),  logger, apiControlParam.userAgent, false);

        int resultCode = response.statusCode;

        if (resultCode == 200) {
            result_str = response.body;
            if (result_str.length() > 0) {

                // Trimming happens after the length check, so a whitespace-only body becomes empty
                // here and then fails to parse as an array, ending in -7.
                result_str = result_str.trim();
                parseResponse(result, result_str, apiControlParam.idfa, adType, logger);

            } else {
                result.resultCode = -7;
            }
        } else if(resultCode == 204) {
            result.resultCode = -4;
        } else {
            result.resultCode = -7;
        }

    }
    private String buildRequestUrl(String accountInfo, ApiControlParam apiControlParam) {
        String spaceId = getJsonValue(accountInfo, "space_id");
        // With an advertising ID "abc" the query ends in "&auid=abc&auid_dnt=0". Without one it
        // ends in "&auid=&auid_dnt=1", which signals that no ID was sent.
        String auid = (!TextUtils.isEmpty(apiControlParam.idfa)) ? apiControlParam.idfa + "&auid_dnt=0" : "&auid_dnt=1";
        return "http://sp.gmossp-sp.jp/ads/ssp.ad"
                + "?space_id=" + spaceId + "&ad_format=json&ua=" + Uri.encode(apiControlParam.userAgent)
                + "&auid=" +auid;
    }
    private void parseResponse(AdLoader.AdResult result, String result_str, String strU, int adType, AdfurikunLogger logger ) {
        try {
            JSONArray jsonArray = new JSONArray(result_str);
            if (jsonArray.length() > 0) {
            	// The first element is turned back into a JSON string so that each field can be
            	// read through getJsonValue.
            	String json = jsonArray.get(0).toString();

                String clickUrl    = getJsonValue(json,"clickUrl");
                String imageUrl    = getJsonValue(json,"imageUrl");

                String title       = getJsonValue(json,"title");
                String description = getJsonValue(json,"description");

                String impressionUrl = getJsonValue(json,"impressionUrl");

                result.nativeAd = new AdInfo.NativeAd();
                result.nativeAd.imageUrl = imageUrl;
                result.nativeAd.clickUrl = clickUrl;
                result.nativeAd.title = title;
                result.nativeAd.description = description;
                // A missing impression URL is stored as an empty string instead of null.
                result.impressionUrl = TextUtils.isEmpty(impressionUrl) ? "" : impressionUrl;

            } else {
                result.resultCode = -4;
            }
        } catch (Exception e) {
            // Any parsing failure is logged with its stack trace before -7 is set.
            logger.logError(Constants.LOG_TAG, "Exception");
            logger.logException(Constants.LOG_TAG, e);
            result.resultCode = -7;
        }
    }
}
