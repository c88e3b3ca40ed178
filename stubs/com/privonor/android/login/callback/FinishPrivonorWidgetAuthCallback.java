/*
 * Stand-in for the maker's sign-in module (Privonor Login): the callback of the login widget's
 * outcome.
 */
package com.privonor.android.login.callback;

public interface FinishPrivonorWidgetAuthCallback {
    void onAuthSuccess();

    void onAuthCancelled();

    void onAuthError(Throwable throwable, String errorMessage);
}
