// Stand-in for the app store's in-app billing service: a product catalogue and purchases.
// Products are what the run adds with addProduct. A purchase is answered unpaid unless a test's
// own call to allowPurchase(sku) let exactly one purchase of that product go through.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingService {
    private static final Map<String, JSONObject> products = new HashMap<>();
    private static final Set<String> allowed = new HashSet<>();
    private static int orders = 0;

    public static void addProduct(String sku, String title, String price, String description) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("title", title)
                .put("price", price).put("description", description));
    }

    public static void allowPurchase(String sku) {
        allowed.add(sku);
    }

    /** The product's details as JSON, or null when the store has no such product. */
    public static JSONObject getSkuDetails(String sku) {
        return products.get(sku);
    }

    /** The purchase as JSON, or null when it was not paid. */
    public static JSONObject buy(String sku, String type) throws JSONException {
        if (!products.containsKey(sku) || !allowed.remove(sku)) return null;
        return new JSONObject().put("orderId", "GPA." + (++orders)).put("productId", sku)
                .put("developerPayload", type).put("purchaseTime", System.currentTimeMillis());
    }
}
