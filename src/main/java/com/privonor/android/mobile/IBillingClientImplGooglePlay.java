/*
 * Adapts a wrapped Google Play client to the impl base. The connection checks come from that
 * client's connected flag, and authentication token requests are always answered NOT_SUPPORTED.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Base of the Google Play impls. Holds the connected Google Play client; the connection state
 * follows that client. Google Play issues no authentication token.
 */
abstract class IBillingClientImplGooglePlay extends IBillingClientImpl {

    @NonNull
    private final GooglePlayBillingClient googleClient;

    protected IBillingClientImplGooglePlay(@NonNull GooglePlayBillingClient googleClient,
                                           @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);
        this.googleClient = googleClient;
    }

    @Override
    protected IBillingConnectionState getBillingConnectionState() {
        // The flag is read once here, so the returned state is a snapshot and does not change if
        // the client later connects or disconnects.
        final boolean connected = googleClient.isConnected();
        return new IBillingConnectionState() {
            @Override
            public boolean isDisconnected() {
                return !connected;
            }

            @Override
            public boolean isConnecting() {
                // A connect in progress is never reported, since the wrapped client exposes only a
                // connected flag.
                return false;
            }

            @Override
            public boolean isConnected() {
                return connected;
            }

            @NonNull
            @Override
            public String toString() {
                return connected ? "Connected" : "Disconnected";
            }
        };
    }

    @Override
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        // The callback gets a null token, which IAuthenticationTokenCallback allows on failure.
        scheduleOnMainThread(() -> callback.onAuthenticationTokenReceived(BillingResultHelper.NOT_SUPPORTED, null));
    }
}
