package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An event of the signed-in user, read from the Privonor service by the event manager. A purchase
 * event ({@link #TYPE_PURCHASE}) names the purchased item and the order and invoice that bought it.
 */
public final class PrivonorEvent {
    /**
     * The type of the events that report a purchase.
     */
    public static final String TYPE_PURCHASE = "purchase";

    private final int id;
    private final String type;
    private final String sku;
    private final Long orderId;
    private final Long invoiceId;
    private final boolean free;

    PrivonorEvent(int id, @NonNull String type, @Nullable String sku, @Nullable Long orderId,
                  @Nullable Long invoiceId, boolean free) {
        this.id = id;
        this.type = type;
        this.sku = sku;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.free = free;
    }

    /**
     * Get the event's ID
     * @return The ID
     */
    public int getId() {
        return id;
    }

    /**
     * Get the event's type, e.g. {@link #TYPE_PURCHASE}
     * @return The type
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * Check whether the event reports a purchase
     * @return True for a purchase event
     */
    public boolean isPurchase() {
        return TYPE_PURCHASE.equals(type);
    }

    /**
     * Get the purchased item's SKU
     * @return The SKU, or null if the event names no item
     */
    @Nullable
    public String getSku() {
        return sku;
    }

    /**
     * Get the store order of the purchase
     * @return The order ID, or null
     */
    @Nullable
    public Long getOrderId() {
        return orderId;
    }

    /**
     * Get the invoice that paid the purchase
     * @return The invoice ID, or null
     */
    @Nullable
    public Long getInvoiceId() {
        return invoiceId;
    }

    /**
     * Check whether the purchased item is free
     * @return True for a free item
     */
    public boolean isFree() {
        return free;
    }

    @NonNull
    @Override
    public String toString() {
        return "PrivonorEvent{id=" + id + ", type=" + type + ", sku=" + sku + ", orderId=" + orderId
                + ", invoiceId=" + invoiceId + ", free=" + free + '}';
    }
}
