package jp.co.tellelio.android.media.play.slowmotion.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.tellelio.android.media.play.slowmotion.receiver.FcmRegistrationReceiver;
import jp.co.tellelio.android.util.AppLog;

/**
 * Receives token refreshes and passes each new token on. The token is read fresh from
 * FirebaseInstanceId each time, not kept here.
 */
public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when the registration token is refreshed; forwards the new token to the app.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated Token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLog.debug("Refreshed token: " + refreshedToken);
        // The app-side receiver gets the token before the server hook runs.
        FcmRegistrationReceiver.sendRegistrationId(getApplicationContext(), refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        //NOP
    }
}
