/*
 * Stores one demo movie in Realm: its position, a title, URLs for the file, thumbnail and link, a
 * sponsor string, two long marks point_a and point_b, and a send flag. Each setter stores its
 * argument unchanged and each getter returns the stored field, so this class checks no ranges and
 * fixes no order between the two marks. Realm builds instances through the empty public
 * constructor and uses the field names, underscores included, as the stored column names.
 */
package jp.co.tellelio.android.media.play.slowmotion.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class DemoMovie extends RealmObject {

    /**
     * The index lets Realm answer equality queries on position without scanning every row.
     */
    @Index
    private int position;
    private String title;
    private String file_url;
    private String thumbnail_url;
    private String link_url;
    private String sponsor;
    private long point_a;
    private long point_b;
    private boolean send;

    public DemoMovie() {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFileUrl(String fileUrl) {
        this.file_url = fileUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnail_url = thumbnailUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.link_url = linkUrl;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public void setPointA(long point) {
        this.point_a = point;
    }

    public void setPointB(long point) {
        this.point_b = point;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public String getTitle() {
        return title;
    }

    public String getFileUrl() {
        return file_url;
    }

    public String getThumbnailUrl() {
        return thumbnail_url;
    }

    public String getLinkUrl() {
        return link_url;
    }

    public long getPointA() {
        return point_a;
    }

    public long getPointB() {
        return point_b;
    }

    public boolean isSend() {
        return send;
    }

    public String getSponsor() {
        return sponsor;
    }
}
