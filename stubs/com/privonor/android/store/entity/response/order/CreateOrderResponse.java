/*
 * Stand-in for the maker's store module: the answer to a create-order request, the new order's ID
 * and its PayStation payment token.
 */
package com.privonor.android.store.entity.response.order;

public final class CreateOrderResponse {
    private final long orderId;
    private final String token;

    public CreateOrderResponse(long orderId, String token) {
        this.orderId = orderId;
        this.token = token;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
