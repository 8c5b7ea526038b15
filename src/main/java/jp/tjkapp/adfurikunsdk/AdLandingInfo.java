package jp.tjkapp.adfurikunsdk;

/**
 * Where a native ad leads: its image, title and link.
 */
public class AdLandingInfo {
    public String imageUrl;
    public String title;
    public String clickUrl;

    AdLandingInfo(String imageUrl, String title, String clickUrl) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.clickUrl = clickUrl;
    }
}
