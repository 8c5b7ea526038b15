package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class API_YDN extends API_Base
{
    /**
     * Written by validateParams and read by buildRequestUrl, so validation must run first within
     * the same getContent call.
     */
    private String spotId;

    @Override
    public void getContent(AdLoader.AdResult result, String uniqKey,
            String adFetcherClassName, String accountInfo, ApiControlParam apiControlParam, AdfurikunLogger logger, int adType)
    {
        try
        {
            int wResultCode = validateParams(accountInfo, apiControlParam, adType);
            if (0 != wResultCode)
            {
                result.resultCode = wResultCode;
                return;
            }

            String wUrl = buildRequestUrl(apiControlParam, adType);
            HttpClient.HttpResponse wResponse = HttpClient.request(wUrl, logger, apiControlParam.userAgent, false);
            switch (wResponse.statusCode)
            {
                case 200:
                {
                    // The trimmed body is kept as the HTML; a whitespace-only body becomes empty
                    // and counts as a failure.
                    String wHtml = wResponse.body.trim();
                    if (!TextUtils.isEmpty(wHtml))
                    {
                        result.htmlResult = wHtml;
                        result.resultCode = 0;
                    }
                    else
                    {
                        result.resultCode = -7;
                    }
                    break;
                }
                case 204:
                    result.resultCode = -4;
                    break;
                default:
                    result.resultCode = -7;
                    break;
            }
        }
        catch (Exception e)
        {
            result.resultCode = -7;
        }
    }

    private int validateParams(String accountInfo, ApiControlParam apiControlParam, int adType)
    {
    	int wGroupIndex = AdConfig.getGroupIndex(adType);
		if ((0 != wGroupIndex) &&
			(1 != wGroupIndex))
		{
            // 対応していない広告タイプです
            return -2;
        }

        // パラメータエラーの場合
        if (TextUtils.isEmpty(apiControlParam.userAgent))
        {
            return -7;
        }

        spotId = getJsonValue(accountInfo, "spot_id");

        if (TextUtils.isEmpty(spotId))
        {
            return -7;
        }

        return 0;
    }

    /**
     * URLEncoder turns spaces into "+" and slashes into "%2F", so "a b/c" is sent as "a+b%2Fc".
     * Its declared UnsupportedEncodingException is caught in getContent as -7.
     */
    private String buildRequestUrl(ApiControlParam apiControlParam, int adType) throws UnsupportedEncodingException
    {
        return "http://mobileappads.yahoo.co.jp/applipromotion/v1/AdService"
                + "?spotId=" + spotId
                + "&userAgent=" + URLEncoder.encode(apiControlParam.userAgent, "UTF-8");
    }
}
