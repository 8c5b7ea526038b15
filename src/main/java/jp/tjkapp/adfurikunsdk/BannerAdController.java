/*
 * Drives one banner slot through a fetch, page load, empty check and display cycle on an
 * AdWebView. requestAd runs loadTask off the main thread, and loadTask fetches an AdResponse and
 * either marks it SUCCESS at once or posts showTask to load it into the view. The view's load
 * callback moves the state to EMPTY_CHECK, and emptyCheckTask later captures the view and restarts
 * the cycle if it looks blank. show reveals a SUCCESS ad and sends an impression beacon, and hide
 * hides it and starts the next fetch. Worker thread, main-handler tasks and view callbacks share
 * state, loadedAd and skipEmptyCheck.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import jp.tjkapp.adfurikunsdk.AdWebView.AdWebViewListener;

class BannerAdController {
    /**
     * States of one cycle: requestAd starts a fetch only from READY, canShow passes only in
     * SUCCESS, and reset returns to READY from any state.
     */
    public enum LoadState {
        READY,
        REQUESTED,
        LODING,
        FAIL,
        EMPTY_CHECK,
        SUCCESS
    }

    protected Context context;
    protected AdfurikunLogger logger;
    protected String adKey;
    public AdModel adModel;
    public AdConfig adConfig;
    public AdWebView adView;
    public AdResponse loadedAd;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set by pause and destroy and cleared by resume; requestAd, scheduleShow and the posted tasks
     * check it first and stop, and loadTask records FAIL when it sees it.
     */
    public boolean suspended;
    private Handler mainHandler;
    private Handler workHandler;
    private AdWebViewListener listener;
    private LoadState state;
    /**
     * Besides skipping the check, this also marks that the empty check has passed: it is set when
     * the check is skipped or finds content, canShow requires it, and reset clears it.
     */
    private boolean skipEmptyCheck;
    /**
     * Maps view pixels to capture pixels at 0.75 per density unit; at density 3 it is 0.25, so a
     * 1080-pixel-wide view is captured as 270 pixels.
     */
    private float scale;
    private float bannerHeightPx;
    /**
     * Updates the state for each view event before forwarding it to the outer listener together
     * with adView.
     */
    private AdWebViewListener webViewListener = new AdWebViewListener() {
        @Override
        public void onLoadSuccess(AdWebView view) {
            // READY here means reset ran while this page was loading, so the finished page belongs
            // to a discarded ad and a fresh fetch starts instead.
            if (state == LoadState.READY) {
                reset();
                requestAd();
                return;
            }

            state = LoadState.EMPTY_CHECK;
            logAdResult(view.getAdResult(), "読み込みが成功した広告");

            if (listener != null) {
                listener.onLoadSuccess(adView);
            }

            // The check is posted 750 ms later on the main handler, giving the loaded page time to
            // render before the view is drawn into a bitmap.
            if (!skipEmptyCheck) {
                logAdResult(view.getAdResult(), "空き枠チェックが必要");
                // 空き枠チェックが必要
                mainHandler.postDelayed(emptyCheckTask, 750);
            } else {
                logAdResult(view.getAdResult(), "空き枠チェックは不要");
                state = LoadState.SUCCESS;
            }
        }

        @Override
        public void onLoadFailed(AdWebView view) {
            // The state stays FAIL until the next requestAd, which resets and fetches again.
            state = LoadState.FAIL;
            logAdResult(view.getAdResult(), "読み込みが失敗した広告");

            if (listener != null) {
                listener.onLoadFailed(adView);
            }
        }

        @Override
        public void onClick(AdWebView view) {
            // Clicks on a hidden view send no beacon and are not forwarded.
            if (!isAdVisible()) {
                return;
            }

            // Click beacon with type 0 and no price, using the click parameters and URL reported
            // by the loaded page.
            BeaconSender sender = new BeaconSender(
                    context,
                    loadedAd.adKey,
                    loadedAd.settings.appId,
                    0,
                    null,
                    adView.getRecClickParam(),
                    adView.getClickUrl(),
                    null,
                    false);
            sender.start();

            logMessage("クリック通知 実行");

            if (listener != null) {
                listener.onClick(adView);
            }
        }

        @Override
        public void onClose(AdWebView view) {
            if (listener != null) {
                listener.onClose(adView);
            }
        }
    };
    /**
     * When suspended it returns with the state still EMPTY_CHECK, so a later resume reaches
     * requestAd, which reposts this task after 500 ms.
     */
    private Runnable emptyCheckTask = new Runnable() {
        @Override
        public void run() {
            if (suspended) {
                return;
            }

            boolean isEmpty = false;

            if (!skipEmptyCheck) {
                logAdResult(adView.getAdResult(), "空き枠チェック開始");

                isEmpty = checkEmptyAd();
                logAdResult(adView.getAdResult(), "空き枠チェック結果: " + isEmpty);
            }

            // A blank-looking ad is discarded and a new one fetched; otherwise the ad becomes
            // showable.
            if (isEmpty) {
                reset();
                requestAd();
            } else {
                state = LoadState.SUCCESS;
                skipEmptyCheck = true;
            }
        }
    };
    /**
     * Each of up to 10 attempts picks a setting and fetches an ad; an attempt succeeds only when
     * the response has a config and resultCode 0, and an exception just moves on to the next
     * attempt. After 10 misses the state is FAIL.
     */
    private Runnable loadTask = new Runnable() {

        @Override
        public void run() {

            final int maxRetries = 10;
            boolean loaded = false;

            for (int i = 0; i < maxRetries; i++) {

                try {
                    if (suspended) {
                        state = LoadState.FAIL;
                        return;
                    }

                    AdCondition condition = adConfig.pickSetting(true);
                    loadedAd = adModel.getAd(adKey, adConfig, condition);

                    logMessage("mAdResult設定");

                    AdConfig config = loadedAd.config;
                    // The app key is set on the view even when this attempt fails; the next
                    // attempt overwrites it.
                    adView.setAdfurikunAppKey(loadedAd.adKey);
                    if ((config != null) && (loadedAd.resultCode == 0)) {

                        // Group index 2, mode 2, noLoad or noEmptyCheck make the ad showable
                        // without loading its page now; show loads it later because adView then
                        // has no result.
                        if (AdConfig.getGroupIndex(config.bannerKind) == 2
                                || condition.mode == 2
                                || condition.noLoad == 1
                                || condition.noEmptyCheck == 1) {
                            logAdResult(loadedAd, "空き枠チェック不要");
                            skipEmptyCheck = true;
                            state = LoadState.SUCCESS;
                        } else {
                            // Otherwise the page is loaded first, and onLoadSuccess then runs the
                            // empty check.
                            state = LoadState.LODING;
                            logAdResult(loadedAd, "空き枠判定前の読み込み開始");
                            scheduleShow();
                        }
                        loaded = true;
                        break;
                    }

                } catch (Exception e) {
                    // NOP
                }
            }

            if (!loaded) {
                state = LoadState.FAIL;
            }
        }
    };
    /**
     * Runs on the main handler, where the web view is loaded; destroy removes it if it is still
     * pending.
     */
    private Runnable showTask = new Runnable() {
        @Override
        public void run() {
            if (suspended) {
                return;
            }

            adView.loadContent(loadedAd);
        }
    };
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    public BannerAdController(Context context) {
        this.context = context;
        adView = new AdWebView(context, webViewListener);
        skipEmptyCheck = false;
        adModel = new AdModel(context);

        final float density = context.getResources().getDisplayMetrics().density;
        scale = 0.75f / density;
        // The density cancels out: 50 * density * (0.75 / density) is 37.5, plus 0.5 gives 38 up
        // to float rounding, on any screen.
        bannerHeightPx = (int) (50f * density * scale + 0.5f);

        logger = AdfurikunLogger.getInstance(context);

        state = LoadState.READY;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public void setWorkHandler(Handler workHandler) {
        this.workHandler = workHandler;
    }

    public void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * REQUESTED (fetch running) and SUCCESS do nothing. LODING reposts the page load, FAIL resets
     * and recurses once into the READY branch, and EMPTY_CHECK reposts the check after 500 ms.
     */
    public synchronized void requestAd() {
        if (suspended) {
            return;
        }

        if (state == LoadState.READY) {
            // Set before the load starts, so that a load finishing at once is not overwritten.
            state = LoadState.REQUESTED;

            // Without a work handler, each request starts its own thread.
            if (workHandler != null) {
                workHandler.post(loadTask);
            } else {
                new Thread(loadTask).start();
            }

        } else if (state == LoadState.LODING) {
            // 2回目以降の呼び出し
            scheduleShow();

        } else if (state == LoadState.FAIL) {
            // 失敗しているのでリトライ
            reset();
            requestAd();

        } else if (state == LoadState.EMPTY_CHECK) {
            mainHandler.postDelayed(emptyCheckTask, 500);
        }
    }

    private void scheduleShow() {
        if (suspended) {
            return;
        }
        mainHandler.post(showTask);
    }

    public boolean isAdVisible() {
        return (adView.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns true only once the empty check has passed or been skipped and the state is SUCCESS;
     * each refusal is logged with its reason.
     */
    public boolean canShow() {
        if (adView == null || loadedAd == null) {
            logAdResult(adView.getAdResult(), "必須がない");
            return false;
        }

        if (!skipEmptyCheck) {
            logAdResult(adView.getAdResult(), "空き枠チェックが終わってない");
            return false;
        }

        if (state != LoadState.SUCCESS) {
            logAdResult(adView.getAdResult(), "読み込みが終わってない");
            return false;
        }

        return true;
    }

    /**
     * Does nothing if the ad is already visible or not showable. An exception skips the remaining
     * display and beacon steps, but the log line after the try still runs.
     */
    public synchronized void show(Animation anim) {
        try {
            if (isAdVisible() || !canShow()) {
                return;
            }

            // Ads that skipped the check in loadTask were never loaded into the view, so their
            // page is loaded here.
            if (adView.getAdResult() == null) {
                // ロード済みのみの状態でShowが呼ばれた場合
                adView.loadContent(loadedAd);
            }

            if (anim != null) {
                adView.startAnimation(anim);
            }

            adView.setVisibility(View.VISIBLE);
            logAdResult(adView.getAdResult(), "表示した広告");

            // Impression beacon with type 1, carrying the price reported by the page.
            BeaconSender sender = new BeaconSender(
                    context,
                    loadedAd.adKey,
                    loadedAd.settings.appId,
                    1,
                    adView.getImpPrice(),
                    adView.getRecImpParam(),
                    adView.getImpUrl(),
                    null,
                    false);
            sender.start();
        } catch (Exception e) {
        }
        logMessage("インプ通知 実行");
    }

    /**
     * Hiding resets and requests again, so the next ad is fetched and checked while the slot is
     * hidden.
     */
    public synchronized void hide(Animation anim) {
        if (!isAdVisible()) {
            return;
        }

        if (anim != null) {
            adView.startAnimation(anim);
        }

        adView.setVisibility(View.INVISIBLE);
        logAdResult(adView.getAdResult(), "消した広告");

        reset();
        requestAd();
    }

    /**
     * Callers follow this with requestAd to begin a new cycle.
     */
    public void reset() {
        skipEmptyCheck = false;
        loadedAd = null;
        adView.clear();
        state = LoadState.READY;
    }

    /**
     * Continues from the current state, for example reposting an interrupted empty check or a
     * pending page load.
     */
    public synchronized void resume() {
        suspended = false;
        requestAd();
    }

    public synchronized void pause() {
        suspended = true;
    }

    /**
     * suspended is set first so that tasks already posted return early; only showTask is removed
     * from the queue before the web view is blanked, detached from its client and destroyed.
     */
    public void destroy() {
        suspended = true;
        mainHandler.removeCallbacks(showTask);
        adView.clear();
        adView.stopLoading();
        adView.loadUrl("about:blank");
        adView.setWebViewClient(null);
        adView.clearHistory();
        adView.clearCache(true);
        adView.destroy();
    }

    /**
     * Draws the view into a capture of at most 200 by 160, shrinks it to 32 by 32 and asks
     * isBitmapEmpty. A zero view size counts as not empty; a failed capture or any exception
     * counts as empty, which triggers a refetch.
     */
    protected boolean checkEmptyAd() {
        logMessage("start isEmptyAd -> " + timeFormat.format(new Date()));

        try {
            int viewWidth = this.viewWidth;
            int viewHeight = this.viewHeight;

            boolean ret;

            if (viewWidth == 0 || viewHeight == 0) {
                return false;
            }

            adView.layout(0, 0, viewWidth, viewHeight);

            // Example: a 1080 x 150 view at density 3 gives scale 0.25, widthPx 270 and heightPx
            // 38, so the capture is 200 x 38 with x = (270 - 200) / 2 = 35.
            final int widthPx = (int) (viewWidth * scale + 0.5f);
            final int heightPx = (int) (viewHeight * scale + 0.5f);

            final int w = (widthPx < 200) ? widthPx : 200;
            final int h = (heightPx < 160) ? heightPx : 160;
            int x = 0;
            int y = 0;

            if (loadedAd.config != null && AdConfig.getGroupIndex(loadedAd.config.bannerKind) == 2) {
                // Group index 2 keeps x at 0 and skips the first bannerHeightPx scaled rows; other
                // ads are sampled from the horizontal centre.
                y = (int) bannerHeightPx;
            } else {
                x = (widthPx - w) / 2;
            }

            Bitmap capture = null;
            try {
                // A zero height is replaced by 100, while a zero width makes createBitmap throw
                // and leaves capture null.
                capture = Bitmap.createBitmap(w, (h == 0) ? 100 : h, Bitmap.Config.RGB_565);
            } catch (IllegalArgumentException e) {
            } catch (OutOfMemoryError e) {
            }

            Bitmap scaled = null;
            if (capture != null) {
                Canvas canvas = new Canvas(capture);

                adView.layout(0, 0, viewWidth, viewHeight);

                canvas.save();
                // Translating before scaling keeps x and y in capture pixels, the units they were
                // computed in.
                canvas.translate(-x, -y);
                canvas.scale(scale, scale);
                adView.draw(canvas);
                canvas.restore();

                try {
                    // An unfiltered shrink to 32 x 32 keeps the pixel test small; if it fails, the
                    // full capture is tested instead.
                    scaled = Bitmap.createScaledBitmap(capture, 8 * 4, 8 * 4, false);
                } catch (IllegalArgumentException e) {
                } catch (OutOfMemoryError e) {
                }
            }

            if (scaled != null) {
                ret = isBitmapEmpty(scaled);
            } else if (capture != null) {
                ret = isBitmapEmpty(capture);
            } else {
                ret = true;
            }

            if (capture != null) {
                capture.recycle();
            }

            if (scaled != null) {
                scaled.recycle();
            }

            return ret;
        } catch (Exception e) {
            return true;

        } finally {
            logMessage("end isEmptyAd -> " + timeFormat.format(new Date()));
        }
    }

    /**
     * ビットマップの内容をチェック
     */

    private boolean isBitmapEmpty(Bitmap bitmap) {
        // A null bitmap counts as having content.
        if (bitmap == null) {
            return false;
        }

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        // The bitmap counts as empty when it has at most 5 distinct colours, 5 distinct row sums
        // and 5 distinct column sums; a plain white 32 x 32 image gives one of each. Sums use
        // wrapping int arithmetic, which is enough because they are only compared for equality.
        HashSet<Integer> values = new HashSet<Integer>();
        HashSet<Integer> sums = new HashSet<Integer>();

        int pixels[] = new int[w];
        for (int y = 0; y < h; ++y) {
            // 点の値を取得
            bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
            int sum =0;
            for (int x = 0; x < w; ++x) {
                values.add(pixels[x]);
                sum += pixels[x];
            }
            sums.add(sum);
        }

        if (values.size() > 5) {
            // 異なる色が5色を超えていたら
            return false;
        }

        if (sums.size() > 5) {
            // 行ごとの点の合計値が5種類を超えていたら
            return false;
        }

        sums.clear();

        // The column pass reads one pixel per row, with stride 1, into a buffer of length h.
        int pixels2[] = new int[h];
        for (int x = 0; x < w; ++x) {
            // 点の値を取得
            bitmap.getPixels(pixels2, 0, 1, x, 0, 1, h);
            int sum =0;
            for (int y = 0; y < h; ++y) {
                sum += pixels2[y];
            }
            sums.add(sum);
        }

        if (sums.size() > 5) {
            // 列ごとの点の合計値が5種類を超えていたら
            return false;
        }

        return true;
    }

    public void logAdResult(AdResponse ret, String msg) {
    }

    public void logMessage(String text) {
    }
}
