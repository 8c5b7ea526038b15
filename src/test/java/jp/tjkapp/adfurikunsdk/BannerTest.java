/*
 * Tests the banner classes against a fresh BannerAdServer and activity for each test. Layouts are
 * added to a LinearLayout, given an app key whose config the server returns, and driven with
 * BannerExample's waitFor until they are ready. Beacons are picked out of the server's recorded
 * requests by host and by the ev query value. The lower-level tests call AdConfig.parse,
 * AdModel.getAd, InfoLoader, AdvertisingIdHelper and the logger directly. They change the locale,
 * ad tracking, connectivity, shared preferences and manifest meta-data, and put the locale and ad
 * tracking back in finally blocks.
 */
package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.BannerAdServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private BannerAdServer server;
    private Activity activity;
    private LinearLayout screen;

    @Before
    public void start() throws Exception {
        // A new server for each test keeps configs, noFill entries and recorded requests from
        // carrying over between tests. stop closes it.
        server = new BannerAdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        activity.setContentView(screen);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The config must be in the server before the app key is set, because setting the key starts
     * the fetch. The method returns once every controller can show, or after waitFor's 10 s limit,
     * so callers still check the state themselves.
     */
    private <T extends LayoutBase> T show(T layout, String appKey, String config) throws InterruptedException {
        server.configs.put(appKey, config);
        screen.addView(layout);
        layout.setAdfurikunAppKey(appKey);
        BannerExample.waitFor(() -> BannerExample.ready(layout));
        return layout;
    }

    private List<StandInServer.Request> beacons(String event) {
        List<StandInServer.Request> found = new ArrayList<>();
        // The list is locked while it is walked, since the server may add requests while the test
        // is reading.
        synchronized (server.requests) {
            for (StandInServer.Request r : server.requests) {
                // A beacon is any request to the beacon host whose ev parameter names the event,
                // such as imp or click.
                if ("beacon.adfurikun.example".equals(r.uri.getHost()) && event.equals(r.query().get("ev"))) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private AdResponse getAd(String config, int settingIndex) {
        // Parses with false as the last argument, which drops test_only settings, then fetches one
        // ad on this thread, so result codes can be checked without a layout.
        AdConfig parsed = AdConfig.parse(activity, "key", config, false);
        return new AdModel(activity).getAd("key", parsed, parsed.settingsList.get(settingIndex));
    }

    @Test
    public void aBannerShowsItsAdsInTurnAndSendsImpressionAndClickBeacons() throws Exception {
        BannerView banner = show(new BannerView(activity, false), "turns", BannerExample.HOUSE_CONFIG);
        // Being ready is not the same as showing: nothing is visible until nextAd.
        assertNull(BannerExample.visible(banner));
        banner.nextAd();
        BannerExample.waitFor(() -> beacons("imp").size() == 1);
        BannerAdController first = BannerExample.visible(banner);
        assertNotNull(first);
        assertTrue(first.adView.getAdResult().content.htmlResult.contains("House ad"));
        StandInServer.Request impression = beacons("imp").get(0);
        // The impression path is /rec/, then the app key, then the setting's app_id.
        assertEquals("/rec/turns/app-1", impression.uri.getPath());
        // user_id must be the same id that AppInfo keeps for this device.
        assertEquals(AppInfo.getUserId(activity), impression.query().get("user_id"));

        banner.nextAd();
        BannerExample.waitFor(() -> beacons("imp").size() == 2);
        BannerAdController second = BannerExample.visible(banner);
        // nextAd moves to the other controller and hides the first, so only one ad shows at a
        // time.
        assertNotSame(first, second);
        assertFalse(first.isAdVisible());

        // Following the link through the WebView client counts as a click. It sends a click beacon
        // naming the house network key and starts an activity for the URL.
        shadowOf(second.adView).getWebViewClient().shouldOverrideUrlLoading(second.adView, "http://house.example/b");
        BannerExample.waitFor(() -> beacons("click").size() == 1);
        assertEquals("house", beacons("click").get(0).query().get("adnetwork_key"));
        assertEquals("http://house.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBannerHidesAnswersAvailabilityAndFollowsTheLifecycle() throws Exception {
        BannerView banner = show(new BannerView(activity, true), "life", BannerExample.HOUSE_CONFIG);
        assertTrue(banner.hasAdAvailable());
        banner.nextAd();
        BannerExample.waitFor(() -> BannerExample.visible(banner) != null);
        // hideCurrentAd must leave no controller visible.
        banner.hideCurrentAd();
        assertNull(BannerExample.visible(banner));

        banner.onPause();
        banner.nextAd();
        // A simulated second gives any posted show time to run, and still nothing may be visible
        // while the banner is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(BannerExample.visible(banner));
        banner.onResume();
        BannerExample.waitFor(() -> BannerExample.ready(banner));
        banner.nextAd();
        BannerExample.waitFor(() -> BannerExample.visible(banner) != null);
        assertNotNull(BannerExample.visible(banner));

        banner.onDestroy();
        assertEquals(0, banner.getChildCount());
        // onDestroy must quit the work handler's looper, so its thread ends within 2 s.
        banner.workHandler.getLooper().getThread().join(2000);
        assertFalse(banner.workHandler.getLooper().getThread().isAlive());
        // A new view that was never given an app key has no ad available.
        assertFalse(new BannerView(activity, true).hasAdAvailable());
    }

    @Test
    public void aProgressAdViewShowsANetworkAdWithItsProgress() throws Exception {
        ProgressAdView view = show(new ProgressAdView(activity), "progress", BannerExample.networkConfig("gmossp", "{\"space_id\":\"5\"}"));
        List<ProgressBar> bars = new ArrayList<>();
        // The view adds two ProgressBar children of its own, which are counted here.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ProgressBar) {
                bars.add((ProgressBar) view.getChildAt(i));
            }
        }
        assertEquals(2, bars.size());
        view.nextAd();
        // Waits for the impression that the network's own endpoint receives.
        BannerExample.waitFor(() -> !server.requests("/ads/imp").isEmpty());
        assertTrue(BannerExample.visible(view).adView.getAdResult().content.htmlResult.contains("GMOSSP ad 5"));
        // The space_id from the account JSON is passed on as a query parameter of the impression.
        assertEquals("5", server.requests("/ads/imp").get(0).query().get("space_id"));
    }

    @Test
    public void aConfigThatCantBeHadIsAskedForAgainAndAFetchedOneIsKeptUntilItExpires() throws Exception {
        BannerView banner = new BannerView(activity, true);
        screen.addView(banner);
        banner.setAdfurikunAppKey("late");
        // The server has no config stored for this key, so at least two config requests show the
        // loader asks again after a failure.
        BannerExample.waitFor(() -> server.requests("/v1/config").size() >= 2);
        assertFalse(banner.hasAdAvailable());
        // While the banner is paused, the retries must stop. The 500 ms sleep lets a request
        // already in flight be counted first. The 12 steps of 250 ms then move looper time on by 3
        // s without a new config request.
        banner.onPause();
        Thread.sleep(500);
        int askedBeforePause = server.requests("/v1/config").size();
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
        assertEquals(askedBeforePause, server.requests("/v1/config").size());
        banner.onResume();
        // The config is stored only after onResume, and the resumed retries pick it up.
        server.configs.put("late", BannerExample.HOUSE_CONFIG);
        BannerExample.waitFor(() -> BannerExample.ready(banner));
        assertTrue(banner.hasAdAvailable());

        int asked = server.requests("/v1/config").size();
        // A fresh InfoLoader returns the same AdConfig object on a second call without asking the
        // server again, as long as the config has not expired.
        InfoLoader loader = new InfoLoader(activity);
        AdConfig kept = loader.getAdConfig("late");
        assertSame(kept, loader.getAdConfig("late"));
        assertEquals(asked, server.requests("/v1/config").size());
        // setExpireTime(0) makes the config expired, so the next call fetches again: exactly one
        // more request and a different object.
        kept.setExpireTime(0);
        assertNotSame(kept, loader.getAdConfig("late"));
        assertEquals(asked + 1, server.requests("/v1/config").size());
        banner.onDestroy();
    }

    @Test
    public void aConfigAndItsSettingsAreParsed() {
        // html_format arrives in Base64, and parse decodes it, as the assert on htmlFormat shows.
        String html = android.util.Base64.encodeToString("<p>[ADF_TITLE]</p>".getBytes(), android.util.Base64.NO_WRAP);
        AdConfig config = AdConfig.parse(activity, "key", "{\"cycle_time\":45,\"html_format\":\"" + html + "\",\"banner_kind\":11,"
                + "\"bg_color\":\"00ff00\",\"ta_off\":1,\"settings\":[{\"ad_type\":2,\"adnetwork_key\":\"gunosy\",\"title\":\"G\","
                + "\"app_id\":\"a1\",\"mode\":1,\"no_load\":1,\"no_empty_check\":1,\"ad_option\":\"o\",\"ad_data\":\"{}\",\"language\":{\"ja\":3,\"en\":1}},"
                + "{\"ad_type\":1,\"ad_data\":\"<b>x</b>\",\"test_only\":1}]}", false);
        assertEquals("key", config.getAdId());
        assertEquals("key", new AdConfig(config).getAdId());
        assertEquals(45, config.cycleTime);
        assertEquals("<p>[ADF_TITLE]</p>", config.htmlFormat);
        assertEquals(11, config.bannerKind);
        // Banner kind 11 maps to group index 3.
        assertEquals(3, AdConfig.getGroupIndex(config.bannerKind));
        assertEquals("00ff00", config.bgColor);
        assertTrue(config.taOff);
        // Only one of the two settings remains, because the second has test_only 1 and this parse
        // passed false. The parse below passes true and keeps both settings.
        assertEquals(1, config.settingsList.size());
        AdCondition setting = config.settingsList.get(0);
        assertEquals("gunosy", setting.adNetworkKey);
        assertEquals("a1", setting.appId);
        assertEquals(1, setting.noLoad);
        assertEquals(3, (int) setting.languageWeights.get("ja"));
        // A config fresh from parse already reads as expired.
        assertTrue(config.isExpired());

        assertEquals(2, AdConfig.parse(activity, "key", "{\"settings\":[{\"ad_type\":1},{\"ad_type\":1,\"test_only\":1}]}", true).settingsList.size());
        // Malformed JSON, here an unclosed object, and an empty string each parse to null.
        assertNull(AdConfig.parse(activity, "key", "{\"settings\":\"not a list\"", false));
        assertNull(AdConfig.parse(activity, "key", "", false));
    }

    @Test
    public void aSettingIsPickedByLanguageOrInRotation() {
        // Three settings: one weighted for ja, one for en, and one with no language weights.
        AdConfig config = AdConfig.parse(activity, "key", "{\"settings\":[{\"title\":\"ja\",\"language\":{\"ja\":1}},"
                + "{\"title\":\"en\",\"language\":{\"en\":1}},{\"title\":\"any\"}]}", false);
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // Under a Japanese default locale, the language-based pick returns the ja setting in
            // each of 20 tries.
            for (int i = 0; i < 20; i++) {
                assertEquals("ja", config.pickSetting(true).title);
            }
            Locale.setDefault(Locale.GERMANY);
            for (int i = 0; i < 20; i++) {
                // Under a German locale, the ja setting is not picked in any of 20 tries.
                assertNotEquals("ja", config.pickSetting(true).title);
            }
        } finally {
            // The default locale is shared JVM state, so it is put back even when an assert fails.
            Locale.setDefault(locale);
        }
        // pickSetting(false) goes through the settings in order and wraps around: ja, en, any,
        // then ja again. The language-based picks above did not move this rotation.
        assertEquals("ja", config.pickSetting(false).title);
        assertEquals("en", config.pickSetting(false).title);
        assertEquals("any", config.pickSetting(false).title);
        assertEquals("ja", config.pickSetting(false).title);
    }

    @Test
    public void anAdIsAskedOfItsNetworkAndEachFailureHasItsCode() {
        // banner_kind is changed from 13 to 0 by replacing text. The response HTML must then carry
        // the spot id s1.
        AdResponse ydn = getAd(BannerExample.networkConfig("ydn", "{\"spot_id\":\"s1\"}").replace("\"banner_kind\":13", "\"banner_kind\":0"), 0);
        assertEquals(0, ydn.resultCode);
        assertTrue(ydn.content.htmlResult.contains("spot=s1"));

        AdResponse gunosy = getAd(BannerExample.networkConfig("gunosy", "{\"media_id\":\"m\",\"frame_id\":\"f1\"}").replace("\"banner_kind\":13", "\"banner_kind\":11"), 0);
        assertEquals(0, gunosy.resultCode);
        // The tracking parameters carry the network's impression URL, and the click URL comes from
        // the server's response.
        assertEquals("http://adntokyo.gunosy.com/adn/impression", gunosy.content.trackingParams.get("imp_url"));
        assertTrue(gunosy.content.clickInfo.clickUrl.startsWith("http://gunosy.example/click?c="));

        // Adding s2 to noFill makes the server return no ad for that spot, which gives result code
        // -4.
        server.noFill.add("s2");
        assertEquals(-4, getAd(BannerExample.networkConfig("ydn", "{\"spot_id\":\"s2\"}").replace("\"banner_kind\":13", "\"banner_kind\":0"), 0).resultCode);
        // With banner kind 13 left as it is, the same network's ad yields content error code -2.
        assertEquals(-2, getAd(BannerExample.networkConfig("ydn", "{\"spot_id\":\"s1\"}"), 0).content.errorCode);
        // An unknown ad_type 9 gives -1 and an unknown network key gives -2. ad_type 3 returns its
        // ad_data HTML unchanged.
        assertEquals(-1, getAd("{\"settings\":[{\"ad_type\":9}]}", 0).resultCode);
        assertEquals(-2, getAd(BannerExample.networkConfig("nosuch", "{}"), 0).resultCode);
        assertEquals("<b>hi</b>", getAd("{\"settings\":[{\"ad_type\":3,\"ad_data\":\"<b>hi</b>\"}]}", 0).content.htmlResult);

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the result code is -6. The earlier network info is put back
        // afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(-6, getAd(BannerExample.HOUSE_CONFIG, 0).resultCode);
        shadowOf(network).setActiveNetworkInfo(online);
    }

    @Test
    public void theAdvertisingIdIsKeptAndWithheldWhenTrackingIsLimited() {
        // The advertising id is fetched and stored. 36 characters is the length of a UUID in its
        // usual text form.
        AdvertisingIdHelper.fetchIdfa(activity);
        String idfa = AdvertisingIdHelper.getIdfa(activity);
        assertEquals(36, idfa.length());

        AdvertisingIdClient.setLimitAdTracking(true);
        try {
            AdvertisingIdHelper.fetchIdfa(activity);
            assertEquals(idfa, AdvertisingIdHelper.getIdfa(activity));
            // While idfa_time is stored, a fetch with tracking limited keeps the id already
            // stored. Removing idfa_time forces a new fetch, which stores an empty id.
            activity.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE).edit().remove("idfa_time").commit();
            AdvertisingIdHelper.fetchIdfa(activity);
            assertEquals("", AdvertisingIdHelper.getIdfa(activity));
        } finally {
            // Ad tracking is switched back on even when an assert fails, so later tests see an
            // unlimited id.
            AdvertisingIdClient.setLimitAdTracking(false);
        }
    }

    @Test
    public void theLoggersTestModeComesFromTheStoredSettingOrElseTheManifest() throws Exception {
        // Each row holds the stored test_mode, the manifest flag and the expected test mode. A
        // stored 0 turns test mode on even when the manifest flag is false, and a stored 1 turns
        // it off even when the flag is true. With -1, the manifest flag decides.
        for (Object[] c : new Object[][] {{0, false, true}, {1, true, false}, {-1, true, true}, {-1, false, false}}) {
            // The logger keeps its instance in a static field. Clearing it makes getInstance read
            // the settings again for each case, and clearing it once more after the loop leaves
            // other tests a fresh logger.
            ReflectionHelpers.setStaticField(AdfurikunLogger.class, "instance", null);
            activity.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE).edit().putInt("test_mode", (Integer) c[0]).commit();
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
            info.metaData = new Bundle();
            info.metaData.putBoolean("adfurikun_test", (Boolean) c[1]);
            // Reinstalling the package is how the changed meta-data reaches the logger when it
            // reads the application info.
            shadowOf(activity.getPackageManager()).installPackage(packageWith(info));
            assertEquals("case " + c[0] + "/" + c[1], c[2], AdfurikunLogger.getInstance(activity).isTestMode());
            ShadowLog.clear();
            AdfurikunLogger.getInstance(activity).logVerbose("VerboseTag", "verbose line");
            // A verbose line reaches the log only when test mode is on.
            assertEquals("case " + c[0] + "/" + c[1], c[2], !ShadowLog.getLogsForTag("VerboseTag").isEmpty());
        }
        ReflectionHelpers.setStaticField(AdfurikunLogger.class, "instance", null);
    }

    /**
     * Wraps the changed ApplicationInfo in a PackageInfo under the same package name, so
     * installing it replaces the app's own entry.
     */
    private static android.content.pm.PackageInfo packageWith(ApplicationInfo info) {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = info.packageName;
        p.applicationInfo = info;
        return p;
    }
}
