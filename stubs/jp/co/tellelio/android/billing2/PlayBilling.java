package jp.co.tellelio.android.billing2;

import android.app.Activity;

import jp.co.tellelio.android.billing.ProductCatalog;

/**
 * Stand-in for Google Play's billing service, which can't be had here. It sells only the app's
 * catalog, and answers every purchase as not paid: only a test's own call to grantNextPurchase
 * lets one purchase go through.
 */
public class PlayBilling {

    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;

    private static String granted = null;

    /** For tests only: the next purchase of this product is paid. */
    public static void grantNextPurchase(String sku) {
        granted = sku;
    }

    /**
     * Buys the product, or throws the failure that Google Play answers.
     */
    public static void purchase(Activity activity, String sku) throws BillingFailure {
        if (!ProductCatalog.getProductIds().contains(sku)) {
            throw new BillingFailure(ITEM_UNAVAILABLE, "The product " + sku + " is not sold.");
        }
        if (!sku.equals(granted)) {
            throw new BillingFailure(BILLING_UNAVAILABLE, "The purchase of " + sku + " was not paid: Google Play billing is not available.");
        }
        granted = null;
    }
}
