/*
 * Stand-in for the maker's sign-in module (Privonor Login): the callback of the login with a social network's access token.
 */
package com.privonor.android.login.callback;

public interface AuthViaSocialTokenCallback {
    void onSuccess();

    void onError(Throwable throwable, String errorMessage);
}
