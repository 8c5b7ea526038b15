/*
 * Stores one favorite in Realm, keyed by a uri string. It holds a play count, an int start and
 * end, a title, a thumbnail path, a tag, create and update times as longs, and a float rate. Every
 * accessor reads or writes its field unchanged, so the meaning and order of start, end and the two
 * times are left to callers. Realm needs the empty public constructor to build instances when it
 * reads results.
 */
package jp.co.tellelio.android.media.play.slowmotion.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.Required;

public class Favorite extends RealmObject {

    /**
     * Realm refuses a null uri on write, and the index speeds equality lookups by uri.
     */
    @Required
    @Index
    private String uri;
    /**
     * Starts at 0 on a new object; no code here increments it.
     */
    private int playCount;
    private int start;
    private int end;

    private String title;
    private String thumbnailPath;

    private String tag;

    private long createTime;
    private long updateTime;

    private float rate;

    public Favorite() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getTag() {
        return tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long created) {
        this.createTime = created;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

}
