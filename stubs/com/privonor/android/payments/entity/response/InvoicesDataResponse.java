/*
 * Stand-in for the maker's payments module: the invoice data of a payment token; only the invoice
 * status is used.
 */
package com.privonor.android.payments.entity.response;

public final class InvoicesDataResponse {
    private InvoicesDataResponse() {
    }

    public enum Status {
        DONE,
        CANCELED,
        ERROR;

        /** True once the invoice can no longer change. */
        public boolean isFinishedStatus() {
            return this == DONE || this == CANCELED || this == ERROR;
        }
    }
}
