/*
 * Checked exception with an optional message and no cause or extra data.
 */
package jp.co.tellelio.android.billing2;

public class BillingException extends Exception {
    public BillingException() {
    }

    public BillingException(String message) {
        super(message);
    }
}
