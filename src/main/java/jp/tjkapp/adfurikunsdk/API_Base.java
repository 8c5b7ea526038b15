package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the classes that fetch an ad from an ad network's API (API_*, named by
 * ClassNameResolver). A subclass fills an AdLoader.AdResult; this turns it into the ad's content.
 */
abstract class API_Base {

    protected abstract void getContent(AdLoader.AdResult result, String uniqKey, String adFetcherClassName,
                                       String accountInfo, ApiControlParam apiControlParam, AdfurikunLogger logger, int adType);

    /**
     * Fetches the ad for the app key with the network account in adData. Its HTML, its landing
     * (clickInfo), its network's impression and click URLs (trackingParams "imp_url", "click_url")
     * and the result code (errorCode) go into adContent.
     */
    void getAdContent(Context context, AdResponse.AdContent adContent, String adKey, String adData, String adOption,
                      AdfurikunLogger logger, int bannerKind) {
        final AdLoader.AdResult result = new AdLoader.AdResult();
        result.userId = AppInfo.getUserId(context);
        final ApiControlParam param = new ApiControlParam();
        param.userAgent = HttpClient.userAgent(context);
        param.idfa = AdvertisingIdHelper.getIdfa(context);
        param.ipua.ip = deviceAddress();

        getContent(result, adKey, getClass().getName(), adData, param, logger, bannerKind);

        adContent.errorCode = result.resultCode;
        if (!TextUtils.isEmpty(result.htmlResult)) {
            adContent.htmlResult = result.htmlResult;
        }
        if (result.nativeAd != null) {
            adContent.description = result.nativeAd.description;
            adContent.linkUrl = result.nativeAd.clickUrl;
            adContent.clickInfo = new AdLandingInfo(result.nativeAd.imageUrl, result.nativeAd.title, result.nativeAd.clickUrl);
        }
        adContent.trackingParams = new HashMap<>();
        adContent.trackingParams.put("imp_url", TextUtils.isEmpty(result.impressionUrl) ? result.impressionTrackingUrl : result.impressionUrl);
        adContent.trackingParams.put("click_url", result.clickUrl);
    }

    /** The value under the key of a JSON object's text; "" when there is none. */
    protected String getJsonValue(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }

    protected String encodeParam(String value) {
        return HttpClient.encode(value);
    }

    /** The device's IPv4 address on its network; "" when it has none. */
    private static String deviceAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no address
        }
        return "";
    }
}
