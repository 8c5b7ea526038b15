package jp.tjkapp.adfurikunsdk;

/**
 * A result code of an ad or bid request: 0 for success, negative for a failure (-4 no ad, -5
 * error, -7 a bad answer).
 */
class AdError {
    private final int code;

    AdError(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
