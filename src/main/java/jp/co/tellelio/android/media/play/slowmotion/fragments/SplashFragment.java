/*
 * Shows a splash screen that plays a bundled logo video and then hands control back to the host
 * activity. Playback starts once the video is prepared, and a Handler schedules a timeout 4000 ms
 * later; a touch, a tap on the start button or a playback error all take the same path through
 * skipSplash. startFadeOut runs its fade at most once, guarded by fadeStarted: it fades an overlay
 * in over 1500 ms, then pauses the video and calls onSplashFinished. The host must implement
 * OnSplashFinishedListener, which onCreate checks.
 */
package jp.co.tellelio.android.media.play.slowmotion.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.VideoView;

import jp.co.tellelio.android.media.play.slowmotion.R;
import jp.co.tellelio.android.util.AppLog;
import jp.co.tellelio.android.util.AppUtils;

public class SplashFragment extends Fragment implements View.OnTouchListener {

    private Activity activity = null;
    private OnSplashFinishedListener listener = null;
    private View rootView;
    private VideoView videoView;
    /**
     * Created along with the fragment, so it posts to the thread that constructed it; it holds the
     * single pending skipRunnable timeout.
     */
    private Handler handler = new Handler();
    private SkipRunnable skipRunnable = new SkipRunnable();
    /**
     * Set by the first startFadeOut, so repeated skips start only one fade and notify the listener
     * once.
     */
    private boolean fadeStarted = false;

    /**
     * スプラッシュ終了リスナー
     * <pre>
     * スプラッシュ終了に伴い、画面を再構築する場合に使用する。
     * </pre>
     */
    public interface OnSplashFinishedListener {
        /**
         * スプラッシュ表示完了コールバック
         */
        void onSplashFinished();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Any touch on the base layer or the video shows the start button's pressed background and
        // then skips; returning false leaves the event unconsumed.
        final View btn = rootView.findViewById(R.id.button_start);
        btn.setBackgroundResource(R.drawable.button_bg_rectangle_p);
        skipSplash();
        return false;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logCaller();
        final Activity activity = getActivity();
        // Listenerの再設定
        if (!(activity instanceof OnSplashFinishedListener)) {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        } else {
            listener = (OnSplashFinishedListener) activity;
            this.activity = activity;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        AppLog.logCaller();

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.activity_splash, container, false);

        final View linear = rootView.findViewById(R.id.baseLayer);
        linear.setOnTouchListener(this);
        final View btn = rootView.findViewById(R.id.button_start);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final android.view.View v) {
                skipSplash();
            }
        });
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        videoView.setOnTouchListener(this);
        // Plays the logo_movie raw resource through an android.resource URI built from the package
        // name.
        final String uriPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.logo_movie;
        videoView.setVideoPath(uriPath);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer player) {
                // The timeout counts from preparation, not from creation, so a slow load also
                // delays the end of the splash.
                videoView.start();
                // 4秒後に強制的にスプラッシュを終了
                handler.postDelayed(skipRunnable, 4000);
            }
        });
        // Video completion does nothing; only the timeout, an error or a user skip ends the
        // splash.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(final MediaPlayer player) {
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(final MediaPlayer player, final int what, final int extra) {

                // On any playback error the pending timeout is replaced with one 100 ms away, and
                // returning true suppresses VideoView's own error dialog.
                handler.removeCallbacks(skipRunnable);
                handler.postDelayed(skipRunnable, 100);

                return true;
            }
        });

        final String versionName = AppUtils.getVersionName(activity);
        final TextView textView = (TextView) rootView.findViewById(R.id.app_version);
        textView.setText("ver." + versionName);


        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logCaller();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.logCaller();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        videoView = null;
    }

    private class SkipRunnable implements Runnable {
        @Override
        public void run() {
            skipSplash();
        }
    }

    private void skipSplash() {
        startFadeOut();
    }

    private void startFadeOut() {
        // Cancels the pending timeout, so a manual skip is not followed by a second fade from the
        // timer. Only the first skip starts a fade; later touches and taps change nothing.
        handler.removeCallbacks(skipRunnable);
        if (fadeStarted) {
            return;
        }
        fadeStarted = true;

        // アニメーション生成
        final Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                // At the end the video is paused and the host is told the splash has finished,
                // once only, since fadeStarted blocks any further fade.
                handler.removeCallbacks(skipRunnable);
                videoView.pause();
                listener.onSplashFinished();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });
        // セット
        final View item = rootView.findViewById(R.id.fadeout_view);
        // The overlay is made visible before the animation is attached so that its alpha fade can
        // be seen.
        item.setVisibility(View.VISIBLE);
        item.setAnimation(animation);
    }
}
