package jp.tjkapp.adfurikunsdk;

import java.util.Locale;

/**
 * Finds the class that fetches an ad network's ads.
 */
class ClassNameResolver {

    /** "ydn" gives jp.tjkapp.adfurikunsdk.API_YDN. */
    static String resolve(String adNetworkKey) {
        return ClassNameResolver.class.getPackage().getName() + ".API_" + adNetworkKey.toUpperCase(Locale.ROOT);
    }
}
