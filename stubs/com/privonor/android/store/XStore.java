/*
 * Stand-in for the maker's store module facade (XStore): creates orders, pages through the
 * catalogue, reads orders, the invoice status of a payment token, and the user's events. It works
 * on the shared ServiceState and answers at once, on the calling thread. Calls are authorised by
 * the user's token (ServiceState.userOf); an order may also be read with its payment token. Errors
 * carry a bracketed store code at the start of the message. Nothing here pays an order.
 */
package com.privonor.android.store;

import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.CreateOrderResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class XStore {
    /** The type of the events that report a purchase. */
    public static final String EVENT_TYPE_PURCHASE = "purchase";

    private static final String ERROR_UNAUTHORIZED = "[0401-1501] Authorization failed: the token is missing or has expired";

    private XStore() {
    }

    /** Receives the answer of a store call. */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(Throwable throwable, String errorMessage);
    }

    /** An invoice of an order, as the invoice status query answers it. */
    public static final class Invoice {
        private final InvoicesDataResponse.Status status;
        private final long invoiceId;
        private final Long completedOrderId;

        Invoice(InvoicesDataResponse.Status status, long invoiceId, Long completedOrderId) {
            this.status = status;
            this.invoiceId = invoiceId;
            this.completedOrderId = completedOrderId;
        }

        public InvoicesDataResponse.Status getStatus() {
            return status;
        }

        public long getInvoiceId() {
            return invoiceId;
        }

        /** The store order the invoice completed, or null. */
        public Long getCompletedOrderId() {
            return completedOrderId;
        }
    }

    /** An event of the user, as the event query answers it. */
    public static final class Event {
        private final int id;
        private final String type;
        private final String sku;
        private final Long orderId;
        private final Long invoiceId;
        private final boolean free;

        Event(int id, String type, String sku, Long orderId, Long invoiceId, boolean free) {
            this.id = id;
            this.type = type;
            this.sku = sku;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.free = free;
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getSku() {
            return sku;
        }

        public Long getOrderId() {
            return orderId;
        }

        public Long getInvoiceId() {
            return invoiceId;
        }

        /** Whether the purchased item is free in the catalogue. */
        public boolean isFree() {
            return free;
        }
    }

    /**
     * Creates an order for the item for the token's user, in the sandbox or live environment the
     * options name. Each order holds one unit.
     */
    public static void createOrderBySku(String projectId, String token, String sku, PaymentOptions options,
                                        long quantity, String externalTransactionToken,
                                        Callback<CreateOrderResponse> callback) {
        final String user = ServiceState.userOf(token);
        if (user == null) {
            callback.onError(null, ERROR_UNAUTHORIZED);
            return;
        }
        if (ServiceState.catalogueItem(sku) == null) {
            callback.onError(null, "[0401-4001] Item not found (sku=" + sku + ")");
            return;
        }
        final ServiceState.Order order = ServiceState.createOrder(user, sku, options.isSandbox());
        callback.onSuccess(new CreateOrderResponse(order.orderId, order.paymentToken));
    }

    /**
     * One page of the catalogue, in the file's order. The catalogue has no personalisation rules,
     * so the personalised catalogue (personalizedOnly) is the whole catalogue. The geo locale, when
     * requested, is the device's default locale, which stands in for the user's location.
     */
    public static void getVirtualItems(String projectId, String token, int limit, int offset, String locale,
                                       List<String> additionalFields, String country, boolean requestGeoLocale,
                                       boolean personalizedOnly, Callback<VirtualItemsResponse> callback) {
        if (ServiceState.userOf(token) == null) {
            callback.onError(null, ERROR_UNAUTHORIZED);
            return;
        }
        final List<JSONObject> catalogue = ServiceState.catalogue();
        final List<VirtualItemsResponse.Item> items = new ArrayList<>();
        for (int i = Math.max(0, offset); i < catalogue.size() && i < offset + limit; i++) {
            items.add(new VirtualItemsResponse.Item(catalogue.get(i)));
        }
        callback.onSuccess(new VirtualItemsResponse(items, offset + limit < catalogue.size(),
                requestGeoLocale ? Locale.getDefault() : null));
    }

    /**
     * The order, for a token of its user or for its own payment token. An unpaid order is CREATED,
     * a paid one PAID.
     */
    public static void getOrder(String projectId, String token, long orderId, Callback<OrderResponse> callback) {
        final ServiceState.Order order = ServiceState.orderById(orderId);
        if (order == null || token == null
                || !(order.user.equals(ServiceState.userOf(token)) || order.paymentToken.equals(token))) {
            callback.onError(null, "[0404-4001] Order not found (order_id=" + orderId + ")");
            return;
        }
        callback.onSuccess(new OrderResponse(order.isPaid() ? OrderResponse.Status.PAID : OrderResponse.Status.CREATED,
                Collections.singletonList(order.sku)));
    }

    /**
     * The invoices of the order that the payment token pays, in the given environment. An unpaid
     * order has none; a paid one has one, DONE, that completed the order.
     */
    public static void getInvoicesStatus(String paymentToken, boolean sandbox, Callback<List<Invoice>> callback) {
        final ServiceState.Order order = ServiceState.orderByPaymentToken(paymentToken);
        if (order == null || order.sandbox != sandbox) {
            callback.onError(null, "[0404-4002] No order is paid with this token");
            return;
        }
        callback.onSuccess(order.isPaid()
                ? Collections.singletonList(new Invoice(InvoicesDataResponse.Status.DONE, order.invoiceId, order.orderId))
                : Collections.emptyList());
    }

    /**
     * The token's user's events of the given environment that were not handed out before: one
     * purchase event for each paid order, oldest first. The event ID is the order ID.
     */
    public static void getEvents(String projectId, String token, boolean sandbox, Callback<List<Event>> callback) {
        final String user = ServiceState.userOf(token);
        if (user == null) {
            callback.onError(null, ERROR_UNAUTHORIZED);
            return;
        }
        final List<Event> events = new ArrayList<>();
        for (ServiceState.Order order : ServiceState.takePurchaseEvents(user, sandbox)) {
            final JSONObject item = ServiceState.catalogueItem(order.sku);
            events.add(new Event((int) order.orderId, EVENT_TYPE_PURCHASE, order.sku, order.orderId, order.invoiceId,
                    item != null && item.optBoolean("is_free", false)));
        }
        callback.onSuccess(events);
    }
}
