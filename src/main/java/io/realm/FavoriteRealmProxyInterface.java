/*
 * Declares getter and setter pairs for a favorite record: uri, title, tag, thumbnail path, a float
 * rate, int playCount, start and end, and long createTime and updateTime. Each of the ten fields
 * has one getter and one setter of matching type.
 */
package io.realm;

public interface FavoriteRealmProxyInterface {
    long realmGet$createTime();

    int realmGet$end();

    int realmGet$playCount();

    float realmGet$rate();

    int realmGet$start();

    String realmGet$tag();

    String realmGet$thumbnailPath();

    String realmGet$title();

    long realmGet$updateTime();

    String realmGet$uri();

    void realmSet$createTime(long value);

    void realmSet$end(int value);

    void realmSet$playCount(int value);

    void realmSet$rate(float value);

    void realmSet$start(int value);

    void realmSet$tag(String value);

    void realmSet$thumbnailPath(String value);

    void realmSet$title(String value);

    void realmSet$updateTime(long value);

    void realmSet$uri(String value);
}
