/*
 * Stand-in: the in-memory state of the Privonor services (sign-in, store, payments, inventory and
 * events) that the stand-in modules in stubs/ share. It is not the maker's service: it keeps the
 * product catalogue, read from privonor-catalogue.json (the system property
 * "privonor.stub.catalogue" may name another file), the tokens it issued, the orders the store
 * created, and derives from them the invoices, the user's inventory and the purchase events.
 * Every order stays unpaid: nothing here pays one.
 */
package com.privonor.android.store;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ServiceState {
    public static final String CATALOGUE_PROPERTY = "privonor.stub.catalogue";
    private static final String CATALOGUE_RESOURCE = "privonor-catalogue.json";

    /** An order the store created. Its invoice, inventory item and event exist once it is paid. */
    public static final class Order {
        public final long orderId;
        public final long invoiceId;
        public final String sku;
        public final String user;
        /** The PayStation payment token of the order. */
        public final String paymentToken;
        public final boolean sandbox;
        boolean paid;
        int consumed;
        /** Whether the event query has already handed out this order's purchase event. */
        boolean eventTaken;

        Order(long orderId, String sku, String user, boolean sandbox) {
            this.orderId = orderId;
            this.invoiceId = orderId + 500_000L;
            this.sku = sku;
            this.user = user;
            this.sandbox = sandbox;
            this.paymentToken = "pay-" + UUID.randomUUID();
        }

        public synchronized boolean isPaid() {
            return paid;
        }

        /** Units of this order still in the user's inventory. */
        public synchronized int remaining() {
            return paid ? 1 - consumed : 0;
        }

        /** Takes one unit out of the inventory; false when none is left. */
        public synchronized boolean consume() {
            if (remaining() <= 0) {
                return false;
            }
            consumed++;
            return true;
        }
    }

    private static List<JSONObject> catalogue;
    private static final Map<String, String> tokenUsers = new HashMap<>();
    private static final Map<String, Long> tokenExpiries = new HashMap<>();
    private static final Map<Long, Order> orders = new LinkedHashMap<>();
    private static long nextOrderId = 1000L;

    private ServiceState() {
    }

    /** The catalogue's items, as JSON objects in the file's order. */
    public static synchronized List<JSONObject> catalogue() {
        if (catalogue == null) {
            try {
                final String path = System.getProperty(CATALOGUE_PROPERTY);
                try (InputStream in = path != null ? new FileInputStream(path)
                        : ServiceState.class.getClassLoader().getResourceAsStream(CATALOGUE_RESOURCE)) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    final JSONArray items = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONArray("items");
                    final List<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        list.add(items.getJSONObject(i));
                    }
                    catalogue = Collections.unmodifiableList(list);
                }
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in catalogue cannot be read", e);
            }
        }
        return catalogue;
    }

    /** The catalogue item with the SKU, or null. */
    public static synchronized JSONObject catalogueItem(String sku) {
        for (JSONObject item : catalogue()) {
            if (item.optString("sku").equals(sku)) {
                return item;
            }
        }
        return null;
    }

    /** Issues a token for the user, valid for the given number of seconds. */
    public static synchronized String issueToken(String user, long lifetimeSeconds) {
        final String token = "tok-" + UUID.randomUUID();
        tokenUsers.put(token, user);
        tokenExpiries.put(token, System.currentTimeMillis() / 1000L + lifetimeSeconds);
        return token;
    }

    /**
     * Closes every token issued to the user: they stay known, as expired, so that they are not
     * taken for tokens issued elsewhere.
     */
    public static synchronized void revokeTokens(String user) {
        tokenUsers.forEach((token, owner) -> {
            if (owner.equals(user)) {
                tokenExpiries.put(token, 0L);
            }
        });
    }

    /**
     * The user a token stands for: the one it was issued to, or, for a token that this state did
     * not issue (a JWT that the app got elsewhere), the token itself. Null for no token.
     */
    public static synchronized String userOf(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        final Long expiry = tokenExpiries.get(token);
        if (expiry != null && expiry < System.currentTimeMillis() / 1000L) {
            return null;
        }
        return tokenUsers.getOrDefault(token, token);
    }

    /** The expiry (seconds since the epoch) of an issued token, or null. */
    public static synchronized Long expiryOf(String token) {
        return tokenExpiries.get(token);
    }

    public static synchronized Order createOrder(String user, String sku, boolean sandbox) {
        final Order order = new Order(nextOrderId++, sku, user, sandbox);
        orders.put(order.orderId, order);
        return order;
    }

    public static synchronized Order orderById(long orderId) {
        return orders.get(orderId);
    }

    public static synchronized Order orderByPaymentToken(String paymentToken) {
        for (Order order : orders.values()) {
            if (order.paymentToken.equals(paymentToken)) {
                return order;
            }
        }
        return null;
    }

    /**
     * The user's paid orders of the environment (sandbox or live) whose purchase event has not been
     * handed out yet, oldest first. Each is handed out once: it is marked as taken here.
     */
    public static synchronized List<Order> takePurchaseEvents(String user, boolean sandbox) {
        final List<Order> list = new ArrayList<>();
        for (Order order : paidOrders(user)) {
            if (order.sandbox == sandbox && !order.eventTaken) {
                order.eventTaken = true;
                list.add(order);
            }
        }
        return list;
    }

    /** The user's paid orders, oldest first. */
    public static synchronized List<Order> paidOrders(String user) {
        final List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.user.equals(user) && order.isPaid()) {
                list.add(order);
            }
        }
        return list;
    }
}
