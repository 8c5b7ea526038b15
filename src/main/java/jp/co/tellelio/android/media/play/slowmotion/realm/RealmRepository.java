/*
 * Static helpers that store and read Favorite and DemoMovie records in the default Realm, matching
 * a Favorite by the string form of its URI and a DemoMovie by its position. Each write opens a
 * transaction, finds the matching record, changes it and commits; updates aimed at a missing
 * Favorite are skipped without error. Reads run without a transaction, getters return 0, 0.0f, an
 * empty string or null when nothing matches, and the returned records and results stay tied to the
 * Realm instance and thread that produced them.
 */
package jp.co.tellelio.android.media.play.slowmotion.realm;

import android.content.Context;
import android.net.Uri;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import jp.co.tellelio.android.media.play.slowmotion.realm.model.DemoMovie;
import jp.co.tellelio.android.media.play.slowmotion.realm.model.Favorite;

public class RealmRepository {

    /**
     * Returns the default Realm, so every helper here shares one configuration.
     */
    public static Realm getRealm(Context context) {
        return Realm.getDefaultInstance();
    }

    // Favorite
    public static int addFavorite(Context context, Uri uri, long createTime) {
        // Creates a Favorite that holds the URI string and the creation time, committing it in the
        // same transaction as the lookup.
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());
        RealmResults<Favorite> favoriteRealmResults = query.findAll();
        if (favoriteRealmResults.size() < 0) {
            realm.commitTransaction();
            return -1;
        }
        Favorite favorite = realm.createObject(Favorite.class);

        favorite.setUri(uri.toString());
        favorite.setCreateTime(createTime);

        int count = favoriteRealmResults.size();
        realm.commitTransaction();

        return count;
    }

    /**
     * True when at least one Favorite has this URI string; because URIs are compared through
     * toString, two Uri objects with the same text match.
     */
    public static boolean isFavorite(Context context, Uri uri) {
        Realm realm = getRealm(context);
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());
        return query.findFirst() != null;
    }

    /**
     * The results are live and lazy: they reflect later commits and must be read on the thread
     * that made them while the Realm instance is open.
     */
    public static RealmResults<Favorite> getFavorites(Context context) {
        Realm realm = getRealm(context);
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        return query.findAll();
    }

    /**
     * Adds one to the play count of the first matching Favorite and stamps updateTime; with no
     * match it commits an empty transaction and returns 0, so a return of 0 means the URI is not a
     * favorite. Example: a stored count of 4 becomes 5, and 5 is returned.
     */
    public static int incrementPlayCount(Context context, Uri uri, long updateTime) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());
        RealmResults<Favorite> favoriteRealmResults = query.findAll();
        if (favoriteRealmResults.size() < 1) {
            realm.commitTransaction();
            return 0;
        }
        Favorite favorite = favoriteRealmResults.first();
        int playCount = favorite.getPlayCount() + 1;
        favorite.setPlayCount(playCount);
        favorite.setUpdateTime(updateTime);

        realm.commitTransaction();

        return playCount;

    }

    /**
     * Deletes only the first matching record. Its thumbnail file is removed first through
     * Context.deleteFile, which takes a plain name in the app's files directory, so a stored value
     * containing a path separator makes it throw.
     */
    public static void removeFavorite(Context context, Uri uri) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());
        RealmResults<Favorite> results = query.findAll();
        if (results.size() > 0) {
            // The file is deleted before the record, while the stored name can still be read.
            String filename = results.get(0).getThumbnailPath();
            if (filename != null) {
                context.deleteFile(filename);
            }
            results.deleteFromRealm(0);
        }

        realm.commitTransaction();
    }

    /**
     * Start and end are stored exactly as given; a URI without a Favorite is ignored.
     */
    public static void setTrimRange(Context context, Uri uri, int start, int end) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite != null) {
            favorite.setStart(start);
            favorite.setEnd(end);
        }
        realm.commitTransaction();
    }

    public static void setFavoriteRate(Context context, Uri uri, float rate) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite != null) {
            favorite.setRate(rate);
        }
        realm.commitTransaction();
    }

    public static void setFavoriteTitle(Context context, Uri uri, String title) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite != null) {
            favorite.setTitle(title);
        }
        realm.commitTransaction();
    }

    /**
     * An empty string means there is no Favorite; otherwise it returns whatever title is stored.
     */
    public static String getFavoriteTitle(Context context, Uri uri) {
        Realm realm = getRealm(context);
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite == null) {
            return "";
        } else {
            return favorite.getTitle();
        }
    }

    /**
     * removeFavorite later deletes the file at the stored path from app storage.
     */
    public static void setFavoriteThumbnailPath(Context context, Uri uri, String thumbnailPath) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite != null) {
            favorite.setThumbnailPath(thumbnailPath);
        }
        realm.commitTransaction();
    }

    /**
     * Returns 0 both when the Favorite is missing and when its stored start is 0, so callers
     * cannot tell the two apart; getFavoriteEnd and getFavoriteRate behave the same way.
     */
    public static int getFavoriteStart(Context context, Uri uri) {
        Realm realm = getRealm(context);
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite == null) {
            return 0;
        } else {
            return favorite.getStart();
        }
    }

    public static int getFavoriteEnd(Context context, Uri uri) {
        Realm realm = getRealm(context);
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite == null) {
            return 0;
        } else {
            return favorite.getEnd();
        }
    }

    public static float getFavoriteRate(Context context, Uri uri) {
        Realm realm = getRealm(context);
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite == null) {
            return 0.0f;
        } else {
            return favorite.getRate();
        }
    }

    public static void setFavoriteTag(Context context, Uri uri, String tag) {
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<Favorite> query = realm.where(Favorite.class);

        query.equalTo("uri", uri.toString());

        Favorite favorite = query.findFirst();
        if (favorite != null) {
            favorite.setTag(tag);
        }
        realm.commitTransaction();
    }

    // Demo Movie
    public static void saveDemoMovie(Context context, int position, String fileUrl, String title, String thumbnailUrl, String linkUrl, long point_a, long point_b, boolean isSend, String sponsor) {
        // Upserts by position within one transaction: an existing DemoMovie at this position has
        // every field overwritten, and otherwise a new one is created and filled. Example: saving
        // position 2 twice leaves one record that holds the second call's values.
        Realm realm = getRealm(context);
        realm.beginTransaction();
        RealmQuery<DemoMovie> query = realm.where(DemoMovie.class);

        query.equalTo("position", position);
        DemoMovie demoMovie = query.findFirst();
        // exist
        if (demoMovie != null) {
            demoMovie.setPosition(position);
            demoMovie.setTitle(title);
            demoMovie.setFileUrl(fileUrl);

            demoMovie.setThumbnailUrl(thumbnailUrl);
            demoMovie.setLinkUrl(linkUrl);
            demoMovie.setPointA(point_a);
            demoMovie.setPointB(point_b);
            demoMovie.setSend(isSend);
            demoMovie.setSponsor(sponsor);
        } else {
            demoMovie = realm.createObject(DemoMovie.class);
            demoMovie.setPosition(position);
            demoMovie.setFileUrl(fileUrl);
            demoMovie.setTitle(title);
            demoMovie.setThumbnailUrl(thumbnailUrl);
            demoMovie.setLinkUrl(linkUrl);
            demoMovie.setPointA(point_a);
            demoMovie.setPointB(point_b);
            demoMovie.setSend(isSend);
            demoMovie.setSponsor(sponsor);

        }
        realm.commitTransaction();
    }

    /**
     * Returns the managed DemoMovie for the position, or null when none exists.
     */
    public static DemoMovie getDemoMovie(Context context, int position) {
        Realm realm = getRealm(context);
        RealmQuery<DemoMovie> query = realm.where(DemoMovie.class);

        query.equalTo("position", position);

        DemoMovie demoMovie = query.findFirst();
        if (demoMovie == null) {
            return null;
        } else {
            return demoMovie;
        }
    }

}
