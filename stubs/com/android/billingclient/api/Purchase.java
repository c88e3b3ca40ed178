/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, 6.x shape): a purchase (the stand-in never makes one).
 * The real library only works against Play services and the Play Store's billing service,
 * which this machine lacks. The stand-in client connects, answers the billing config with the
 * device locale's country and holds no purchases.
 */
package com.android.billingclient.api;

public final class Purchase {
    private Purchase() {
    }
}
