/*
 * Builds a new mutable list on every call holding the single product id, so callers may change
 * their copy.
 */
package jp.co.tellelio.android.billing;

import java.util.ArrayList;
import java.util.List;

public class ProductCatalog {
    public static List<String> getProductIds() {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("unlimited_pro");
        return productIds;
    }
}
