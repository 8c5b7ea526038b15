package jp.co.tellelio.android.videokit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.tellelio.android.videokit.VideoEncoder;

/**
 * Receives the delete intent of a waiting job's notification and asks VideoEncoder to cancel that
 * job.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("DELETE_NOTIFICATION".equals(intent.getAction())) {
            final Intent cancel = new Intent(context, VideoEncoder.class);
            cancel.setAction(VideoEncoder.ACTION_ENCODE_CANCELED);
            cancel.putExtra("id", intent.getIntExtra("id", -1));
            context.startService(cancel);
        }
    }
}
