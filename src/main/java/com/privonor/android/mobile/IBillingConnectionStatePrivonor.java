/*
 * Answers the Privonor states' checks by class with instanceof tests, except the connecting check,
 * which asks asConnecting.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * Base of the Privonor impl's states ({@link BillingConnectionStatePrivonor}). The checks answer
 * by the state's class.
 */
abstract class IBillingConnectionStatePrivonor implements IBillingConnectionState {

    public abstract Optional<BillingConnectionStatePrivonor.Connecting> asConnecting();

    boolean isClosed() {
        return this instanceof BillingConnectionStatePrivonor.Closed;
    }

    @Override
    public boolean isDisconnected() {
        return this instanceof BillingConnectionStatePrivonor.Disconnected;
    }

    @Override
    public boolean isConnecting() {
        // A state counts as connecting exactly when its asConnecting gives a value, so each
        // subclass decides this itself.
        return asConnecting().isPresent();
    }

    /**
     * Connected and both authenticated states.
     */
    @Override
    public boolean isConnected() {
        return this instanceof BillingConnectionStatePrivonor.IConnected;
    }

    boolean isAuthenticated() {
        return this instanceof BillingConnectionStatePrivonor.IAuthenticated;
    }

    /**
     * The runnable is skipped only for a closed state. Disconnected and connecting states still
     * run it.
     */
    void ifNotClosed(Runnable runnable) {
        if (!isClosed()) {
            runnable.run();
        }
    }
}
