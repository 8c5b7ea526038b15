package jp.co.tellelio.android.media.play.slowmotion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jp.co.tellelio.android.media.play.slowmotion.fragments.SplashFragment;
import jp.co.tellelio.android.util.AppLog;

/**
 * The app's start: shows the splash, then the main screen.
 */
public class MainActivity extends AppCompatActivity implements SplashFragment.OnSplashFinishedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logCaller();
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new SplashFragment()).commit();
        }
    }

    @Override
    public void onSplashFinished() {
        AppLog.logCaller();
        getFragmentManager().beginTransaction()
                .remove(getFragmentManager().findFragmentById(R.id.container)).commit();
    }
}
