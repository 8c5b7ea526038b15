package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API_GUNOSY extends API_Base
{
    /**
     * Written by validateParams on each call and read by buildRequestUrl, so the two must run in
     * that order within one getContent call.
     */
    private String mediaId;
    private String frameId;
    private String userId;

    @Override
    public void getContent(AdLoader.AdResult result, String uniqKey,
            String adFetcherClassName, String accountInfo, ApiControlParam apiControlParam, AdfurikunLogger logger, int adType)
    {
        try
        {
            int wResultCode = validateParams(result, accountInfo, adType);
            if (0 != wResultCode)
            {
                result.resultCode = wResultCode;
                return;
            }

            String wUrl = buildRequestUrl();
            HttpClient.HttpResponse wResponse = HttpClient.request(wUrl, logger, apiControlParam.userAgent, false);
            switch (wResponse.statusCode)
            {
                case 200:
                    // A 200 response counts as success only when parseResponse produced a native
                    // ad. An empty response array leaves it null and gives -7, not -4.
                    parseResponse(result, wResponse.body.trim());
                    result.resultCode = (result.nativeAd != null)
                            ? 0
                            : -7;
                    break;
                case 404:
                    result.resultCode = -4;
                    break;
                default:
                    result.resultCode = -7;
                    break;
            }
        }
        catch (Exception e)
        {
            // JSON errors thrown by parseResponse, such as a missing "response" key or creative
            // field, end up here as -7.
            result.resultCode = -7;
        }
    }

    private void parseResponse(AdLoader.AdResult api_result, String result_str) throws JSONException
    {
        JSONObject wRoot = new JSONObject(result_str);
        JSONArray wResponse = wRoot.getJSONArray("response");
        if (0 == wResponse.length())
        {
            api_result.nativeAd = null;
            return;
        }
        JSONObject wCreative = wResponse.getJSONObject(0);

        // Fresh IDs are made for each response. The impression ID goes into both the impression
        // and click parameters, and the click ID also goes into the landing URL, so all three
        // requests can be matched to one another.
        String wImpId = UUID.randomUUID().toString();
        String wClickId = UUID.randomUUID().toString();

        String wBidIdResponse = wCreative.getString("bid_id");
        String wSmallImage = wCreative.getString("small_image");
        String wTitle = wCreative.getString("title");
        String wContent = wCreative.getString("content");
        String wClickUrl = wCreative.getString("url");

        // Impression tracking is sent as a POST with these parameters to a fixed endpoint, so the
        // URL field carries no query string.
        HashMap<String, String> wImpParams = new HashMap<String, String>(2);
        wImpParams.put("bid_id", wBidIdResponse);
        wImpParams.put("imp_id", wImpId);
        api_result.impressionUrl = "http://adntokyo.gunosy.com/adn/impression";
        api_result.impressionParams = wImpParams;
        api_result.impressionPost = true;

        // Click tracking follows the same POST pattern and adds the click ID as a third parameter.
        HashMap<String, String> wClickParams = new HashMap<String, String>(3);
        wClickParams.put("bid_id", wBidIdResponse);
        wClickParams.put("imp_id", wImpId);
        wClickParams.put("click_id", wClickId);
        api_result.clickUrl = "http://adntokyo.gunosy.com/adn/click";
        api_result.clickParams = wClickParams;
        api_result.clickPost = true;

        AdInfo.NativeAd wNativeAd = new AdInfo.NativeAd();
        wNativeAd.title = wTitle;
        wNativeAd.description = wContent;
        wNativeAd.imageUrl = wSmallImage;
        // String.replace substitutes every occurrence, so a landing URL ending in "?c={CLICK_ID}"
        // becomes "?c=" followed by the generated click UUID.
        wNativeAd.clickUrl = wClickUrl.replace("{CLICK_ID}", wClickId);

        api_result.nativeAd = wNativeAd;
    }

    private int validateParams(AdLoader.AdResult api_result, String accountInfo, int adType)
    {
        int wGroupIndex = AdConfig.getGroupIndex(adType);
        // Unlike the other group checks, only group 3 is accepted here.
        if (3 != wGroupIndex)
        {
            // 対応していない広告タイプです
            return -2;
        }

        mediaId = getJsonValue(accountInfo, "media_id");
        frameId = getJsonValue(accountInfo, "frame_id");
        // The user ID is taken from the result object rather than the account JSON. An empty one
        // also fails with -7.
        userId = api_result.userId;

        // パラメータエラーの場合
        if (TextUtils.isEmpty(mediaId) ||
            TextUtils.isEmpty(frameId) ||
            TextUtils.isEmpty(userId))
        {
            return -7;
        }

        return 0;
    }

    private String buildRequestUrl()
    {
        return "http://adntokyo.gunosy.com/adn/1.2/android_show"
                + "?media_id=" + mediaId
                + "&frame_id=" + frameId
                + "&user_id=" + userId;
    }
}
