/*
 * Stand-in for the maker's sign-in module (Privonor Login): the callback of the token refresh.
 */
package com.privonor.android.login.callback;

public interface RefreshTokenCallback {
    void onSuccess();

    void onError(Throwable throwable, String errorMessage);
}
