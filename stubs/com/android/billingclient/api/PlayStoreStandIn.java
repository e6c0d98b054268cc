// Stand-in for the Play Store behind the Google Play Billing stand-in in this folder. It takes no
// payment: the store starts empty and unpaid, and only a test's own call fills it or says how the
// next billing flow ends.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {

    private static final Map<String, String> formattedPrices = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Integer nextFlowPurchaseState;
    private static int responseCode = BillingClient.BillingResponseCode.OK;
    private static int tokenCount;

    private PlayStoreStandIn() {
    }

    public static void addProduct(String productId, String formattedPrice) {
        formattedPrices.put(productId, formattedPrice);
    }

    public static void addPurchase(String productId, int purchaseState, boolean acknowledged) {
        purchases.add(new Purchase(productId, purchaseState, "token-" + ++tokenCount, acknowledged));
    }

    /**
     * The next billing flow ends with its product held as a purchase in this state, not acknowledged.
     */
    public static void endNextFlowAs(int purchaseState) {
        nextFlowPurchaseState = purchaseState;
    }

    /**
     * From now on the product query and the billing flow's purchase update answer this code.
     */
    public static void answerWith(int responseCode) {
        PlayStoreStandIn.responseCode = responseCode;
    }

    public static void reset() {
        formattedPrices.clear();
        purchases.clear();
        nextFlowPurchaseState = null;
        responseCode = BillingClient.BillingResponseCode.OK;
    }

    static int responseCode() {
        return responseCode;
    }

    static List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            if (formattedPrices.containsKey(product.productId)) {
                details.add(new ProductDetails(product.productId, formattedPrices.get(product.productId)));
            }
        }
        return details;
    }

    static List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    static boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledge();
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a billing flow for the product: null when the user cancels it, which is every flow that
     * no test call has set up.
     */
    static Purchase endFlow(String productId) {
        if (nextFlowPurchaseState == null) {
            return null;
        }
        addPurchase(productId, nextFlowPurchaseState, false);
        nextFlowPurchaseState = null;
        return purchases.get(purchases.size() - 1);
    }
}
