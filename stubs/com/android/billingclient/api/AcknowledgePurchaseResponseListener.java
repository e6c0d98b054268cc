// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. Only the members that RemoverAdsActivity calls; the store behind it is PlayStoreStandIn.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
