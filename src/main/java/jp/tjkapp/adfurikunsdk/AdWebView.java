package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Shows one ad's HTML, reports its loading, clicks and closing, and gives the values of its
 * beacons.
 */
public class AdWebView extends WebView {

    /** What an ad controller hears of its view. */
    interface AdWebViewListener {
        void onLoadSuccess(AdWebView view);

        void onLoadFailed(AdWebView view);

        void onClick(AdWebView view);

        void onClose(AdWebView view);
    }

    /** The loading progress of the ad's page. */
    interface ProgressListener {
        void onLoadingStarted();

        void onContentVisible();

        void onProgressChanged(int progress);

        void onLoadingStopped();
    }

    private final AdWebViewListener listener;
    private ProgressListener progressListener;
    private AdResponse adResult;
    private String appKey;

    AdWebView(Context context, AdWebViewListener listener) {
        super(context);
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (progressListener != null) {
                    progressListener.onContentVisible();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (adResult != null) {
                    AdWebView.this.listener.onLoadSuccess(AdWebView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    if (progressListener != null) {
                        progressListener.onLoadingStopped();
                    }
                    AdWebView.this.listener.onLoadFailed(AdWebView.this);
                }
            }

            /** A link the user follows is the ad's click: it opens outside the ad. */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdWebView.this.listener.onClick(AdWebView.this);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                AdWebView.this.listener.onClose(AdWebView.this);
            }
        });
    }

    void setOnProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    void setAdfurikunAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** The ad on this view, or null. */
    AdResponse getAdResult() {
        return adResult;
    }

    /** Loads the ad's HTML. */
    void loadContent(AdResponse response) {
        adResult = response;
        if (progressListener != null) {
            progressListener.onLoadingStarted();
        }
        loadDataWithBaseURL(null, response.content == null ? "" : response.content.htmlResult, "text/html", "UTF-8", null);
    }

    /**
     * Drops the ad. The controller's worker thread calls this too, so the page is emptied on the
     * view's own thread.
     */
    void clear() {
        adResult = null;
        post(new Runnable() {
            @Override
            public void run() {
                stopLoading();
                if (progressListener != null) {
                    progressListener.onLoadingStopped();
                }
                loadUrl("about:blank");
            }
        });
    }

    AdCondition getAdInfoDetail() {
        return adResult == null ? null : adResult.settings;
    }

    String getImpPrice() {
        return content(adResult == null || adResult.content == null ? null : adResult.content.extraParams, "price");
    }

    /** The ad network's impression URL; null for an ad without one. */
    String getImpUrl() {
        return content(adResult == null || adResult.content == null ? null : adResult.content.trackingParams, "imp_url");
    }

    String getClickUrl() {
        return content(adResult == null || adResult.content == null ? null : adResult.content.trackingParams, "click_url");
    }

    /** What the SDK's impression beacon records of the ad. */
    String getRecImpParam() {
        return recParam("imp");
    }

    String getRecClickParam() {
        return recParam("click");
    }

    /**
     * In test mode, labels the view with the ad's network and setting, for the debug text of the
     * layout. Returns whether it did.
     */
    boolean setupDebugTextView() {
        final AdCondition setting = getAdInfoDetail();
        if (setting == null || !AdfurikunLogger.getInstance(getContext()).isTestMode()) {
            return false;
        }
        setContentDescription(setting.adNetworkKey + " " + setting.title);
        return true;
    }

    private String recParam(String event) {
        final AdCondition setting = getAdInfoDetail();
        return "ev=" + event + "&app_key=" + HttpClient.encode(appKey)
                + (setting == null ? "" : "&adnetwork_key=" + HttpClient.encode(setting.adNetworkKey) + "&ad_type=" + setting.adType);
    }

    private static String content(HashMap<String, String> values, String key) {
        return values == null ? null : values.get(key);
    }
}
