/*
 * Stand-in for the maker's store module: the SDK part of a create-order request (external
 * transaction token and browser type).
 */
package com.privonor.android.store.entity.request.payment;

public final class SDKTokenSettings {
    private final String externalTransactionToken;
    private final BrowserType browserType;

    public SDKTokenSettings(String externalTransactionToken, BrowserType browserType) {
        this.externalTransactionToken = externalTransactionToken;
        this.browserType = browserType;
    }
}
