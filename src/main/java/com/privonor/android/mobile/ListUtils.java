/*
 * Static helpers for building and combining lists: null-skipping appends, concatenation that
 * reuses an input when the other is empty, appending hash codes of optional values, splitting off
 * the head of a list, and joining elements into delimited strings.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class ListUtils {

    public static <T> void appendIfNotNull(@NonNull final List<T> list, @Nullable final T object) {
        if (object != null) {
            list.add(object);
        }
    }

    public static <T, U> void appendIfNotNull(@NonNull final List<T> list, @Nullable final U object, @NonNull final Function<U, ? extends T> function) {
        if (object != null) {
            // The mapping function runs only for a non-null object, so it never receives null.
            list.add(function.apply(object));
        }
    }

    @NonNull
    public static <T> List<T> append(@NonNull final List<T> src, @NonNull final T object) {
        return concat(src, Collections.singletonList(object));
    }

    @NonNull
    public static <T> List<T> concat(@Nullable final List<T> src, @Nullable final List<T> dst) {
        // When either side is null or empty, the other list object is returned as is and not
        // copied, so the result may be src or dst itself; concat([], [a]) returns that same [a]
        // list, and two nulls give Collections.emptyList().
        if (src == null || src.isEmpty()) {
            return dst != null ? dst : Collections.emptyList();
        } else if (dst == null || dst.isEmpty()) {
            return src;
        }
        // A new list sized for both inputs is allocated only when both have elements.
        final List<T> result = new ArrayList<>(src.size() + dst.size());
        result.addAll(src);
        result.addAll(dst);
        return result;
    }

    public static <T> void appendHashIfNotNull(@NonNull final List<Integer> list, @Nullable final T object) {
        appendIfNotNull(list, object, T::hashCode);
    }

    public static <T> void appendHashIfNotNull(@NonNull final List<Integer> list, @Nullable final T object, @NonNull final Function<T, Optional<Integer>> chainToHashFunction) {
        // Nothing is added when object is null or when the function returns an empty Optional.
        Optional.ofNullable(object).flatMap(chainToHashFunction).ifPresent(list::add);
    }

    public static <T> void appendHashIfNotNullAsList(@NonNull final List<Integer> list, @Nullable final T object, @NonNull final Function<T, List<Integer>> listFunction) {
        // An empty list adds nothing; otherwise the list's own hashCode, which depends on element
        // order, is appended.
        appendHashIfNotNull(list, object, listFunction.andThen(items -> {
            if (items.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(items.hashCode());
        }));
    }

    public static <T> void appendHashIfNotNullList(@NonNull final List<Integer> intList, @Nullable List<T> objectList, @NonNull final Function<T, Optional<Integer>> chainToHashFunction) {
        HashUtils.computeHashIfNotNullList(objectList, chainToHashFunction).ifPresent(intList::add);
    }

    @NonNull
    public static <T> Optional<Pair<T, List<T>>> ejectFirst(@NonNull List<T> src) {
        // Empty input gives an empty Optional. Otherwise the head is paired with a copy of the
        // rest: [a, b, c] has lastIndex 2 and yields (a, [b, c]), and a one-element list yields
        // (a, []). List.copyOf rejects null elements in the tail.
        return OptionalUtils.of(!src.isEmpty(), () -> src).map(list -> {
            int lastIndex = list.size() - 1;
            return Pair.create(list.get(0), lastIndex > 0 ? List.copyOf(list.subList(1, lastIndex + 1)) : Collections.emptyList());
        });
    }

    @NonNull
    public static String reduceToString(@NonNull List<String> list) {
        return reduceToString(list, ",");
    }

    @NonNull
    public static String reduceToString(@NonNull List<String> list, @NonNull String delimiter) {
        // Empty strings before the first non-empty one are dropped, because the accumulator can't
        // tell them apart from the starting value: ["", "b"] gives "b", while ["a", "", "b"] gives
        // "a,,b".
        return list.stream().reduce("", (total, element) -> total.isEmpty() ? element : (total + delimiter + element));
    }

    @NonNull
    public static <T> String reduceToString(@NonNull List<? extends T> list, @NonNull Function<T, String> elementToString) {
        return reduceToString(list, elementToString, ",");
    }

    @NonNull
    public static <T> String reduceToString(@NonNull List<? extends T> list, @NonNull Function<T, String> elementToString, @NonNull String delimiter) {
        // Null elements are skipped; the third argument merges partial results only when the
        // stream runs in parallel.
        return list.stream().reduce(
                "",
                (total, element) -> {
                    if (element != null) {
                        return total.isEmpty() ? elementToString.apply(element) : (total + delimiter + elementToString.apply(element));
                    }
                    return total;
                },
                (total1, total2) -> total1.isEmpty() ? total2 : (total1 + delimiter + total2)
        );
    }

}
