/*
 * Carries a message string inside the app through LocalBroadcastManager. sendMessage puts the
 * string in the MESSAGE extra of an ACTION_FCM_MESSAGE intent. An instance made by create
 * registers itself at once, and on each matching broadcast it builds a fresh Bundle with that one
 * extra and passes it, with the action, to its listener. The instance stays registered until its
 * owner calls unregister.
 */
package jp.co.tellelio.android.media.play.slowmotion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class FcmMessageReceiver extends BroadcastReceiver {

    private static final String ACTION_FCM_MESSAGE = "jp.co.tellelio.android.media.play.slowmotion.action.receive.fcm.message";

    public interface MessageListener {
        public void onMessage(String action, Bundle param);
    }

    private MessageListener listener;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Takes the application context so the manager, one per process, does not hold the caller's
     * context. Registration happens here, so the receiver listens as soon as create returns.
     */
    private FcmMessageReceiver(Context context, MessageListener listener) {
        this.listener = listener;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FCM_MESSAGE);
        localBroadcastManager.registerReceiver(this, filter);
    }

    public static FcmMessageReceiver create(Context context, MessageListener listener) {
        return new FcmMessageReceiver(context, listener);
    }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_FCM_MESSAGE.equals(action)) {
            // Copies only MESSAGE and drops any other extras. If the extra is missing, the bundle
            // holds a null string under that key.
            Bundle param = new Bundle();
            param.putString("MESSAGE", intent.getStringExtra("MESSAGE"));
            listener.onMessage(action, param);
        }
    }

    public static void sendMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_FCM_MESSAGE);
        intent.putExtra("MESSAGE", message);
        LocalBroadcastManager
            .getInstance(context.getApplicationContext())
            .sendBroadcast(intent);
    }

    public void unregister() {
        localBroadcastManager.unregisterReceiver(this);
    }

}
