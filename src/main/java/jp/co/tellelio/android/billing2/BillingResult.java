package jp.co.tellelio.android.billing2;

/**
 * A billing answer: Google Play's response code and its message.
 */
public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
