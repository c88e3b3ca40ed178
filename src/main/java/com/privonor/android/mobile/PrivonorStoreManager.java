package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.CreateOrderResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Store calls for one authenticated session: orders and the catalogue, through the store module
 * (XStore). Calls are authorised by the latest token handed to updateAuthToken; before the first
 * one they go out without a token and the store refuses them.
 */
final class PrivonorStoreManager {
    private final ProjectId projectId;
    private volatile AuthToken authToken = null;

    PrivonorStoreManager(@NonNull ProjectId projectId) {
        this.projectId = projectId;
    }

    /** Called with every new token; later calls use it. */
    void updateAuthToken(@NonNull AuthToken authToken) {
        this.authToken = authToken;
    }

    @Nullable
    private String getToken() {
        final AuthToken token = authToken;
        return token != null ? token.getToken() : null;
    }

    /**
     * Creates an order for the item. A store error keeps the store's message, which starts with its
     * error code, e.g. "[0401-2000] ...".
     */
    @NonNull
    CompletableFuture<Either<Error, CreateOrderResponse>> createOrderBySkuAsync(@NonNull String sku,
                                                                                @NonNull PaymentOptions options,
                                                                                long quantity,
                                                                                @Nullable String externalTransactionToken) {
        final CompletableFuture<Either<Error, CreateOrderResponse>> ret = new CompletableFuture<>();
        XStore.createOrderBySku(projectId.value, getToken(), sku, options, quantity, externalTransactionToken, callbackFor(ret));
        return ret;
    }

    /**
     * One page of the catalogue: up to limit items from offset on. With requestGeoLocale the store
     * also answers the locale of the user's location.
     */
    @NonNull
    CompletableFuture<Either<Error, VirtualItemsResponse>> queryVirtualItemsAsync(int limit,
                                                                                  int offset,
                                                                                  @Nullable String languageCode,
                                                                                  @Nullable List<String> additionalFields,
                                                                                  @Nullable String countryCode,
                                                                                  boolean requestGeoLocale,
                                                                                  boolean personalizedOnly) {
        final CompletableFuture<Either<Error, VirtualItemsResponse>> ret = new CompletableFuture<>();
        XStore.getVirtualItems(projectId.value, getToken(), limit, offset, languageCode, additionalFields, countryCode,
                requestGeoLocale, personalizedOnly, callbackFor(ret));
        return ret;
    }

    /** The store order with its status. */
    @NonNull
    CompletableFuture<Either<Error, OrderResponse>> queryOrderAsync(long orderId) {
        final CompletableFuture<Either<Error, OrderResponse>> ret = new CompletableFuture<>();
        XStore.getOrder(projectId.value, getToken(), orderId, callbackFor(ret));
        return ret;
    }

    /** Completes the future with the store's answer; an error becomes a left with its message. */
    @NonNull
    static <T> XStore.Callback<T> callbackFor(@NonNull CompletableFuture<Either<Error, T>> future) {
        return new XStore.Callback<T>() {
            @Override
            public void onSuccess(T result) {
                FutureUtils.completeAsRight(future, result);
            }

            @Override
            public void onError(Throwable throwable, String errorMessage) {
                FutureUtils.completeAsLeft(future, Error.forThrowable(errorMessage, throwable));
            }
        };
    }
}
