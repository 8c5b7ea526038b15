/*
 * Checked exception wrapping a BillingResult; every constructor ends in the one taking a result
 * and a cause, which stores the result for getErrorInfo.
 */
package jp.co.tellelio.android.billing2;

public class BillingFailure extends Exception {
    BillingResult errorInfo;

    public BillingFailure(BillingResult billingResult) {
        this(billingResult, (Exception) null);
    }

    /**
     * The code and message are wrapped in a fresh BillingResult, and the cause stays null.
     */
    public BillingFailure(int code, String message) {
        this(new BillingResult(code, message));
    }

    public BillingFailure(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }

    public BillingFailure(BillingResult billingResult, Exception cause) {
        // The result's message becomes the exception message, so billingResult must not be null.
        super(billingResult.getMessage(), cause);
        this.errorInfo = billingResult;
    }

    public BillingResult getErrorInfo() {
        return this.errorInfo;
    }
}
