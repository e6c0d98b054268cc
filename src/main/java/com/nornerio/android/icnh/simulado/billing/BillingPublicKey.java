package com.nornerio.android.icnh.simulado.billing;

//TODO Add your google play public key here
public class BillingPublicKey {

    /**
     * Compile-time constant, so other classes copy its value in; recompile them after changing it.
     */
    public static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
