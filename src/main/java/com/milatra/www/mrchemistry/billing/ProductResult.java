/*
 * Holds the store's product details for one query, keyed by sku. Only classes in the billing
 * package can add entries, through the package-private add. A second entry with the same sku
 * replaces the first. getDetails returns null for a sku that was never added, such as one after
 * the point where a query stopped.
 */
package com.milatra.www.mrchemistry.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's details of the products a query asked for, by sku.
 */
public class ProductResult {
    private final Map<String, Details> details = new HashMap<>();

    void add(Details item) {
        details.put(item.sku, item);
    }

    public Details getDetails(String sku) {
        return details.get(sku);
    }

    public static class Details {
        /**
         * The sku is kept only to serve as the map key in add; no getter exposes it.
         */
        private final String sku, title, price, description;

        Details(String sku, String title, String price, String description) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getDescription() {
            return description;
        }
    }
}
