/*
 * Builds one list by asking a caller-supplied async callback for successive pages at increasing
 * offsets. It stops when a page comes back shorter than the limit or with no items. Each page is
 * appended to one accumulating list, and each continuation runs on the given executor. The public
 * fetch sets the page size to maxItems capped at 50 and unwraps the final result to an Optional
 * list, which is empty when no page returned items.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

@SuppressWarnings("unused")
@RequiresApi(24)
final class PagedFetcher {
    public interface ICallback<U> {
        @NonNull
        CompletableFuture<FetchResult<U>> onFetch(int offset, int limit);
    }

    /**
     * Items may be null; getItems turns that into an empty Optional.
     */
    public abstract static class FetchResult<T> {
        @Nullable
        private final List<T> items;

        protected FetchResult(@Nullable List<T> items) {
            this.items = items;
        }

        @NonNull
        public static <U> FetchResult<U> forContinue(@Nullable List<U> items) {
            return new Continue<>(items);
        }

        @NonNull
        public static <U> FetchResult<U> forFinished() {
            return new Finished<>(null);
        }

        @NonNull
        public static <U> FetchResult<U> forFinished(@Nullable List<U> items) {
            return new Finished<>(items);
        }

        @NonNull
        public Optional<List<T>> getItems() {
            return Optional.ofNullable(this.items);
        }

        public static final class Continue<U> extends FetchResult<U> {
            Continue(@Nullable List<U> items) {
                super(items);
            }
        }

        public static final class Finished<U> extends FetchResult<U> {
            Finished(@Nullable List<U> items) {
                super(items);
            }
        }
    }

    /**
     * Page-size cap used by the public fetch.
     */
    public static final int MAX_ITEM_COUNT_PER_PAGE = 50;

    @NonNull
    private static <T> CompletableFuture<FetchResult<T>> fetch(int offset, int limit,
        @NonNull ExecutorService executor,
        @NonNull ICallback<T> udf,
        @Nullable List<T> fetched) {
        // Called once per page; the next call is made only after this future completes.
        final CompletableFuture<FetchResult<T>> newFetchFuture = udf.onFetch(offset, limit);

        final Optional<List<T>> oAccumulatedFetched = Optional.ofNullable(fetched);

        return FutureUtils.flatMap(newFetchFuture, result -> {
            return OptionalUtils.fold(result.getItems(), newFetched -> {
                final Optional<List<T>> oUpdatedFetched = Optional.of(OptionalUtils.fold(oAccumulatedFetched, previousFetched -> {
                    // The first page's list becomes the accumulator, and later pages are added to
                    // it in place. The callback must therefore return a mutable list, or addAll
                    // throws.
                    previousFetched.addAll(newFetched);
                    return previousFetched;
                }, () -> {
                    return newFetched;
                }));

                // A page shorter than the limit means there is nothing more to fetch.
                if (newFetched.size() < limit) {
                    return CompletableFuture.completedFuture(FetchResult.forFinished(oUpdatedFetched.orElse(null)));
                } else {
                    return fetch(offset + limit, limit, executor, udf, oUpdatedFetched.orElse(null));
                }
            }, () -> {
                // A page with null items ends the loop and returns what was gathered so far, or
                // null if nothing was.
                return CompletableFuture.completedFuture(FetchResult.forFinished(oAccumulatedFetched.orElse(null)));
            });
        }, executor);
    }

    @NonNull
    public static <U> CompletableFuture<Optional<List<U>>> fetch(int maxItems,
        @NonNull ExecutorService executor,
        @NonNull ICallback<U> udf) {
        return FutureUtils.map(fetch(0, Math.min(maxItems, MAX_ITEM_COUNT_PER_PAGE), executor, udf,
            null), FetchResult::getItems, executor);
    }
}
