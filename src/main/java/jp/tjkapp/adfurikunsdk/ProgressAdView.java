/*
 * A full-size ad layout that overlays its ad web views with an 8dp horizontal progress bar, placed
 * at the top by FrameLayout's default gravity, and a centered spinner. initViews builds both
 * widgets and registers one shared listener on every controller's AdWebView. The listener shows
 * both widgets when loading starts and hides the spinner once content is visible. It updates the
 * bar and hides both 100 ms after progress reaches 100, or at once when loading stops. The delayed
 * hide runs on mainHandler and is cancelled whenever a new load starts. goBack steps back through
 * the history of the first visible controller's web view.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressAdView extends LayoutBase {
    /**
     * The view id is generated once for each instance and assigned to the progress bar.
     */
    private final int progressBarId = ViewUtils.generateViewId();
    private ProgressBar progressBar;
    private ProgressBar spinner;
    private final AdWebView.ProgressListener progressListener = new AdWebView.ProgressListener() {
        @Override
        public void onLoadingStarted() {
            // Cancels a hide that an earlier load scheduled, so it cannot hide the widgets partway
            // through this new load.
            mainHandler.removeCallbacks(hideProgressTask);
            if (progressBar != null) {
                progressBar.setMax(100);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onContentVisible() {
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressChanged(int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
                // Any pending hide is removed before posting, so at most one is queued; e.g.
                // reports of 100 and then 100 again leave a single hide 100 ms after the last one.
                if (progress >= 100) {
                    mainHandler.removeCallbacks(hideProgressTask);
                    mainHandler.postDelayed(hideProgressTask, 100);
                }
            }
        }

        @Override
        public void onLoadingStopped() {
            // A stopped load hides the widgets immediately, and any delayed hide is dropped first.
            mainHandler.removeCallbacks(hideProgressTask);
            hideProgress();
        }
    };

    public ProgressAdView(Context context) {
        super(context, true);
        // An empty hook here; subclasses may override it to add a debug text view.
        setupDebugTextView();
    }

    @Override
    protected FrameLayout.LayoutParams getAdLayoutParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    @Override
    protected void initViews() {
        super.initViews();
        Context context = getContext();

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(progressBarId);

        // ClipDrawable with LEFT and HORIZONTAL shows the gradient from the left edge in
        // proportion to the bar's progress level.
        Drawable progress = new ClipDrawable(
                ViewUtils.createDrawable(
                        0xFFFFD554,
                        0xFFE99D00
                        ),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);

        progressBar.setProgressDrawable(progress);
        progressBar.setBackgroundDrawable(ViewUtils.createDrawable(0xFFC7C7C7, 0xFFB0B0B0));

        // A fixed 8dp height is converted to pixels for the current screen density.
        int height = ViewUtils.dpToPx(context, 8);
        FrameLayout.LayoutParams lpProgessBar =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        addView(progressBar, lpProgessBar);

        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams lpSpinner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSpinner.gravity = Gravity.CENTER;
        addView(spinner, lpSpinner);

        // One listener instance serves every controller, so both widgets reflect whichever web
        // view reported last.
        for (BannerAdController controller: controllers) {
            controller.adView.setOnProgressListener(progressListener);
        }
    }

    // プログレスバーとスピナーを隠す
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the first visible controller's web view had history and went back;
     * false leaves the back action to the caller.
     */
    protected boolean goBack() {
        BannerAdController currentController = null;
        for (BannerAdController controller : controllers) {
            if (controller != null && controller.isAdVisible()) {
                currentController = controller;
                break;
            }
        }
        if (currentController != null && currentController.adView != null) {
            AdWebView adView = currentController.adView;
            if (adView.canGoBack()) {
                adView.goBack();
                return true;
            }
        }
        return false;
    }

    protected void setupDebugTextView() {}

    private final Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };
}
