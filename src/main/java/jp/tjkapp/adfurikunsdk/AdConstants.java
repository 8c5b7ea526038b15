package jp.tjkapp.adfurikunsdk;

/**
 * Intervals of the SDK's cached values.
 */
class AdConstants {
    /** How long a fetched advertising id is used before it is fetched again: one day. */
    static final long IDFA_REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;
}
