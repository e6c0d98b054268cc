/*
 * Holds three fixed product identifier strings, premium, normal and deluxe, as public constants
 * for the billing package to share.
 */
package com.nornerio.android.icnh.simulado.billing;

public class SkusConstants {

    public static final String SKU_PREMIUM = "com.nornerio.android.icnh.simulado.ba.premium";
    public static final String SKU_NORMAL = "com.nornerio.android.icnh.simulado.ba.normal";
    public static final String SKU_DELUXE = "com.nornerio.android.icnh.simulado.ba.deluxe";
}
