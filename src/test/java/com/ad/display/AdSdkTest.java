/*
 * Checks AdSdk against a DisplayAdServer under Robolectric: the full-screen and dialog ads, the
 * path with no ad, which page loads count as finished, movie events, conversion reports, the rules
 * of the show decision and the parsing of settings. freshInstall gives each test a new server and
 * activity and resets the SDK's static state. close waits for background tasks before tearing them
 * down. Helpers play the page's part (showFullScreenAd, tap) and run one show decision alone
 * (allowed), reading the result from whether ReadyCallback fired.
 */
package com.ad.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.DisplayAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    /**
     * The ad used by most tests. Its link holds a query with &, so the tests can check that it
     * comes back whole in the click beacon and in the opened intent. Its dfpUuid matches the alert
     * answer in showFullScreenAd.
     */
    private static final Map<String, String> AD = DisplayAdServer.map("title", "Sale", "body", "Half price", "okBtn", "Open",
            "cancelBtn", "Later", "lul", "http://shop.example/sale?a=1&b=2", "dcul", "http://track.example/c", "dfpUuid", "dfp-7",
            "cid", "c1", "ck", "k1", "ccrid", "r1", "pid", "p1", "ax", "x1");

    private DisplayAdServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Relay events in the order they were heard.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * How often ReadyCallback fired, that is, how often the SDK handed control back.
     */
    private int ready;
    private Locale locale;

    /** The SDK keeps its state in static fields: each test starts from a fresh install. */
    @Before
    public void freshInstall() throws Exception {
        AdConfig.settingsLoaded = false;
        AdConfig.enabled = false;
        AdConfig.environment = "REAL";
        AdConfig.rotation = "AUTO";
        AdConfig.adSlotKey = null;
        AdConfig.advertisingId = null;
        AdConfig.deviceUuid = null;
        AdConfig.impsId = null;
        AdConfig.isFlag = false;
        AdConfig.alertEnabled = false;
        AdConfig.movieEnabled = true;
        AdConfig.pauseAppVersion = null;
        AdConfig.maxCount = 0;
        AdConfig.freq = 0;
        AdConfig.minExecCount = 0;
        AdConfig.fromTime2 = 0;
        AdConfig.toTime2 = 0;
        // New maps, so conversions recorded in one test are not seen by the next.
        AdConfig.convertedPackages = new HashMap<>();
        AdConfig.pendingPackages = new HashMap<>();
        InterstitialController.adLoaded = false;
        // conversion checks that earlier tests' clicks started stop at their next run
        CvTracker.checkEndTime = 0;
        // Saved so close can restore it.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);

        // A new server per test serves no ads until a test adds one.
        server = new DisplayAdServer();
        server.settings.putAll(DisplayAdServer.map("success", "true", "enabled", "true", "isF", "true", "alertF", "true"));
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        EventRelay relay = new EventRelay();
        relay.setListener(new AdEventListener() {
            public void onShow() { events.add("show"); }
            public void onHide() { events.add("hide"); }
            public void onClose() { events.add("close"); }
        });
        AdSdk.setListener(relay);
    }

    /**
     * Waits for the SDK's background tasks, such as the settings reload after each decision, and
     * for what they hand to the main thread, which may start more of them.
     */
    private static void waitForTasks() throws InterruptedException {
        // AsyncTask's shared pool is a ThreadPoolExecutor, which exposes its active count and
        // queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three conditions are checked together each round, since main-thread work can queue
        // new tasks and a finished task can post to the main thread.
        AdSdkExample.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(android.os.Looper.getMainLooper()).isIdle());
    }

    @After
    public void close() throws InterruptedException {
        // Background work has to end before the activity is destroyed and the server closed, or it
        // would run against them.
        waitForTasks();
        controller.destroy();
        server.close();
        Locale.setDefault(locale);
    }

    /**
     * Runs in this test instance, so each test's ready count starts at zero.
     */
    private final ReadyCallback onReady = a -> ready++;

    /** Shows an interstitial and plays its page's part up to the ad on screen. */
    private WebView showFullScreenAd() throws InterruptedException {
        AdSdk.showInterstitial(activity, onReady, false, true);
        AdSdkExample.waitFor(() -> AdOverlayFragment.getInstance(activity, false) != null
                && shadowOf(AdOverlayFragment.getInstance(activity, false).webView).getLastLoadedUrl() != null);
        WebView page = AdOverlayFragment.getInstance(activity, false).webView;
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The alert answer becomes AdConfig.impsId, as the first test checks.
        shadowOf(page).getWebChromeClient().onJsAlert(page, url, "dfp-7", new JsResult(r -> { }));
        AdSdkExample.waitFor(() -> AdSdk.isAdAvailable(activity));
        return page;
    }

    private void tap(WebView page, String url) {
        // The page's navigation to url, which the SDK's WebView client intercepts. Its return
        // value is not used.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private AlertDialog showDialogAd() throws InterruptedException {
        AdSdk.showInterstitialWithOptions(activity, onReady, false, true, false, false, true);
        // Also ends when control is handed back, which is what happens when the server has no ad.
        // The result may then be null.
        AdSdkExample.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ready > 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anInterstitialShowsTheServersAdAndAClickOpensItsLink() throws Exception {
        server.ads.add(AD);
        WebView page = showFullScreenAd();
        assertTrue(AdSdk.isAdAvailable(activity));
        assertEquals("dfp-7", AdConfig.impsId);
        // The fullscreen request names the slot in sak, goes over https and carries screenId 1.
        assertEquals("slowmotion_interstitial", server.requests("/iav1/fullscreen").get(0).query().get("sak"));
        assertEquals("https", server.requests("/iav1/fullscreen").get(0).uri.getScheme());
        assertEquals("1", server.requests("/iav1/fullscreen").get(0).query().get("screenId"));
        // The device uuid sent with the request is stored: clearing the field and reloading gives
        // the same value.
        String uuid = AdConfig.deviceUuid;
        assertEquals(uuid, server.requests("/iav1/fullscreen").get(0).query().get("uuid"));
        AdConfig.deviceUuid = null;
        AdSettingsLoader.loadDeviceUuid(activity);
        assertEquals(uuid, AdConfig.deviceUuid);

        // Taken before the tap because the focus loss is played by hand, as in AdSdkExample.
        View.OnFocusChangeListener focus = page.getOnFocusChangeListener();
        tap(page, "safety://click(" + DisplayAdServer.clickPayload(AD) + ")");
        focus.onFocusChange(page, false);
        AdSdkExample.waitFor(() -> !server.requests("/iav1/click").isEmpty());

        Map<String, String> click = server.requests("/iav1/click").get(0).query();
        // Each field of the ad comes back unchanged in the click beacon's query.
        assertEquals("http://track.example/c", click.get("dcul"));
        assertEquals("c1", click.get("cid"));
        assertEquals("k1", click.get("ck"));
        assertEquals("r1", click.get("ccrid"));
        assertEquals("p1", click.get("pid"));
        assertEquals("x1", click.get("ax"));
        assertEquals("http://shop.example/sale?a=1&b=2", click.get("lul"));
        assertEquals("dfp-7", click.get("dfpUuid"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://shop.example/sale?a=1&b=2"), link.getData());
        // After the click the ad is gone and control has been handed back.
        assertFalse(AdSdk.isAdAvailable(activity));
        assertTrue(ready > 0);
    }

    @Test
    public void theDialogAdsOkSendsTheClickAndOpensTheLinkAndCancelHandsBack() throws Exception {
        server.ads.add(AD);
        AlertDialog dialog = showDialogAd();
        assertEquals("Sale", shadowOf(dialog).getTitle());
        assertTrue(AdSdk.isAdAvailable(activity));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AdSdkExample.waitFor(() -> !server.requests("/iav1/click").isEmpty());
        assertEquals("c1", server.requests("/iav1/click").get(0).query().get("cid"));
        assertEquals(Uri.parse("http://shop.example/sale?a=1&b=2"), shadowOf(activity).getNextStartedActivity().getData());
        // OK opens the link without handing control back.
        assertEquals(0, ready);

        // A second dialog ad. Its Later button hands control back and leaves no ad on screen.
        dialog = showDialogAd();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AdSdkExample.waitFor(() -> ready > 0);
        assertFalse(AdSdk.isAdAvailable(activity));
    }

    @Test
    public void withoutAnAdTheRelayHearsHideAndTheCallerGetsControlBack() throws Exception {
        AdSdk.showInterstitial(activity, onReady, false, true);
        AdSdkExample.waitFor(() -> ready > 0);
        assertEquals(List.of("hide"), events);
        assertTrue(ready > 0);

        ready = 0;
        showDialogAd();
        assertTrue(ready > 0);
        // The dialog path asks /iav1/dialogue exactly once.
        assertEquals(1, server.requests("/iav1/dialogue").size());

        ready = 0;
        // With the last flag false, the call also hands control back when there is no ad.
        AdSdk.showInterstitialWithOptions(activity, onReady, false, true, false, false, false);
        AdSdkExample.waitFor(() -> ready > 0);
        assertTrue(ready > 0);
    }

    @Test
    public void aScriptLoadOrAPageWithoutAnAddressIsNotThePagesEnd() {
        List<Object> results = new ArrayList<>();
        // Cleared first so a callback left by another test is not also called.
        InterstitialWebViewClient.clearCallback();
        InterstitialWebViewClient.registerCallback((a, result) -> results.add(result));
        WebView page = new WebView(activity);
        InterstitialWebViewClient client = new InterstitialWebViewClient();
        client.onPageFinished(page, "javascript:alert(getDfpUuid());");
        client.onPageFinished(page, null);
        assertTrue(results.isEmpty());
        client.onPageFinished(page, "file:///data/adTmpCache.html");
        assertEquals(List.of(true), results);
    }

    @Test
    public void movieEventsReachTheRelayAndAVideoClickKeepsItsLink() throws Exception {
        server.ads.add(AD);
        WebView page = showFullScreenAd();
        // goodAdMovieStart reaches the relay as show.
        tap(page, "safety://goodAdMovieStart");
        assertEquals(List.of("show"), events);

        // the landing page first: the payload starts right after "safety://clickVideo("
        tap(page, "safety://clickVideo(" + DisplayAdServer.clickPayload(DisplayAdServer.map("lul", "http://movie.example/", "cid", "v1")) + ")");
        // close is heard right after the tap, before any wait, while the beacon and the link
        // follow asynchronously.
        assertEquals(List.of("show", "close"), events);
        AdSdkExample.waitFor(() -> !server.requests("/iav1/click").isEmpty());
        assertEquals("v1", server.requests("/iav1/click").get(0).query().get("cid"));
        assertEquals(Uri.parse("http://movie.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    private void installGame() {
        // Registers a package with Robolectric's package manager so the conversion check finds it
        // installed.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(game);
    }

    @Test
    public void anInstalledPackageOnTheServersListIsSentAsAConversion() throws Exception {
        installGame();
        // Two listed packages, one of them installed: only com.example.game is reported.
        server.cvPackages.addAll(List.of("com.example.game", "com.example.other"));

        AdSdk.showInterstitial(activity, onReady, false, true);
        AdSdkExample.waitFor(() -> !server.requests("/iav1/cv").isEmpty() && AdConfig.convertedPackages.containsKey("com.example.game"));
        // Lets the settings reload that follows the decision finish, so the request count below is
        // final.
        waitForTasks();
        assertEquals(1, server.requests("/iav1/cv").size());
        assertEquals("com.example.game", server.requests("/iav1/cv").get(0).query().get("cvs"));
        // A reported package leaves the pending map, enters the converted map and is stored under
        // cvListKey.
        assertFalse(AdConfig.pendingPackages.containsKey("com.example.game"));
        assertEquals(List.of("com.example.game"), AdCacheUtil.loadStringList(activity, "cvListKey"));
    }

    @Test
    public void conversionChecksRunAgainAfterAnEarlierRoundHasEnded() throws Exception {
        installGame();
        // A package pending from an earlier click, with the check round already ended.
        AdConfig.pendingPackages.put("com.example.game", new Object());
        CvTracker.checkEndTime = 0;
        // checkCv with this state sends nothing. startCvTimer then starts a new round that reports
        // the package.
        CvTracker.checkCv(activity, true);
        assertTrue(server.requests("/iav1/cv").isEmpty());

        CvTracker.startCvTimer(activity);
        AdSdkExample.waitFor(() -> !server.requests("/iav1/cv").isEmpty());
        assertEquals("com.example.game", server.requests("/iav1/cv").get(0).query().get("cvs"));
    }

    /**
     * Runs the show decision on loaded settings with a dialog ad already on screen: true when it
     * lets an ad through, which then waits for the ad on screen instead of handing back control.
     */
    private boolean allowed(boolean skipCounting) throws InterruptedException {
        ready = 0;
        // closeListener is how a refused decision hands back, so ready counts refusals.
        InterstitialController.closeListener = onReady;
        AdDialogManager.getInstance().dialog = new AlertDialog.Builder(activity).create();
        AdDialogManager.getInstance().dialog.show();
        InterstitialController.ShowDecider decider = new InterstitialController.ShowDecider();
        decider.skipCounting = skipCounting;
        decider.onResult(activity, true);
        // Runs what the decision posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AdDialogManager.getInstance().dialog.dismiss();
        // The decision starts a settings reload, which has to finish before the next call.
        waitForTasks();
        return ready == 0;
    }

    private void settingsThatAllowEverything() {
        // Marked as loaded by hand. fromHHMM1 0 to toHHMM1 2359 spans the whole day, and every
        // weekday flag is on.
        AdConfig.settingsLoaded = true;
        AdConfig.applySettings(new HashMap<>(DisplayAdServer.map("enabled", "true", "fromHHMM1", "0", "toHHMM1", "2359",
                "mondayF", "true", "tuesdayF", "true", "wednesdayF", "true", "thursdayF", "true", "fridayF", "true",
                "saturdayF", "true", "sundayF", "true")));
        // Launch and show counts are cleared so no cap applies.
        AdConfig.counter = 0;
        AdConfig.showCount = 0;
    }

    @Test
    public void theDecisionNeedsJapanEnabledSettingsAndAnUnpausedVersion() throws Exception {
        settingsThatAllowEverything();
        assertTrue(allowed(false));
        // Locale.US is refused, while Locale.JAPANESE, which has no country, is let through.
        Locale.setDefault(Locale.US);
        assertFalse(allowed(false));
        Locale.setDefault(Locale.JAPANESE);
        assertTrue(allowed(false));

        AdConfig.enabled = false;
        // skipCounting does not get past the enabled flag or the paused app version.
        assertFalse(allowed(true));
        AdConfig.enabled = true;
        AdConfig.pauseAppVersion = "1.0.0";
        assertFalse(allowed(true));
        AdConfig.pauseAppVersion = "0.9.0";
        assertTrue(allowed(false));
    }

    @Test
    public void theDecisionKeepsToLaunchCountAndDailyCapUnlessCountingIsSkipped() throws Exception {
        settingsThatAllowEverything();
        // With minExecCount 3, counter 2 is refused unless counting is skipped, and counter 0 is
        // let through.
        AdConfig.minExecCount = 3;
        AdConfig.counter = 2;
        assertFalse(allowed(false));
        assertTrue(allowed(true));
        AdConfig.counter = 0;
        assertTrue(allowed(false));

        // maxCount 3 works as a cap: showCount 3 is refused and 2 is allowed, and skipCounting
        // gets past it.
        AdConfig.maxCount = 3;
        AdConfig.showCount = 3;
        assertFalse(allowed(false));
        assertTrue(allowed(true));
        AdConfig.showCount = 2;
        assertTrue(allowed(false));
    }

    @Test
    public void theDecisionKeepsToTheTimeWindowsAndWeekdays() throws Exception {
        settingsThatAllowEverything();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Window 1 is set to the half of the day that excludes now, for example 12:00 to 23:59 in
        // the morning, so the decision refuses.
        boolean morning = now.get(java.util.Calendar.HOUR_OF_DAY) < 12;
        AdConfig.fromTime1 = morning ? 1200 : 0;
        AdConfig.toTime1 = morning ? 2359 : 1159;
        assertFalse(allowed(false));
        assertTrue(allowed(true));
        // A window 2 that covers the whole day lets the ad through again.
        AdConfig.fromTime2 = 0;
        AdConfig.toTime2 = 2359;
        assertTrue(allowed(false));
        // With both windows ending at 0, the decision also lets the ad through.
        AdConfig.toTime2 = 0;
        AdConfig.toTime1 = 0;
        assertTrue(allowed(false));

        String[] days = {"sundayF", "mondayF", "tuesdayF", "wednesdayF", "thursdayF", "fridayF", "saturdayF"};
        // DAY_OF_WEEK runs from 1 for Sunday, so the value minus 1 picks today's flag. Only that
        // key is applied, and it is set to false.
        AdConfig.applySettings(new HashMap<>(DisplayAdServer.map(days[now.get(java.util.Calendar.DAY_OF_WEEK) - 1], "false")));
        assertFalse(allowed(false));
        assertTrue(allowed(true));
    }

    @Test
    public void settingsAreReadFromKeyValuePairs() {
        // The string is split on commas, then each pair on its first '='. a=b=c keeps b=c as the
        // value, empty= gives an empty string, and junk, which has no '=', is dropped.
        Map<String, String> pairs = AdCacheUtil.parseKeyValuePairs("env=TEST,rotation=LANDSCAPE,a=b=c,empty=,junk,timeoutInterval=-1,maxCount=5", ",");
        assertEquals("b=c", pairs.get("a"));
        assertEquals("", pairs.get("empty"));
        assertFalse(pairs.containsKey("junk"));
        // Preset so that the rejected -1 shows as an unchanged 5000.
        AdConfig.timeoutInterval = 5000;
        assertTrue(AdConfig.applySettings(new HashMap<>(pairs)));
        assertEquals("TEST", AdConfig.environment);
        // env TEST selects the test server address.
        assertEquals("http://ads.example/test", AdSettingsLoader.getServerUrl());
        assertEquals("LANDSCAPE", AdConfig.rotation);
        assertEquals(5000, AdConfig.timeoutInterval);
        assertEquals(5, AdConfig.maxCount);

        // a number that does not parse stops the keys after it
        AdConfig.applySettings(new HashMap<>(DisplayAdServer.map("maxCount", "many", "env", "REAL", "rotation", "AUTO")));
        assertEquals(5, AdConfig.maxCount);
        // env was still applied, but rotation kept LANDSCAPE and maxCount kept 5.
        assertEquals("https://ads.example", AdSettingsLoader.getServerUrl());
        assertEquals("LANDSCAPE", AdConfig.rotation);
    }
}
