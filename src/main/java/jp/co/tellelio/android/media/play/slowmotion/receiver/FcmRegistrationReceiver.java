/*
 * Passes a registration id to a listener within the app. sendRegistrationId puts the id in the
 * FCM_ID extra of an ACTION_FCM_REGISTRATION intent and sends it through LocalBroadcastManager.
 * The constructor registers nothing, unlike FcmMessageReceiver.create, so the owner must register
 * the instance with a filter for that action and unregister it later.
 */
package jp.co.tellelio.android.media.play.slowmotion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receiver for the registration broadcast. onReceive hands the listener the broadcast's extras,
 * with the registration id under FCM_ID.
 */
public class FcmRegistrationReceiver extends BroadcastReceiver {

    private static final String ACTION_FCM_REGISTRATION =
        "jp.iforcom.blead.mimamori_gw..action.receive.fcm.registration";

    public interface RegistrationListener {
        public void onRegistration(String action, Bundle param);
    }

    private RegistrationListener listener;

    public FcmRegistrationReceiver(RegistrationListener listener) {
        this.listener = listener;
    }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The action check keeps other broadcasts from reaching the listener when the instance is
        // registered with a wider filter.
        if (ACTION_FCM_REGISTRATION.equals(action)) {
            listener.onRegistration(action, intent.getExtras());
        }
    }

    public static void sendRegistrationId(Context context, String registrationId) {
        Intent intent = new Intent(ACTION_FCM_REGISTRATION);
        intent.putExtra("FCM_ID", registrationId);
        // Takes the application context so the manager does not hold the caller's context.
        LocalBroadcastManager
            .getInstance(context.getApplicationContext())
            .sendBroadcast(intent);
    }

}
