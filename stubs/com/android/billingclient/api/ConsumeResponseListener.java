/*
 * Stand-in for a Play Billing listener (the store's billing service, not rebuilt).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
