/*
 * Stand-in for the maker's sign-in module (Privonor Login): the callback of the device-ID login.
 */
package com.privonor.android.login.callback;

public interface AuthViaDeviceIdCallback {
    void onSuccess();

    void onError(Throwable throwable, String errorMessage);
}
