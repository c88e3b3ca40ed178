package com.privonor.android.store;

/** Test-only: pays an order of the stand-in service, as a user paying on the real page would. */
public final class TestPayments {
    private TestPayments() {
    }

    public static void pay(String paymentToken) {
        final ServiceState.Order order = ServiceState.orderByPaymentToken(paymentToken);
        synchronized (order) {
            order.paid = true;
        }
    }
}
