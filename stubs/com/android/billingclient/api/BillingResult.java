// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. Only the members that RemoverAdsActivity calls; the store behind it is PlayStoreStandIn.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
