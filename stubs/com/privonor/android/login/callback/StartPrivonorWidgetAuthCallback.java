/*
 * Stand-in for the maker's sign-in module (Privonor Login): the callback of opening the login
 * widget.
 */
package com.privonor.android.login.callback;

public interface StartPrivonorWidgetAuthCallback {
    void onAuthStarted();

    void onError(Throwable throwable, String errorMessage);
}
