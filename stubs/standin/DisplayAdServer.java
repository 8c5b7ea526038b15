package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.ad.display's ad server (see StandInServer), over https as the SDK asks it in
 * production, and over plain http for its other environments. It serves the settings it holds,
 * the ads of its inventory in turn (a full-screen page or a dialog ad; "<!-- NO_AD -->" and
 * "success=false" when it has none) and the packages to track conversions for, and records the
 * clicks and conversions it receives.
 */
public class DisplayAdServer extends StandInServer {

    /** The SDK's settings, served comma-separated at /iav1/settings. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /**
     * The inventory. An ad's keys: title, body, okBtn, cancelBtn (the dialog), lul (the landing
     * page), dfpUuid, and the click keys dcul, cid, ck, ccrid, pid and ax.
     */
    public final List<Map<String, String>> ads = new ArrayList<>();
    /** The packages whose installation counts as a conversion, served at /iav1/cvurlscheme. */
    public final List<String> cvPackages = new ArrayList<>();
    private int next = 0;

    public DisplayAdServer() throws IOException {
        super("ads.example");
    }

    @Override
    protected String answer(Request request) {
        switch (request.uri.getPath()) {
            case "/iav1/settings":
                return join(settings, ",");
            case "/iav1/fullscreen": {
                final Map<String, String> ad = nextAd();
                return ad == null ? "<!-- NO_AD -->" : page(ad);
            }
            case "/iav1/dialogue": {
                final Map<String, String> ad = nextAd();
                return ad == null ? "success=false" : "success=true\t" + join(ad, "\t");
            }
            case "/iav1/cvurlscheme":
                return "success," + String.join(",", cvPackages);
            case "/iav1/click":
            case "/iav1/cv":
                return "success";
            default:
                return null;
        }
    }

    private synchronized Map<String, String> nextAd() {
        return ads.isEmpty() ? null : ads.get(next++ % ads.size());
    }

    /** The safety://click payload of an ad: its keys tab-separated, the landing page encoded once more. */
    public static String clickPayload(Map<String, String> ad) {
        final Map<String, String> keys = new LinkedHashMap<>(ad);
        keys.put("lul", encode(ad.get("lul")));
        return encode(join(keys, "\t"));
    }

    private static String page(Map<String, String> ad) {
        return "<html><head><script>\n"
                + "function getDfpUuid() { return '" + ad.get("dfpUuid") + "'; }\n"
                + "function start() {}\n"
                + "function click() {}\n"
                + "function close() {}\n"
                + "</script></head><body>\n"
                + "<a href=\"safety://click(" + clickPayload(ad) + ")\">" + ad.get("title") + "</a>\n"
                + "<a href=\"safety://close\">close</a>\n"
                + "</body></html>\n";
    }
}
