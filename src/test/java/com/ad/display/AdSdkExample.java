/*
 * Drives one AdSdk run end to end under Robolectric and prints each step instead of asserting. An
 * interstitial is requested, and the test waits until the overlay fragment's WebView has been
 * given a local file. It then feeds that WebView the page-finished and alert callbacks, and plays
 * a tap and a focus loss so the SDK sends its click beacon and opens the link. A second request
 * takes the dialog path, and its cancel button hands control back. waitFor is shared with
 * AdSdkTest, and printLog keeps a static position in the log.
 */
package com.ad.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import standin.DisplayAdServer;

/**
 * README's com.ad.display example: an Activity shows an interstitial through AdSdk against the
 * stand-in ad server, then a dialog ad, and prints what happens. The host's part: the device is in
 * Japan with free storage, and Robolectric's WebView loads no page, so this plays the page's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

    /**
     * Polls until done holds or 400 rounds pass, about ten seconds of real time, and returns
     * either way, so a caller notices a timeout only through what it checks next. Each round moves
     * the main looper's clock on by 20 ms, running posted and delayed work, and sleeps 25 ms so
     * background threads can progress.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        // A last idle runs anything made due by the final check, such as a callback posted by the
        // thread that set done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the SDK's log lines (tag goodAd) since the last call, all but the debug level. */
    private static void printLog() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("goodAd");
        // Only items after the count printed last time are shown, and printed is then raised to
        // the list's size so the next call starts there.
        for (ShadowLog.LogItem item : items.subList(printed, items.size())) {
            if (item.type != Log.DEBUG) {
                System.out.println("  log: " + item.msg);
            }
        }
        printed = items.size();
    }

    private static int printed = 0;

    @Test
    public void interstitialAndDialog() throws Exception {
        // The default locale is saved here and restored in the finally block, so later tests in
        // the same JVM do not run in Japan.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        // Reports the data directory as 100000 blocks, with 50000 free and 50000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        try (DisplayAdServer server = new DisplayAdServer()) {
            server.settings.putAll(Map.of("success", "true", "enabled", "true", "isF", "true", "alertF", "true"));
            // The single ad served. Its dfpUuid is the value the page's alert returns below, and
            // its fields travel in the click payload.
            server.ads.add(DisplayAdServer.map("title", "Spring sale", "body", "Half price shoes¥nThis week only", "okBtn", "Open", "cancelBtn", "Later",
                    "lul", "http://shop.example/sale?from=ad", "dcul", "http://track.example/c?id=9", "dfpUuid", "dfp-123", "cid", "c1", "ck", "k1", "ccrid", "r1", "pid", "p1", "ax", "x1"));
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            EventRelay relay = new EventRelay();
            relay.setListener(new AdEventListener() {
                public void onShow() { System.out.println("event: show"); }
                public void onHide() { System.out.println("event: hide"); }
                public void onClose() { System.out.println("event: close"); }
            });
            AdSdk.setListener(relay);
            // A one-element array lets the lambda count how often the SDK hands control back
            // through ReadyCallback.
            final int[] ready = {0};
            ReadyCallback onReady = a -> System.out.println("ReadyCallback " + (++ready[0]));

            AdSdk.showInterstitial(activity, onReady, false, true);
            // Ready once the overlay fragment exists and its WebView has been told to load a URL.
            // Both calls go through getInstance because the fragment may not exist on earlier
            // rounds.
            waitFor(() -> AdOverlayFragment.getInstance(activity, false) != null
                    && shadowOf(AdOverlayFragment.getInstance(activity, false).webView).getLastLoadedUrl() != null);
            printLog();
            WebView page = AdOverlayFragment.getInstance(activity, false).webView;
            String url = shadowOf(page).getLastLoadedUrl();
            System.out.println("overlay WebView loads " + url);
            System.out.print(new String(Files.readAllBytes(Paths.get(url.substring("file://".length())))));

            // the page's part: it finishes loading and answers alert(getDfpUuid())
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            // The alert's message is the page's answer. The JsResult's receiver does nothing
            // because no dialog is shown here.
            shadowOf(page).getWebChromeClient().onJsAlert(page, url, "dfp-123", new JsResult(r -> { }));
            waitFor(() -> AdSdk.isAdAvailable(activity));
            printLog();
            System.out.println("ad showing: " + AdSdk.isAdAvailable(activity));

            // the user taps the ad. Robolectric's WebView has no size, so it never holds the focus
            // that showAd gives it: this plays the focus loss a device reports when the ad hides.
            View.OnFocusChangeListener focus = page.getOnFocusChangeListener();
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                    "safety://click(" + DisplayAdServer.clickPayload(server.ads.get(0)) + ")");
            focus.onFocusChange(page, false);
            // Waits both for the click beacon to reach the server and for control to come back
            // through ReadyCallback.
            waitFor(() -> !server.requests("/iav1/click").isEmpty() && ready[0] > 0);
            printLog();
            System.out.println("click beacon: " + server.requests("/iav1/click").get(0).query());
            Intent link = shadowOf(activity).getNextStartedActivity();
            System.out.println("link opened: " + link.getAction() + " " + link.getData());
            System.out.println("ad showing: " + AdSdk.isAdAvailable(activity));

            // a dialog ad
            AdSdk.showInterstitialWithOptions(activity, onReady, false, true, false, false, true);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            printLog();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: \"" + shadowOf(dialog).getTitle() + "\" \"" + shadowOf(dialog).getMessage() + "\" ["
                    + dialog.getButton(Dialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(Dialog.BUTTON_NEGATIVE).getText() + "]");
            // The count before the click, so the wait below ends only when Later hands control
            // back once more.
            int before = ready[0];
            dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> ready[0] > before);
            printLog();
            System.out.println("dialog showing: " + AdSdk.isAdAvailable(activity));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
