package jp.tjkapp.adfurikunsdk;

import java.util.HashMap;

/**
 * Results of ad network requests.
 */
class AdLoader {

    /** What an API_* class got from its ad network. */
    static class AdResult {
        int resultCode;
        AdInfo.NativeAd nativeAd;
        String htmlResult;
        String impressionUrl;
        String impressionTrackingUrl;
        HashMap<String, String> impressionParams;
        boolean impressionPost;
        String clickUrl;
        HashMap<String, String> clickParams;
        boolean clickPost;
        String userId;
    }
}
