/*
 * Wraps the BillingService calls in callbacks. queryItems fetches details for each sku into a
 * ProductResult and purchase buys one sku. Each reports a BillingResult whose response is 0 on
 * success. Both call their callback before returning, on the caller's thread, and call it exactly
 * once.
 */
package com.milatra.www.mrchemistry.billing;

import com.android.vending.billing.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Talks to the store's billing service: product details for the products page and purchases for
 * MainActivity. Answers come back through the callbacks.
 */
public class BillingHelper {

    public interface DataCallback {
        void onQueryFinished(BillingResult result, ProductResult productResult);
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(BillingResult result, JSONObject purchase);
    }

    /**
     * Fails as a whole when the store lacks one of the skus.
     */
    public void queryItems(boolean querySkuDetails, List<String> skus, DataCallback callback) {
        ProductResult productResult = new ProductResult();
        // With querySkuDetails false nothing is fetched, and the callback gets success with an
        // empty ProductResult.
        if (querySkuDetails) {
            try {
                // Stops at the first sku the store does not know. For skus a and b where only b is
                // missing, the callback gets a failure and a result that already holds a.
                for (String sku : skus) {
                    JSONObject item = BillingService.getSkuDetails(sku);
                    if (item == null) {
                        callback.onQueryFinished(new BillingResult(4, "item unavailable: " + sku), productResult);
                        return;
                    }
                    productResult.add(new ProductResult.Details(sku, item.getString("title"),
                            item.getString("price"), item.getString("description")));
                }
            } catch (JSONException e) {
                // Any missing field among title, price and description also ends the whole query
                // as a failure.
                callback.onQueryFinished(new BillingResult(6, e.getMessage()), productResult);
                return;
            }
        }
        callback.onQueryFinished(new BillingResult(0, "ok"), productResult);
    }

    public void purchase(String sku, String type, PurchaseCallback callback) {
        // A JSONException leaves purchase null, which is reported the same way as an unpaid
        // purchase.
        JSONObject purchase = null;
        try {
            purchase = BillingService.buy(sku, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onPurchaseFinished(purchase == null ? new BillingResult(1, "not paid")
                : new BillingResult(0, "ok"), purchase);
    }
}
