package com.privonor.android.mobile;

/**
 * The connection state an impl reports. A state that is none of the three counts as closed, and
 * authenticated states count as connected. toString names the state in wrong-state messages.
 */
interface IBillingConnectionState {

    boolean isDisconnected();

    boolean isConnecting();

    boolean isConnected();
}
