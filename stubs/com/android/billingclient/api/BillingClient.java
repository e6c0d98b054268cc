// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. Only the members that RemoverAdsActivity calls; the store behind it is PlayStoreStandIn.
// Every listener is called on the calling thread, before the call returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // This stub calls the listener at once with OK; the real client connects asynchronously
        // and can report a failed setup.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        int responseCode = PlayStoreStandIn.responseCode();
        listener.onProductDetailsResponse(new BillingResult(responseCode),
                responseCode == BillingResponseCode.OK
                        ? PlayStoreStandIn.productDetails(params.productList)
                        : Collections.<ProductDetails>emptyList());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // This stub always answers OK with every stored purchase and ignores the requested product
        // type, unlike the real client.
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), PlayStoreStandIn.purchases());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(PlayStoreStandIn.acknowledge(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    /**
     * Returns OK at once; how the flow ends reaches the purchases-updated listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode = PlayStoreStandIn.responseCode();
        if (responseCode != BillingResponseCode.OK) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(responseCode), null);
        } else {
            Purchase purchase = PlayStoreStandIn.endFlow(
                    params.productDetailsParamsList.get(0).productDetails.getProductId());
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(purchase));
            }
        }
        // This stub returns only after the purchases-updated listener has run; the real client
        // reports the flow's outcome later, once the purchase screen closes.
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {

        private PurchasesUpdatedListener purchasesUpdatedListener;

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(purchasesUpdatedListener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
