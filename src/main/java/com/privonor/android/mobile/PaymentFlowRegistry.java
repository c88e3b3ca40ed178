/*
 * Process-wide registry of payments in progress, keyed by a nonce string and marked as tagged or
 * non-tagged, plus a flag that the process is alive. Static methods on a ConcurrentHashMap let any
 * thread register, remove or query entries.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({ "FieldCanBeLocal" })
final class PaymentFlowRegistry {
    /*package*/ static final String REDIRECT_NONCE_PARAM = "__xrn";

    // Registering a nonce again replaces its type, and removing an unknown nonce does nothing.
    private static final ConcurrentHashMap<String, NonceType> activePaymentNonces = new ConcurrentHashMap<>();

    // Volatile so other threads see the flag. It is only ever set to true.
    private static volatile boolean processAlive = false;

    private PaymentFlowRegistry() {  }

    // Checks the key only, so this is true for any registered nonce of either type.
    public static boolean containsTaggedActivePayment(@NonNull String nonce) {
        return activePaymentNonces.containsKey(nonce);
    }

    public static boolean hasNonTaggedActivePayments() {
        // containsValue scans every entry to find a non-tagged one.
        return activePaymentNonces.containsValue(NonceType.NON_TAGGED);
    }

    public static boolean isPaymentFlowActive() {
        return !activePaymentNonces.isEmpty();
    }

    public static boolean isProcessAlive() {
        return processAlive;
    }

    public static void markProcessAlive() {
        // No method sets the flag back to false, so once marked it stays true for the life of the
        // process.
        processAlive = true;
    }

    public static void registerPayment(@NonNull String nonce, NonceType type) {
        activePaymentNonces.put(nonce, type);
    }

    public static void unregisterPayment(@NonNull String nonce) {
        activePaymentNonces.remove(nonce);
    }

    /*package*/ enum NonceType {
        TAGGED,

        NON_TAGGED,
    }
}
