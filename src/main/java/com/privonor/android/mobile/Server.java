package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import com.privonor.android.login.XLogin;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * The calls to the Privonor services that no module of the library wraps: JWT issuing, invoice
 * status and order details. Each goes through the service's module facade.
 */
final class Server {
    /**
     * Issues a JWT for the identity's device under the login UUID. With forceLogoutExistingJWTs
     * every JWT issued before to the same device and login is closed. The library always passes
     * a null payload.
     */
    static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
            RequestJWTIdentity identity,
            LoginUuid loginUuid,
            boolean forceLogoutExistingJWTs,
            @Nullable String payload,
            ExecutorService executorService) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Either.<Error, JWT>right(JWT.of(XLogin.requestJWT(
                        identity.deviceId,
                        loginUuid.value,
                        forceLogoutExistingJWTs,
                        payload)));
            } catch (Exception e) {
                return Either.<Error, JWT>left(Error.of(e, "Failed to request a JWT"));
            }
        }, executorService);
    }

    /**
     * The invoices of the order that the PayStation payment token pays, in the sandbox or live
     * environment. An order that has no invoice has not been paid.
     */
    static CompletableFuture<Either<Error, OrderStatusInfo>> getOrderStatusAsync(
            AccessToken accessToken,
            boolean sandbox,
            ExecutorService executorService) {
        final CompletableFuture<Either<Error, List<XStore.Invoice>>> ret = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> XStore.getInvoicesStatus(accessToken.getToken(), sandbox,
                PrivonorStoreManager.callbackFor(ret)), executorService);
        return ret.thenApply(result -> result.mapRight(storeInvoices -> {
            final List<OrderStatusInfo.Invoice> invoices = new ArrayList<>(storeInvoices.size());
            for (final XStore.Invoice invoice : storeInvoices) {
                invoices.add(new OrderStatusInfo.Invoice(invoice.getStatus(), invoice.getInvoiceId(), invoice.getCompletedOrderId()));
            }
            return new OrderStatusInfo(invoices);
        }));
    }

    /**
     * The store order with the ID, read with its payment token.
     */
    static CompletableFuture<Either<Error, OrderDetails>> getOrderDetailsAsync(
            int orderId,
            ProjectId projectId,
            AccessToken accessToken,
            ExecutorService executorService) {
        final CompletableFuture<Either<Error, OrderResponse>> ret = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> XStore.getOrder(projectId.value, accessToken.getToken(), orderId,
                PrivonorStoreManager.callbackFor(ret)), executorService);
        return ret.thenApply(result -> result.mapRight(order -> {
            final List<NonEmptyString> skus = new ArrayList<>();
            for (final String sku : order.getSkus()) {
                NonEmptyString.of(sku).ifPresent(skus::add);
            }
            return new OrderDetails(skus);
        }));
    }

    /** The invoices of an order. */
    static final class OrderStatusInfo {
        private final List<Invoice> invoices;

        OrderStatusInfo(List<Invoice> invoices) {
            this.invoices = invoices;
        }

        List<Invoice> getInvoices() {
            return invoices;
        }

        static final class Invoice {
            private final InvoicesDataResponse.Status status;
            private final long invoiceId;
            @Nullable
            private final Long completedOrderId;

            /**
             * completedOrderId is the store order the invoice completed, null when there is none.
             */
            Invoice(InvoicesDataResponse.Status status, long invoiceId, @Nullable Long completedOrderId) {
                this.status = status;
                this.invoiceId = invoiceId;
                this.completedOrderId = completedOrderId;
            }

            InvoicesDataResponse.Status getStatus() {
                return status;
            }

            long getInvoiceId() {
                return invoiceId;
            }

            Optional<Long> getCompletedOrderId() {
                return Optional.ofNullable(completedOrderId);
            }
        }
    }

    /** A store order's items. */
    static final class OrderDetails {
        private final List<NonEmptyString> skus;

        OrderDetails(List<NonEmptyString> skus) {
            this.skus = skus;
        }

        List<NonEmptyString> getSkus() {
            return skus;
        }
    }
}
