package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for jp.tjkapp.adfurikunsdk's servers (see StandInServer): its config server
 * (api.adfurikun.example) serves the configs it is given per app key, its beacon server
 * (beacon.adfurikun.example) takes the beacons, and the ad networks that the API_* classes ask
 * over plain http (YDN, GMOSSP, GUNOSY) answer one ad per request for the account asked, or no ad
 * for an account in noFill, in the formats those classes parse.
 */
public class BannerAdServer extends StandInServer {

    /** Config JSON per app key. */
    public final Map<String, String> configs = new HashMap<>();
    /** Ad network accounts (spot, space or frame ids) that get no ad. */
    public final Set<String> noFill = new HashSet<>();

    public BannerAdServer() throws IOException {
        super();
    }

    @Override
    protected String answer(Request request) {
        final Map<String, String> query = request.query();
        final String path = request.uri.getPath();
        switch (request.uri.getHost()) {
            case "api.adfurikun.example":
                return path.equals("/v1/config") ? configs.get(query.get("app_key")) : null;
            case "beacon.adfurikun.example":
                return "OK";
            case "mobileappads.yahoo.co.jp": {
                final String spot = query.get("spotId");
                if (noFill.contains(spot)) {
                    throw new NoAd();
                }
                return "<a href=\"http://ydn.example/click?spot=" + spot + "\"><img src=\"http://ydn.example/banner_" + spot + ".png\"></a>";
            }
            case "sp.gmossp-sp.jp": {
                if (!path.equals("/ads/ssp.ad")) {
                    return "OK";
                }
                final String space = query.get("space_id");
                if (noFill.contains(space)) {
                    throw new NoAd();
                }
                return "[{\"clickUrl\":\"http://gmossp.example/click?space=" + space + "\",\"imageUrl\":\"http://gmossp.example/" + space
                        + ".png\",\"title\":\"GMOSSP ad " + space + "\",\"description\":\"An ad for space " + space
                        + "\",\"impressionUrl\":\"http://sp.gmossp-sp.jp/ads/imp?space_id=" + space + "\"}]";
            }
            case "adntokyo.gunosy.com": {
                if (!path.equals("/adn/1.2/android_show")) {
                    return "OK";
                }
                final String frame = query.get("frame_id");
                if (noFill.contains(frame)) {
                    return "{\"response\":[]}";
                }
                return "{\"response\":[{\"bid_id\":\"bid-" + frame + "\",\"small_image\":\"http://gunosy.example/" + frame
                        + ".png\",\"title\":\"Gunosy ad " + frame + "\",\"content\":\"An ad for frame " + frame
                        + "\",\"url\":\"http://gunosy.example/click?c={CLICK_ID}\"}]}";
            }
            default:
                return null;
        }
    }
}
