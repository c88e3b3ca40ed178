/*
 * Stand-in for the maker's payments module: the orientation the payment page is locked to.
 */
package com.privonor.android.payments.ui;

public enum ActivityOrientationLock {
    PORTRAIT,
    LANDSCAPE
}
