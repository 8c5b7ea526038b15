/*
 * Runs both banner layouts against BannerAdServer in one activity: a BannerView fed two HTML house
 * ads, and a ProgressAdView fed one network ad through an HTML template. Each step calls nextAd or
 * a lifecycle method. waitFor then drives the main looper and the real clock until the
 * controllers' state or the requests the server recorded show the step is done, and the requests
 * that step caused are printed. BannerTest reuses waitFor, ready and visible, which is why they
 * are static and package-visible.
 */
package jp.tjkapp.adfurikunsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BannerAdServer;

/**
 * README's jp.tjkapp.adfurikunsdk example: an Activity shows a BannerView and a ProgressAdView
 * against the stand-in servers and prints what happens. The host's part: Robolectric's WebView
 * renders nothing, so the configs skip the blank-ad check (mode 2 or no_empty_check 1), and the
 * example follows an ad's link as the page would on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    /** Two house ads in HTML. */
    static final String HOUSE_CONFIG = "{\"cycle_time\":30,\"banner_kind\":0,\"bg_color\":\"202020\",\"ta_off\":0,\"settings\":["
            + "{\"ad_type\":1,\"adnetwork_key\":\"house\",\"title\":\"A\",\"app_id\":\"app-1\",\"mode\":2,"
            + "\"ad_data\":\"<a href='http://house.example/a'>House ad A</a>\"},"
            + "{\"ad_type\":1,\"adnetwork_key\":\"house\",\"title\":\"B\",\"app_id\":\"app-1\",\"mode\":2,"
            + "\"ad_data\":\"<a href='http://house.example/b'>House ad B</a>\"}]}";

    /** One ad network's ad, shown through the config's HTML template. */
    static String networkConfig(String network, String account) {
        // NO_WRAP keeps the Base64 template free of line breaks, so it fits as a JSON string
        // value.
        String template = Base64.encodeToString("<a href='[ADF_CLICK_URL]'><img src='[ADF_IMG_URL]'>[ADF_TITLE]</a>".getBytes(), Base64.NO_WRAP);
        // The account JSON is carried as the string value of ad_data, so its quotes are escaped.
        // For example, {"space_id":"777"} goes in with a backslash before each quote.
        return "{\"cycle_time\":60,\"banner_kind\":13,\"html_format\":\"" + template + "\",\"settings\":["
                + "{\"ad_type\":2,\"adnetwork_key\":\"" + network + "\",\"app_id\":\"app-2\",\"no_empty_check\":1,"
                + "\"ad_data\":\"" + account.replace("\"", "\\\"") + "\"}]}";
    }

    /** Runs the main looper, with Robolectric's clock going along, until done (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms, about 10 s on both Robolectric's clock and the real one.
        // Delayed tasks on the main looper need the simulated time, and work done on other threads
        // needs real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // A last idle runs whatever the final round posted. waitFor never fails on a timeout, so
        // callers must check the state afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A layout counts as ready only when it has at least one controller and every controller can
     * show. An empty list gives false.
     */
    static boolean ready(LayoutBase layout) {
        for (BannerAdController c : layout.controllers) {
            if (!c.canShow()) {
                return false;
            }
        }
        return !layout.controllers.isEmpty();
    }

    /**
     * Returns the first controller that is showing an ad, or null. The tests expect at most one to
     * be visible at a time.
     */
    static BannerAdController visible(LayoutBase layout) {
        for (BannerAdController c : layout.controllers) {
            if (c.isAdVisible()) {
                return c;
            }
        }
        return null;
    }

    private static void printShown(String name, LayoutBase layout) {
        BannerAdController shown = visible(layout);
        System.out.println(name + " shows: " + (shown == null ? "nothing" : shown.adView.getAdResult().content.htmlResult));
    }

    private static void printBeacons(BannerAdServer server, int from) {
        // Prints the requests from index from onward, so each step shows only the requests it
        // caused.
        for (BannerAdServer.Request r : server.requests.subList(from, server.requests.size())) {
            System.out.println("  server got " + r.method + " " + r.uri);
        }
    }

    @Test
    public void banners() throws Exception {
        try (BannerAdServer server = new BannerAdServer()) {
            server.configs.put("house-key", HOUSE_CONFIG);
            server.configs.put("network-key", networkConfig("gmossp", "{\"space_id\":\"777\"}"));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout screen = new LinearLayout(activity);
            activity.setContentView(screen);

            BannerView banner = new BannerView(activity, false);
            screen.addView(banner);
            banner.setAdfurikunAppKey("house-key");
            // Setting the app key starts the config load. No ad can show until every controller is
            // ready.
            waitFor(() -> ready(banner));
            // After the fetch above, InfoLoader.cached returns the config stored for the key.
            AdConfig config = InfoLoader.cached("house-key");
            System.out.println("config of house-key: cycle " + config.cycleTime + " s, " + config.settingsList.size() + " settings");
            // seen marks where this step's requests begin, for both waitFor and printBeacons.
            int seen = server.requests.size();

            banner.nextAd();
            // Waiting for a new request as well as a visible ad lets the impression reach the
            // server before anything is printed.
            waitFor(() -> visible(banner) != null && server.requests.size() > seen);
            printShown("BannerView", banner);
            printBeacons(server, seen);

            int rotated = server.requests.size();
            banner.nextAd();
            waitFor(() -> server.requests.size() > rotated);
            printShown("BannerView after nextAd", banner);
            printBeacons(server, rotated);

            int clicked = server.requests.size();
            AdWebView page = visible(banner).adView;
            // Calling the WebView client's URL hook does what a tap on the link does. It should
            // start an activity for that URL and send a click request.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://house.example/a");
            waitFor(() -> server.requests.size() > clicked);
            System.out.println("a tap on the ad opens " + shadowOf(activity).getNextStartedActivity().getData());
            printBeacons(server, clicked);

            ProgressAdView progress = new ProgressAdView(activity);
            screen.addView(progress);
            int network = server.requests.size();
            progress.setAdfurikunAppKey("network-key");
            waitFor(() -> ready(progress));
            progress.nextAd();
            // Waits until more than three requests follow the point where the network key was set,
            // as well as for a visible ad.
            waitFor(() -> visible(progress) != null && server.requests.size() > network + 3);
            printShown("ProgressAdView", progress);
            printBeacons(server, network);

            banner.hideCurrentAd();
            System.out.println("after hideCurrentAd: " + (visible(banner) == null ? "nothing shown" : "an ad shown"));
            System.out.println("hasAdAvailable: house-key " + banner.hasAdAvailable() + ", unknown key "
                    + AppInfo.check(activity, "unknown-key"));
            // While the banner is paused, nextAd must show nothing, even after a simulated second.
            // After onResume the banner has to become ready again before nextAd shows an ad.
            banner.onPause();
            banner.nextAd();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("paused, nextAd shows: " + (visible(banner) == null ? "nothing" : "an ad"));
            banner.onResume();
            waitFor(() -> ready(banner));
            banner.nextAd();
            waitFor(() -> visible(banner) != null);
            printShown("resumed, nextAd", banner);
            // onDestroy removes the banner's children, so the count printed is expected to be 0.
            banner.onDestroy();
            progress.onDestroy();
            System.out.println("destroyed: " + banner.getChildCount() + " views left");
        }
    }
}
