/*
 * Fetches one native ad for ad types in groups 3 or 4. The ad space ID is read from the account
 * JSON, and a GET request is built from it plus the caller's user agent, IP and advertising ID. A
 * non-empty 200 body goes to parseResponse, which fills the shared result. Every outcome is
 * reported through result.resultCode: -2 for an unsupported type; -7 for a missing ID, bad status,
 * empty body or bad JSON; -4 for no ad; -5 for an exception escaping the request; 0 for success.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class API_ADPRESSO extends API_Base
{

    @Override
    protected void getContent(AdLoader.AdResult result, String uniqKey, String adFetcherClassName, String accountInfo, ApiControlParam apiControlParam, AdfurikunLogger logger, int adType) {

        int groupIndex = AdConfig.getGroupIndex(adType);
        // Only groups 3 and 4 are served, so any other group returns -2 before a network call is
        // made.
        if (groupIndex != 3 &&
                groupIndex != 4)
        {
            // 対応していない広告タイプです
            result.resultCode = -2;
            return;
        }

        String adspace_id = getJsonValue(accountInfo, "adspace_id");

        // An empty or absent ad space ID would produce a request with an empty sid, so the method
        // stops here with -7.
        if (TextUtils.isEmpty(adspace_id)){
            result.resultCode = -7;
            return;
        }

        try {
            HttpClient.HttpResponse response = HttpClient.request(buildRequestUrl(adspace_id, apiControlParam), logger, apiControlParam.userAgent, false);

            int resultCode = response.statusCode;

            if (resultCode != 200) {
                result.resultCode = -7;
                return;
            }

            // The length check runs before trimming, so a whitespace-only body reaches
            // parseResponse as an empty string and fails JSON parsing with -7.
            if (response.body.length() > 0) {
                parseResponse(result, response.body.trim(), adspace_id, logger);
            } else {
                result.resultCode = -7;
            }

        } catch (Exception e) {
            result.resultCode = -5;
        }
    }

    private String buildRequestUrl(String adspaceId, ApiControlParam apiControlParam) {
        return "https://apfth.valuecommerce.com/fetcha"
                + "?sid=" + adspaceId
                + "&r_ua=" + encodeParam(apiControlParam.userAgent)
                + "&r_ip=" + encodeParam(apiControlParam.ipua.ip)
                + "&idfa=" + apiControlParam.idfa + "&r_ref=&secure=1&imp=2";
    }

    private void parseResponse(AdLoader.AdResult result, String responseBody, String adspaceId, AdfurikunLogger logger) {
        // Failure is preset so that any early return below, such as an empty field, still reports
        // -7.
        result.resultCode = -7;

        try {
            JSONObject root = new JSONObject(responseBody);
            // The response object is keyed by the ad space ID itself; getJSONArray throws if that
            // key is absent, and the catch turns that into -7.
            JSONArray jsonArray = root.getJSONArray(adspaceId);

            if (jsonArray.length() == 0) {
                result.resultCode = -4;
                return;
            }

            // Only the first ad in the array is used; any further entries are ignored.
            JSONObject adObj = jsonArray.getJSONObject(0);

            // getString throws on a missing key, which lands in the catch. A present but empty
            // value is caught by the check below and keeps the preset -7.
            String title       = adObj.getString("title");
            String description = adObj.getString("desc");
            String imageUrl    = adObj.getString("img");
            String clickUrl    = adObj.getString("url");
            String impressionUrl = adObj.getString("imp_url");

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(description)
                    || TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(clickUrl)
                    || TextUtils.isEmpty(impressionUrl))
            {
                return;
            }
            result.nativeAd = new AdInfo.NativeAd();
            result.nativeAd.imageUrl = imageUrl;
            result.nativeAd.title = title;
            result.nativeAd.description = description;
            result.nativeAd.clickUrl = clickUrl;
            // The impression URL is stored on the result itself rather than on the native ad.
            result.impressionTrackingUrl = impressionUrl;
            result.resultCode = 0;

        } catch (JSONException e) {
            result.resultCode = -7;
            result.nativeAd = null;
        }
    }
}
