/*
 * Runs batches of encoding commands as a started service, one batch at a time, with notifications
 * for waiting, running and finished jobs. Each ACTION_ENCODE_EXECUTE intent is tagged with its
 * startId, shown as a waiting notification and appended to intentQueue. A run on the worker thread
 * drains that queue: for each intent it feeds the commands to VideoKit's native queue and holds a
 * foreground notification while they execute. VideoKitCallback.onFinished turns a job into a
 * completion notification, clears encoding and broadcasts ACTION_ENCODE_FINISHED. Once the queue
 * is empty, a 500 ms relax timer drops the foreground state and stops the service unless a new job
 * cancels the timer first.
 */
package jp.co.tellelio.android.videokit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.tellelio.android.videokit.params.NotificationParams;
import jp.co.tellelio.android.videokit.receiver.NotificationReceiver;
import jp.co.tellelio.android.videokit.util.FileUtil;

/**
 * VideoKit codificador de vídeo.
 */
public class VideoEncoder extends Service
{
    /**
     * onStartCommand matches these actions exactly. VideoKit.execute(Context) sends the execute
     * action with the cmd0 to cmdN-1, cmd_num, package_name, class_name, flags and file_name
     * extras.
     */
    public static final String ACTION_ENCODE_EXECUTE = "ACTION_ENCODE_EXECUTE";                               // A intenção de codificar
    public static final String ACTION_ENCODE_CANCELED = "ACTION_ENCODE_CANCELED";                             // A intenção de cancelar codificar
    /**
     * It is sent through the global sendBroadcast with no extras, so receivers learn that a job
     * finished but not which one or where its output is.
     */
    public static final String ACTION_ENCODE_FINISHED = "jp.co.tellelio.android.videokit.service.VIDEOKIT_ENCODE_FINISHED";   // Filtro de intenção de codificar concluí

    /** Sinalizador debugado. true: saída do log, falso: não a saída de log */
    private boolean debugLogging = false;

    /** ID da notificacao de processamento em primeiro plano */
    private final int notificationId = 9001;

    /** Interno: O processando a codificação está em andamento. */
    private boolean encoding = false;


    /** Cronometra o tempo de exibição da notificação no plano de fundo */
    private Timer relaxTimer = null;

    /** Constituído um agendamento de fila para o codificador de vídeo. */
    private volatile ArrayList<Intent> intentQueue;

    /** Um mapa de parâmetros para serviços codificadores de vídeo  */
    private volatile HashMap<Integer, NotificationParams> paramsById;

    /** The one worker thread, so that jobs are encoded one after the other. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();


    /**
     * VideoEncodeBinder declares no methods, so binding gives a client no way to hand over work;
     * jobs arrive only through onStartCommand.
     */
    private final IBinder binder = new VideoEncodeBinder();


    public VideoEncoder() {

        super();
    }


    /**
     * Defina o temporizador para a exibição de notificações em segundo plano.
     *
     * @param set true:Reserva, falso:Cancelar
     */
    private void scheduleRelaxTimer(boolean set) {

        NotificationManager nm =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Setting replaces any pending timer, so repeated calls push the stop back to 500 ms after
        // the latest call rather than leaving two tasks pending.
        if (set) {

            if (relaxTimer != null) {

                relaxTimer.cancel();
                relaxTimer.purge();
                relaxTimer = null;
            }

            relaxTimer = new Timer();
            // Fires once after 500 ms. The worker cancels it at the start of each job, so a stop
            // that is still pending cannot cut off a new job.
            relaxTimer.schedule(new RelaxTimerTask(), 500);
        }
        else {

            // Cancelling does nothing when no timer is pending.
            if (relaxTimer != null) {

                relaxTimer.cancel();
                relaxTimer.purge();
                relaxTimer = null;
            }
        }
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Initializing the Collection
        intentQueue = new ArrayList<Intent>();
        // Android calls onCreate before the first onStartCommand, so enqueueEncode finds both
        // collections already built.
        paramsById = new HashMap<Integer, NotificationParams>();
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // shutdown stops the worker from taking new runs but does not interrupt a run already in
        // progress.
        worker.shutdown();
        // Cancels any pending relax task so it does not run after the service is destroyed.
        scheduleRelaxTimer(false);
        // Passing true also removes the foreground processing notification.
        stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = mgr.getNotificationChannel("VideoEncoder");
            if (channel == null) {

                mgr.deleteNotificationChannel("VideoEncoder");
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        final String action = intent.getAction();

        // Intents with any other action are ignored.
        switch (action) {
            case ACTION_ENCODE_EXECUTE:

                enqueueEncode(startId, intent);
                break;
            case ACTION_ENCODE_CANCELED:

                // The id extra holds the startId that enqueueEncode gave the job. The default of
                // -1 matches no queued job, because startIds start at 1.
                int notificationId = intent.getIntExtra("id", -1);
                removeQueuedById(notificationId);
                break;
        }

        // With START_NOT_STICKY, the system does not restart a killed service, so jobs held only
        // in intentQueue are lost with the process.
        return START_NOT_STICKY;
    }


    private void enqueueEncode(int startId, Intent intent) {

        // Pegue o id da notificação
        intent.putExtra("id", startId);

        // Defina pois a notificação anunciou que está aguardando fila
        NotificationParams notificationParams = new NotificationParams();
        // The waiting notification uses the startId as its id and in its text. For example, the
        // third start shows under id 3, and the worker later cancels id 3 and the completion
        // reuses it.
        notificationParams.setId(startId);
        notificationParams.setSound(false);
        notificationParams.setWaiting(true);
        // Not foreground: the waiting entry is posted with notify and can be swiped away.
        notificationParams.setForeground(false);

        notificationParams.setMessage(getString(R.string.videokit_notification_waiting, startId));
        notificationParams.setPackageName(                        intent.getStringExtra("package_name"));
        notificationParams.setClassName(                          intent.getStringExtra("class_name"));
        notificationParams.setFileName(                           intent.getStringExtra("file_name"));
        notificationParams.setFlags(                              intent.getIntExtra("flags", 0));
        // The entry stays when tapped and is removed when the worker cancels it at the job's
        // start.
        notificationParams.setAutoCancel(false);

        // Notificando o status de espera
        showNotification(notificationParams);

        // Addicionar a fila
        synchronized (this) {
            // Guarded by the service monitor, the same lock that removeQueuedById and the worker's
            // dequeue use, because the main and worker threads both touch the list.
            intentQueue.add(intent);
        }

        // A drain that is running loops until the shared queue is empty, so it reaches this intent
        // itself and no second run is submitted.
        if (encoding) {

            log("inProgress return START_NOT_STICKY");
            return;
        }

        // Runs the queue off the main thread so onStartCommand returns at once. Jobs are drained
        // in arrival order, and a second run queued behind a running one finds what it left.
        worker.execute(new Runnable() {

            @Override
            public void run() {

                // This locks the Runnable instance, not the service; list access is guarded
                // separately below.
                synchronized(this) {

                    // The check is repeated under the service lock because a cancel on the main
                    // thread may remove the last entry between the two checks.
                    while(!intentQueue.isEmpty()) {

                        // Obter um item da fila
                        Intent intent;
                        synchronized (VideoEncoder.this) {
                            if (intentQueue.isEmpty()) {
                                break;
                            }
                            // Taking from the head runs jobs in arrival order.
                            intent = intentQueue.remove(0);
                        }

                        int id = intent.getIntExtra("id", 0);

                        // Cancele a notificação de espera
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Removes this job's waiting entry before the foreground entry takes over.
                        nm.cancel(id);

                        // Stays true until onFinished clears it; while it is set, enqueueEncode
                        // only queues.
                        encoding = true;

                        // Defina os parâmetros persistentes atuais
                        NotificationParams notificationParams = new NotificationParams();
                        // Every job's processing notification uses the fixed notificationId, so
                        // consecutive jobs update one foreground entry instead of adding new ones.
                        notificationParams.setId(notificationId);
                        notificationParams.setSound(false);
                        notificationParams.setForeground(true);

                        notificationParams.setMessage(getString(R.string.videokit_notification_processing));
                        notificationParams.setPackageName(                        intent.getStringExtra("package_name"));
                        notificationParams.setClassName(                          intent.getStringExtra("class_name"));
                        notificationParams.setFlags(                              intent.getIntExtra("flags", 0));
                        notificationParams.setFileName(                           intent.getStringExtra("file_name"));

                        // Adicionar à fila de notificação
                        paramsById.put(id, notificationParams);

                        // Definir processamento
                        showNotification(notificationParams);

                        // Zerar o temporizador pendente da relaxamento
                        scheduleRelaxTimer(false);

                        // Repita a operação
                        VideoKit kit = VideoKit.getInstance();

                        // Commands arrive as cmd0 to cmd(cmd_num-1). For example, cmd_num 2 adds
                        // cmd0 and then cmd1 to the native queue, and a missing count of 0 adds
                        // none.
                        int num = intent.getIntExtra("cmd_num", 0);
                        for (int i=0; i<num; i++) {

                            // Alinhando os argumentos dentro da fila
                            String[] cmd = intent.getStringArrayExtra("cmd" + i);
                            kit.addJNI(cmd);
                        }

                        // Execute a tarefa
                        long start = System.currentTimeMillis();

                        log(">>>>>>>> execute <<<<<<<<");
                        // execute stores the callback and throws IllegalStateException when the
                        // native queue already holds 100 or more commands. The id passed here
                        // comes back to onFinished.
                        kit.execute(id, new VideoKitCallback());

                        // Measures only the execute call and is logged only when debugLogging is
                        // true.
                        long time = System.currentTimeMillis() - start;
                        log("time " + time);

                    }

                    // Zerar o temporizador do Service relaxamento
                    scheduleRelaxTimer(true);
                }
            }
        });

    }


    private synchronized void removeQueuedById(int startId) {

        // Only jobs still waiting in the queue can be removed; a job the worker has already taken
        // keeps running.
        for(int i=0; i< intentQueue.size(); i++) {

            final Intent intent = intentQueue.get(i);
            int id = intent.getIntExtra("id", -1);

            if(id == startId) {
                intentQueue.remove(i);
            }
        }
    }


    /**
     * Excluir notificações de plano de fundo
     */
    private void stopForegroundNotification() {

        // Called from RelaxTimerTask on the Timer's thread; passing true also removes the
        // foreground notification.
        stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = mgr.getNotificationChannel("VideoEncoder");
            if (channel == null) {

                mgr.deleteNotificationChannel("VideoEncoder");
            }
        }
    }


    private synchronized void showNotification(NotificationParams notificationParams) {

        final String message = notificationParams.getMessage();
        PendingIntent contentIntent = null;

        // A tap target is built only when a class name is given; otherwise tapping the
        // notification opens nothing.
        if (!TextUtils.isEmpty(notificationParams.getClassName())) {

            Intent mainIntent = new Intent();
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.putExtra("id", notificationParams.getId());
            // Only onFinished sets the file path, so the completion notification is the one that
            // hands the result path to the launched activity.
            mainIntent.putExtra("file_name", notificationParams.getFilePath());

            // The class name is qualified with the package, so package a.b and class Main give
            // a.b.Main, and class_name must be relative to the package.
            mainIntent.setClassName(notificationParams.getPackageName(),
                notificationParams.getPackageName() + "." +
                    notificationParams.getClassName());

            mainIntent.setFlags(notificationParams.getFlags());

            // Using the notification id as the request code gives each entry its own
            // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one with the same id, so a
            // reused id carries the new extras.
            contentIntent = PendingIntent.getActivity(this,
                notificationParams.getId(),
                mainIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        }

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            builder = new Notification.Builder(this, "VideoEncoder");
        }
        else {

            builder = new Notification.Builder(this);
        }

        // Only the processing entry gets this icon; waiting and finished entries share the other
        // one.
        if (notificationParams.getId() == notificationId) {

            builder.setSmallIcon(R.drawable.videokit_ico_notification_anim);
        }
        else {

            builder.setSmallIcon(R.drawable.videokit_ico_notification_anim_01);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setTicker(message);

        final String fileName = notificationParams.getFileName();
        // Falls back to the app name when no file name is known.
        if (TextUtils.isEmpty(fileName)) {

            builder.setContentTitle(getString(R.string.app_name));
        }
        else {

            builder.setContentTitle(fileName);
        }

        builder.setContentText(message);
        builder.setAutoCancel(notificationParams.isAutoCancel());

        if (contentIntent != null)
            builder.setContentIntent(contentIntent);

        // Only the completion path sets sound, so waiting and processing entries stay silent.
        if (notificationParams.isSound()) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        final NotificationManager nm =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = nm.getNotificationChannel("VideoEncoder");
            // The channel is created once with low importance, before the first notify or
            // startForeground needs it, and later calls reuse it.
            if (channel == null) {

                channel = new NotificationChannel("VideoEncoder",
                    getString(R.string.videokit_notification_name),
                    NotificationManager.IMPORTANCE_LOW);

                nm.createNotificationChannel(channel);
            }
        }

        // Foreground entries are ongoing with indeterminate progress, and startForeground keeps
        // the service running during encoding.
        if (notificationParams.isForeground()) {

            // Primeiro plano
            builder.setOngoing(true);
            builder.setProgress(0, 0, true);

            startForeground(notificationParams.getId(), builder.build());
        }
        else {

            // Plano de fundo
            if (notificationParams.isWaiting()) {

                // A waiting entry shows indeterminate progress and, when swiped away, sends a
                // DELETE_NOTIFICATION broadcast for its id to NotificationReceiver.
                builder.setOngoing(false);
                builder.setProgress(0, 0, true);

                PendingIntent cancelPendingIntent = createActionIntent(notificationParams.getId(), "DELETE_NOTIFICATION");
                builder.setDeleteIntent(cancelPendingIntent);
            }

            // Completion notifications arrive here with neither flag set, as plain auto-cancelling
            // entries under the job's startId.
            nm.notify(notificationParams.getId(), builder.build());
        }
    }


    /**
     * Gera criação de intensionais p/ NotificationReceiver
     */
    private PendingIntent createActionIntent(int id,String action) {

        final Context app = getApplicationContext();

        Intent intent = new Intent(app, NotificationReceiver.class);
        intent.setAction(action);
        intent.putExtra("id",id);

        // The id as request code keeps each waiting job's PendingIntent separate; flags 0 reuse an
        // existing one with the same id and action.
        return PendingIntent.getBroadcast(app, id, intent, 0);
    }


    /**
     * Classe interna de funções de retorno VideoKit
     */
    private class VideoKitCallback implements VideoKit.Callback {

        /**
         * Progress is only logged; the notification's progress bar stays indeterminate.
         */
        public void onProgress(int result, int code, int total, String path) {

            log("executed!! result="+ result +" cmd="+ code +"/"+ total +" filepath=" + path);
        }

        public void onFinished(int id, String resPath) {

            log("Congratulations!! execId=" + id + " filepath=" + resPath);

            // Reuses the params the worker stored under this id, which keeps the package, class
            // and flags for the tap target.
            NotificationParams notificationParams = paramsById.get(id);
            // Moving from the fixed processing id to the startId posts the result as its own
            // entry. The foreground entry remains until the next job updates it or the relax timer
            // removes it.
            notificationParams.setId(id);

            notificationParams.setSound(true);
            notificationParams.setForeground(false);

            notificationParams.setMessage(getString(R.string.videokit_notification_completion, id));

            notificationParams.setFilePath(resPath);
            notificationParams.setFileName(FileUtil.getFileName(resPath));

            // Lets a tap dismiss the completion entry.
            notificationParams.setAutoCancel(true);
            showNotification(notificationParams);

            //  Remover interino Parâmetros
            paramsById.remove(id);

            // The next job the worker takes sets this flag again.
            encoding = false;


            // Only a result whose extension string equals ".mp4" is registered with the content
            // provider as video/mp4.
            if (FileUtil.getExtension(resPath).equals(".mp4")) {

                FileUtil.registFileToContentProvider(
                        getApplicationContext(),
                        resPath,
                        "video/mp4",
                        null);
            }

            // Transmita a transmissão "encode apurado"
            Intent intent = new Intent();
            intent.setAction(ACTION_ENCODE_FINISHED);
            sendBroadcast(intent);
        }
    }


    /**
     * Exportar class interna de Service
     */
    public class VideoEncodeBinder extends Binder {
    }


    /**
     * Classe interna TimerTask execução de retard
     */
    private class RelaxTimerTask extends TimerTask {

        /**
         * Runs on the Timer's own thread, not the main thread.
         */
        @Override
        public void run() {

            stopForegroundNotification();

            // Se não houver trabalho, está desligado
            stopSelf();
        }

    }


    /**
     * Messages go to logcat under the VideoEncoder tag only when debugLogging is true.
     */
    private void log(String message){
        if (this.debugLogging){
            Log.d("VideoEncoder", message);
        }
    }

}
