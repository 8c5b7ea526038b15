/*
 * Holds launch-time update data as raw strings set outside this class and converts them on read:
 * isForceUpdate is true only for "true" in any case, and getVersionCode throws
 * NumberFormatException on null or non-numeric text.
 */
package jp.co.tellelio.android.media.play.slowmotion.model;

public class LaunchModel {

    public boolean isForceUpdate() {
        return force_update.equalsIgnoreCase("true");
    }

    public int getVersionCode() {
        return Integer.parseInt(new_version_code);
    }

    public String getVersionName() {
        return new_version_name;
    }

    public String getWhatsNewDefault() {
        return whats_new_default;
    }

    public String getWhatsNewJa() {
        return whats_new_ja;
    }

    private String new_version_code;
    private String new_version_name;
    private String force_update;
    private String whats_new_default;
    private String whats_new_ja;
}
