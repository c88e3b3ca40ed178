/*
 * Stand-in for the maker's store module: a store order as the store's order query answers it.
 */
package com.privonor.android.store.entity.response.order;

import java.util.List;

public final class OrderResponse {
    /** The order's status in the store. */
    public enum Status {
        CREATED,
        PAID,
        DONE
    }

    private final Status status;
    private final List<String> skus;

    public OrderResponse(Status status, List<String> skus) {
        this.status = status;
        this.skus = skus;
    }

    public Status getStatus() {
        return status;
    }

    /** The SKUs of the order's items. */
    public List<String> getSkus() {
        return skus;
    }
}
