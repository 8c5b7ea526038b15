package jp.co.tellelio.android.videokit;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.co.tellelio.android.videokit.util.FileUtil;

/**
 * VideoKit class.
 */
public class VideoKit
{
    /** Limite da fila nativa de codificacao */
    private final int maxQueueSize = 100;

    private volatile Callback callback = null;

    // Interface de retorno
    protected interface Callback {

        void onProgress(int result, int code, int total, String path);
        void onFinished(int id, String path);
    };

    // A fila das tarefas de codificação
    private Queue<String[]> commandQueue = new ArrayDeque<String[]>();

    private String launchPackageName = "";
    private String launchClassName = "";
    private int launchFlags = 0;


    private static VideoKit instance = null;

    /**
     * Construtor
     */
    private VideoKit() {

    }

    /**
     * Lazily creates the singleton and loads the native library. Both happen under the class lock,
     * so concurrent first calls load the library once.
     */
    public static synchronized VideoKit getInstance() {

        if (instance == null) {

            // Native methods work only after this load, so callers obtain the instance through
            // getInstance.
            instance = new VideoKit();

            // Isso tem que rodar no início.
            System.loadLibrary("videokit-19");
        }

        return instance;
    }


    public synchronized void setLaunchPackageName(String packageName) {

        this.launchPackageName = packageName;
    }


    public synchronized void setLaunchClassName(String className) {

        this.launchClassName = className;
    }


    public synchronized void setLaunchFlags(int flags) {

        this.launchFlags = flags;
    }


    /**
     * Queues on the Java side only; execute(Context) drains this queue into the service intent.
     */
    public synchronized void add(String[] cmd) {

        commandQueue.add(cmd);
    }


    /**
     * A tarefa codificada no lote é armazenada em Intentes e pode ser executada como uma fila de espera.
     *
     * processo corrente.O notificado será enviado após a conclusão do processamento.
     */
    public synchronized void execute(Context context)
    {
        Context appContext = context.getApplicationContext();

        // Ativar interno (o VideoEncoder service)
        Intent intent = new Intent(appContext, VideoEncoder.class);
        intent.setAction(VideoEncoder.ACTION_ENCODE_EXECUTE);


        String[] cmd;
        // i numbers the extras cmd0, cmd1, and so on, and ends equal to the command count. An
        // empty queue sends cmd_num 0.
        int i = 0;

        // Remova um da fila
        while((cmd = commandQueue.poll()) != null) {

            // Coloque o lote de código no Intent
            intent.putExtra("cmd" + i, cmd);
            // Overwritten on each pass, so it ends as the file name of the last argument of the
            // last command.
            intent.putExtra("file_name", FileUtil.getFileName(cmd[cmd.length - 1]));

            i++;
        }

        // Quantidades de itens da tarefa a ser executada
        intent.putExtra("cmd_num", i);
        // Launch settings are copied at call time, so later changes do not affect a job already
        // sent.
        intent.putExtra("package_name", launchPackageName);
        intent.putExtra("class_name", launchClassName);
        intent.putExtra("flags", launchFlags);

        appContext.startService(intent);
    }


    /**
     * Codificar la cola existente.
     *
     * @return Codificar o ID
     */
    protected int execute(int id, VideoKit.Callback cb)
    {
        // A null callback keeps the previous one, which also stays in place for later runs.
        if (cb != null) {

            callback = cb;
        }

        int size = this.getQueueSizeJNI();
        // Refuses to run once the native queue holds 100 or more entries. The check is on the
        // native queue, not commandQueue.
        if (size >= maxQueueSize) {

            // Exceção na poluição da fila.
            throw new IllegalStateException("Full queue of Native addJNI.");
        }

        return executeJNI(id);
    }


    /**
     * Processa os argumentos de comando passado diretamente, sem inseri-los na fila.
     *
     * @param args o argumento da linha de comando
     */
    public int run(String[] args) {

        // Bypasses both queues and the service and runs on the caller's thread.
        return runJNI(args);
    }


    /**
     * Recebe o progresso da codificacao vindo do codigo nativo.
     */
    protected synchronized void progressJNI(int result, int code, int total, String path) {

        // Called from native code; progress reports are dropped while no callback is set.
        if (callback == null) return;

        callback.onProgress(result, code, total, path);
    }


    /**
     * Recebe a conclusao da codificacao vindo do codigo nativo.
     */
    protected synchronized void finishJNI(int id, String path) {

        // Completion reports are likewise dropped while no callback is set.
        if (callback == null) return;

        callback.onFinished(id, path);
    }


    //*****************************************************
    // JNIs
    //*****************************************************

    /**
     * Executa a fila nativa de codificacao com o ID informado.
     */
    native protected int executeJNI(int id);


    /**
     * Retornar a quantidade de filas de codificação.
     *
     * @return quantidade de tarefas de codificação
     */
    native protected int getQueueSizeJNI();


    /**
     * Adicionar o argumento da linha de comando na fila.
     */
    native protected int addJNI(String[] args);


    /**
     * Executa os argumentos da linha de comando.
     *
     * @param args argumento da  linha de comando
     */
    native protected int runJNI(String[] args);
}
