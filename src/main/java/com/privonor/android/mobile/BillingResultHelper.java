/*
 * Holds fixed BillingResult values for common outcomes; each is created once, when the class
 * loads. Several FEATURE_NOT_SUPPORTED entries differ only in their debug message, which names the
 * missing feature, while DEVELOPER_ERROR entries mark mistakes in how the client is called. A
 * newly created result with the same code and message is a different object, so a check by
 * reference would not treat it as a cancel.
 */
package com.privonor.android.mobile;

/**
 * Shared results. USER_CANCELED is one instance that callers compare by reference.
 */
final class BillingResultHelper {

    /**
     * The debug message of OK is empty.
     */
    static final BillingResult OK = BillingResult.create(
            BillingClient.BillingResponseCode.OK, "");
    /**
     * FutureUtils.runWithRetry returns this instance when it sees a cancel before an attempt or a
     * retry.
     */
    static final BillingResult USER_CANCELED = BillingResult.create(
            BillingClient.BillingResponseCode.USER_CANCELED, "The operation has been canceled");
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "The billing client has been closed");
    /**
     * The generic answer for an operation that is not offered at all, such as acknowledgePurchase.
     */
    static final BillingResult NOT_SUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported");
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported");
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported");
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Billing config is not supported");
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Alternative billing only is not supported");
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "In-app messaging is not supported");
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Price change confirmation is not supported");
    /**
     * Uses DEVELOPER_ERROR, unlike the unsupported-feature entries above, so a caller can tell an
     * unrecognized feature from a known but unsupported one.
     */
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");
    /**
     * An empty product list is a DEVELOPER_ERROR, while the next entry answers more than one
     * product with FEATURE_NOT_SUPPORTED.
     */
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "No product was given for the billing flow");
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "A billing flow takes exactly one product");
    /**
     * Returned when a connection is started while an earlier one is still in progress.
     */
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "The client is already connecting");
}
