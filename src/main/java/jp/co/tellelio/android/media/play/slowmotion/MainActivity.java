package jp.co.tellelio.android.media.play.slowmotion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import io.realm.Realm;

import jp.co.tellelio.android.billing2.BillingFailure;
import jp.co.tellelio.android.billing2.PlayBilling;
import jp.co.tellelio.android.media.play.slowmotion.fragments.FavoriteFragment;
import jp.co.tellelio.android.media.play.slowmotion.fragments.SettingsFragment;
import jp.co.tellelio.android.media.play.slowmotion.fragments.SplashFragment;
import jp.co.tellelio.android.media.play.slowmotion.realm.RealmRepository;
import jp.co.tellelio.android.media.play.slowmotion.receiver.FcmMessageReceiver;
import jp.co.tellelio.android.util.AppLog;

/**
 * The app's start: shows the splash, then the favorites, whose menu opens the settings. A video
 * opened with or shared to the app is stored as a favorite, and push messages are shown while it
 * lives.
 */
public class MainActivity extends AppCompatActivity implements SplashFragment.OnSplashFinishedListener,
        FavoriteFragment.ItemClickListener, SettingsFragment.OnUpgradeListener, FcmMessageReceiver.MessageListener {

    private static final String SETTINGS = "settings";

    private FcmMessageReceiver messageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logCaller();
        // RealmRepository uses the default instance, which must be configured before first use.
        Realm.init(this);
        setContentView(R.layout.activity_main);
        messageReceiver = FcmMessageReceiver.create(this, this);

        if (savedInstanceState == null) {
            addHandedVideo(getIntent());
            getFragmentManager().beginTransaction().add(R.id.container, new SplashFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        messageReceiver.unregister();
        super.onDestroy();
    }

    /**
     * Shows the text of a push message.
     */
    @Override
    public void onMessage(String action, Bundle param) {
        Toast.makeText(this, param.getString("MESSAGE"), Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the video of an ACTION_VIEW or ACTION_SEND intent as a favorite, unless it is one.
     */
    private void addHandedVideo(Intent intent) {
        Uri video = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            video = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            video = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (video != null && !RealmRepository.isFavorite(this, video)) {
            RealmRepository.addFavorite(this, video, System.currentTimeMillis());
        }
    }

    @Override
    public void onSplashFinished() {
        AppLog.logCaller();
        getSupportActionBar().setTitle(R.string.toolbar_title_favorite);
        getFragmentManager().beginTransaction().replace(R.id.container, new FavoriteFragment()).commit();
    }

    /**
     * Counts a play of the tapped favorite and opens it in a video player.
     */
    @Override
    public void onItemClicked(View view, String uri) {
        RealmRepository.incrementPlayCount(this, Uri.parse(uri), System.currentTimeMillis());
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/*"));
    }

    /**
     * The favorites' menu item "Settings" shows the settings over them; Back returns to them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            getFragmentManager().beginTransaction()
                    .hide(getFragmentManager().findFragmentById(R.id.container))
                    .add(R.id.container, new SettingsFragment(), SETTINGS)
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Buys the product through Google Play. A paid purchase is stored under the product's id and
     * drops the settings' purchase row; a failure is shown to the user.
     */
    @Override
    public void onUpgradeRequested(String skuTarget) {
        try {
            PlayBilling.purchase(this, skuTarget);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(skuTarget, true).apply();
            final SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag(SETTINGS);
            settings.getPreferenceScreen().removePreference(settings.findPreference(getString(R.string.key_has_purchase)));
        } catch (BillingFailure failure) {
            Toast.makeText(this, failure.getErrorInfo().getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
