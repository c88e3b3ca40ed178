/*
 * Stand-in for the maker's inventory module facade (XInventory): lists the signed-in user's
 * inventory and consumes items from it. init takes the project (required) and sets the user's token
 * for the module's later calls. The inventory is derived from the shared ServiceState: one item for
 * each paid order of the user until it is consumed. Answers at once, on the calling thread.
 */
package com.privonor.android.inventory;

import com.privonor.android.store.ServiceState;

import java.util.ArrayList;
import java.util.List;

public final class XInventory {
    private static volatile String token;

    private XInventory() {
    }

    /** Receives the answer of an inventory call. */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(Throwable throwable, String errorMessage);
    }

    /** One unit in the inventory, granted by a paid order. */
    public static final class Item {
        private final String sku;
        private final long orderId;
        private final long invoiceId;

        Item(String sku, long orderId, long invoiceId) {
            this.sku = sku;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
        }

        public String getSku() {
            return sku;
        }

        /** The store order that granted the item. */
        public long getOrderId() {
            return orderId;
        }

        /** The invoice that paid the order. */
        public long getInvoiceId() {
            return invoiceId;
        }
    }

    public static void init(String projectId, String token) {
        if (projectId == null || projectId.isEmpty()) {
            throw new IllegalArgumentException("A project ID is required");
        }
        XInventory.token = token;
    }

    /** A page of the user's inventory, oldest first. */
    public static void getItems(int limit, int offset, Callback<List<Item>> callback) {
        final String user = ServiceState.userOf(token);
        if (user == null) {
            callback.onError(null, "[0401-1501] Authorization failed: the token is missing or has expired");
            return;
        }
        final List<Item> all = new ArrayList<>();
        for (ServiceState.Order order : ServiceState.paidOrders(user)) {
            if (order.remaining() > 0) {
                all.add(new Item(order.sku, order.orderId, order.invoiceId));
            }
        }
        final List<Item> page = new ArrayList<>();
        for (int i = Math.max(0, offset); i < all.size() && i < offset + limit; i++) {
            page.add(all.get(i));
        }
        callback.onSuccess(page);
    }

    /**
     * Consumes one unit of the item: the one the order granted, or, without an order ID, the
     * oldest unit of the SKU.
     */
    public static void consumeItem(String sku, Long orderId, Callback<Void> callback) {
        final String user = ServiceState.userOf(token);
        if (user == null) {
            callback.onError(null, "[0401-1501] Authorization failed: the token is missing or has expired");
            return;
        }
        for (ServiceState.Order order : ServiceState.paidOrders(user)) {
            if (order.sku.equals(sku) && (orderId == null || order.orderId == orderId) && order.consume()) {
                callback.onSuccess(null);
                return;
            }
        }
        callback.onError(null, "[0401-4101] The item is not in the inventory (sku=" + sku
                + (orderId != null ? " order_id=" + orderId : "") + ")");
    }
}
