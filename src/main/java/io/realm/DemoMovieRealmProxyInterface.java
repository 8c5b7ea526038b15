/*
 * Declares getter and setter pairs for a movie record: file, link and thumbnail URLs, title,
 * sponsor, an int position, a boolean send, and longs point_a and point_b. Each of the nine fields
 * has one getter and one setter of the same type.
 */
package io.realm;

public interface DemoMovieRealmProxyInterface {
    String realmGet$file_url();

    String realmGet$link_url();

    long realmGet$point_a();

    long realmGet$point_b();

    int realmGet$position();

    boolean realmGet$send();

    String realmGet$sponsor();

    String realmGet$thumbnail_url();

    String realmGet$title();

    void realmSet$file_url(String value);

    void realmSet$link_url(String value);

    void realmSet$point_a(long value);

    void realmSet$point_b(long value);

    void realmSet$position(int value);

    void realmSet$send(boolean value);

    void realmSet$sponsor(String value);

    void realmSet$thumbnail_url(String value);

    void realmSet$title(String value);
}
