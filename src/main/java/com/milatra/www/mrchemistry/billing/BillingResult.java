/*
 * Holds a response code and a message that never change after construction. isFailure treats every
 * nonzero code alike, so BillingHelper's 1, 4 and 6 differ only in their message.
 */
package com.milatra.www.mrchemistry.billing;

/**
 * The store's answer to a query or a purchase: 0 is success, anything else a failure.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != 0;
    }

    public String getMessage() {
        return message;
    }
}
