/*
 * Stand-in for the maker's payments module: the PayStation payment token that opens the payment
 * page for one order (or the token an app passes in).
 */
package com.privonor.android.payments.data;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return token;
    }
}
