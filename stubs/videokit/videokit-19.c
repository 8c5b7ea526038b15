/*
 * Stand-in for the native video-encoding core "videokit-19" that VideoKit loads, which no registry
 * serves. Each command is an ffmpeg argument list (without the program name) whose last element is
 * the output path; the work is handed to the machine's ffmpeg, run with no input and no output.
 */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

typedef struct {
    int argc;
    char **argv; /* argv[0] is "ffmpeg", argv[argc] is NULL */
} command;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static command *queue = NULL;
static int queue_size = 0;

static command to_command(JNIEnv *env, jobjectArray args) {
    command cmd;
    cmd.argc = (*env)->GetArrayLength(env, args) + 1;
    cmd.argv = calloc(cmd.argc + 1, sizeof(char *));
    cmd.argv[0] = strdup("ffmpeg");
    for (int i = 1; i < cmd.argc; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i - 1);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        cmd.argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    return cmd;
}

static void free_command(command cmd) {
    for (int i = 0; i < cmd.argc; i++) {
        free(cmd.argv[i]);
    }
    free(cmd.argv);
}

/* Runs ffmpeg and returns its exit status; 127 when it can't be started, -1 when it was killed. */
static int run(command cmd) {
    pid_t pid = fork();
    if (pid < 0) {
        return 127;
    }
    if (pid == 0) {
        int devnull = open("/dev/null", O_RDWR);
        dup2(devnull, 0);
        dup2(devnull, 1);
        dup2(devnull, 2);
        execvp(cmd.argv[0], cmd.argv);
        _exit(127);
    }
    int status;
    if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status)) {
        return -1;
    }
    return WEXITSTATUS(status);
}

JNIEXPORT jint JNICALL Java_jp_co_tellelio_android_videokit_VideoKit_addJNI(JNIEnv *env, jobject thiz, jobjectArray args) {
    command cmd = to_command(env, args);
    pthread_mutex_lock(&lock);
    queue = realloc(queue, (queue_size + 1) * sizeof(command));
    queue[queue_size++] = cmd;
    int size = queue_size;
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jint JNICALL Java_jp_co_tellelio_android_videokit_VideoKit_getQueueSizeJNI(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int size = queue_size;
    pthread_mutex_unlock(&lock);
    return size;
}

/*
 * Runs every queued command in order, reporting progressJNI(result, number, total, output path)
 * after each, then finishJNI(id, last output path) once. Returns the last command's status.
 */
JNIEXPORT jint JNICALL Java_jp_co_tellelio_android_videokit_VideoKit_executeJNI(JNIEnv *env, jobject thiz, jint id) {
    pthread_mutex_lock(&lock);
    command *jobs = queue;
    int total = queue_size;
    queue = NULL;
    queue_size = 0;
    pthread_mutex_unlock(&lock);

    jclass clazz = (*env)->GetObjectClass(env, thiz);
    jmethodID progress = (*env)->GetMethodID(env, clazz, "progressJNI", "(IIILjava/lang/String;)V");
    jmethodID finish = (*env)->GetMethodID(env, clazz, "finishJNI", "(ILjava/lang/String;)V");
    int result = 0;
    jstring path = (*env)->NewStringUTF(env, "");
    for (int i = 0; i < total; i++) {
        result = run(jobs[i]);
        (*env)->DeleteLocalRef(env, path);
        path = (*env)->NewStringUTF(env, jobs[i].argv[jobs[i].argc - 1]);
        (*env)->CallVoidMethod(env, thiz, progress, result, i + 1, total, path);
        free_command(jobs[i]);
    }
    free(jobs);
    (*env)->CallVoidMethod(env, thiz, finish, id, path);
    return result;
}

JNIEXPORT jint JNICALL Java_jp_co_tellelio_android_videokit_VideoKit_runJNI(JNIEnv *env, jobject thiz, jobjectArray args) {
    command cmd = to_command(env, args);
    int result = run(cmd);
    free_command(cmd);
    return result;
}
