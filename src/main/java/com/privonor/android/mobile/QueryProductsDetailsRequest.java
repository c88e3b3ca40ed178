/*
 * Holds a shared future for a product-details query together with a count of how many callers are
 * waiting on it. The holder is immutable: each change returns a new instance that keeps the same
 * future.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class QueryProductsDetailsRequest
{
    public final CompletableFuture<Either<BillingResult, List<ProductDetails>>> future;
    public final int refCount;

    QueryProductsDetailsRequest(CompletableFuture<Either<BillingResult, List<ProductDetails>>> future) {
        this(future, 1);
    }

    private QueryProductsDetailsRequest(
            CompletableFuture<Either<BillingResult, List<ProductDetails>>> future,
            int refCount
    )
    {
        this.future = future;
        this.refCount = refCount;
    }

    /**
     * For a count of 2 this returns a copy with count 1. For a count of 1 it returns empty, which
     * signals that the last reference is gone.
     */
    public Optional<QueryProductsDetailsRequest> withDecRefCount()
    {
        if (this.refCount > 1) {
            return Optional.of(
                    new QueryProductsDetailsRequest(
                            this.future,
                            this.refCount - 1
                    )
            );
        }

        return Optional.empty();
    }

    public QueryProductsDetailsRequest withIncRefCount()
    {
        return new QueryProductsDetailsRequest(
                this.future,
                this.refCount + 1
        );
    }
}
