/*
 * A mutable holder of one notification's settings, filled through setters and read back through
 * getters; no method checks or converts a value, so each getter returns what its setter last
 * stored, or the field default (0, false, null) when nothing was set.
 */
package jp.co.tellelio.android.videokit.params;

/**
 * What one encoder notification shows: its id, text, file, tap target and behaviour.
 */
public class NotificationParams {

    /**
     * Nothing here keeps ids distinct, so two objects may carry the same id.
     */
    private int id;
    private boolean sound;
    private boolean waiting;
    private boolean foreground;
    private boolean autoCancel;
    private String message;
    private String packageName;
    private String className;
    private String fileName;
    /**
     * Kept apart from fileName: setting one never updates the other, so a caller that changes the
     * path must set both.
     */
    private String filePath;
    /**
     * An int kept as given, 0 until set; no bits are added or checked here.
     */
    private int flags;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
