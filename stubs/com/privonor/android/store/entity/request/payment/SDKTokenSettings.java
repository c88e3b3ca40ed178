/*
 * Stand-in for the maker's store module: the SDK part of a create-order request (external
 * transaction token and browser type). The stand-in store reads none of it, so nothing is kept.
 */
package com.privonor.android.store.entity.request.payment;

public final class SDKTokenSettings {

    public SDKTokenSettings(String externalTransactionToken, BrowserType browserType) {
    }
}
