/*
 * Receives FCM messages, logs every header, data entry and notification field, and turns each
 * message into one status-bar notification that opens MainActivity. onMessageReceived takes the
 * title and body from the data map when it has any entries, otherwise from the notification
 * payload, and hands them to showNotification. showNotification builds the notification for the
 * running API level, creates the channel on Android O and later only when it is absent, posts the
 * notification, and then passes the body on to FcmMessageReceiver.
 */
package jp.co.tellelio.android.media.play.slowmotion.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.tellelio.android.media.play.slowmotion.MainActivity;
import jp.co.tellelio.android.media.play.slowmotion.R;
import jp.co.tellelio.android.media.play.slowmotion.receiver.FcmMessageReceiver;
import jp.co.tellelio.android.util.AppLog;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Serves both as the builder's channel and as the ID looked up and created on Android O and
     * later, so the two uses always refer to the same channel.
     */
    private static final String CHANNEL_ID = "AppFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.info("-------------------------------------");
        AppLog.info("From        : "+remoteMessage.getFrom());
        AppLog.info("To          : "+remoteMessage.getTo());
        AppLog.info("MessageType : "+remoteMessage.getMessageType());
        AppLog.info("MessageId   : "+remoteMessage.getMessageId());

        AppLog.info("SentTime    : "+remoteMessage.getSentTime());

        AppLog.info("--------- Data          -------------");

        // Logs every key/value pair of the data payload; an empty map logs nothing here.
        for (Map.Entry<String, String> pair : remoteMessage.getData().entrySet()) {
            AppLog.info(pair.getKey()+" : "+pair.getValue());
        }

        // Null when the message carries only a data payload, so each use of it below is guarded.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            AppLog.info("--------- Notification -------------");
            AppLog.info("Title : "+notification.getTitle());
            AppLog.info("Body  : "+notification.getBody());
            AppLog.info("Icon  : "+notification.getIcon());
            AppLog.info("Color : "+notification.getColor());
            AppLog.info("Sound : "+notification.getSound());
            AppLog.info("Tag   : "+notification.getTag());
            AppLog.info("-------------------------------------");
        }

        // Data payload takes precedence over the notification payload
        String title = null, body = null;
        // Any data entry at all selects this branch. A data-only message without "title" or "body"
        // keys therefore gives nulls here, as does a message with neither payload, and a null
        // title is replaced by the app name below.
        if (remoteMessage.getData().size() > 0) {
            title = remoteMessage.getData().get("title");
            body = remoteMessage.getData().get("body");
        } else if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
        }
        showNotification(title, body);
    }

    /**
     * The title falls back to the app name when it is null or empty; the body is used as it is,
     * possibly null, both in the notification and in the broadcast at the end.
     */
    private void showNotification(String title, String body) {
        AppLog.debug("title : "+title);
        AppLog.debug("body  : "+body);

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it cleared
        // instead of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same target Intent gives every call the same PendingIntent
        // identity; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }

        AppLog.debug("Build.VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT+" Build.VERSION_CODES.LOLLIPOP="+Build.VERSION_CODES.LOLLIPOP);
        // Only the pre-O builder uses this sound; on O and later, sound is governed by the
        // channel's importance.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // O版用の分岐
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_small) // notification icon
                    .setContentTitle(title) // title for notification
                    .setContentText(body)// message for notification
                    .setAutoCancel(true) // clear notification after click
                    .setContentIntent(pendingIntent);

            // 通知のチャンネルを作成し、指定のIDのチャンネルがなかった場合だけ作成する
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // IMPORTANCE_LOW makes the channel post without sound. This runs only while the
                // channel is missing, so edits to its name or importance reach only devices where
                // the channel does not exist yet.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        getString(R.string.notification_name_notice),
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }

        // A fixed ID means each new message replaces the notification that is still showing,
        // rather than adding another one.
        int notificationId = 0;
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Runs after the notification is posted and forwards only the body, which may be null.
        FcmMessageReceiver.sendMessage(getApplicationContext(), body);
    }
}
