package jp.tjkapp.adfurikunsdk;

/**
 * Values shared across the SDK.
 */
class Constants {
    static final String LOG_TAG = "adfurikun";
    static final String TAG = "adfurikun_rtb";
    /** The language whose weights count when the device's language has none. */
    static final String DEFAULT_LANGUAGE = "en";
    static final long DEFAULT_CYCLE_TIME_MILLIS = 30000;
    static final int RESULT_DEFAULT = 0;
    static final int RESULT_NO_NETWORK = -6;
}
