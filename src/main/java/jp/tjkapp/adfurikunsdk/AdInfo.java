package jp.tjkapp.adfurikunsdk;

/**
 * Ads as ad networks describe them.
 */
class AdInfo {

    /** A native ad: an image and texts leading to a link. */
    static class NativeAd {
        String imageUrl;
        String title;
        String description;
        String clickUrl;
    }
}
