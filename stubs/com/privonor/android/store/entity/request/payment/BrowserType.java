/*
 * Stand-in for the maker's store module: the kind of browser the payment page opens in, sent with
 * a create-order request.
 */
package com.privonor.android.store.entity.request.payment;

public enum BrowserType {
    EXTERNAL,
    WEB_VIEW,
    CUSTOM_TABS,
    TRUSTED_WEB_ACTIVITY
}
