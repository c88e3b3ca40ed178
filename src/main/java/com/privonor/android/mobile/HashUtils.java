package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class HashUtils {
    /**
     * The object's hashCode, or empty for null.
     */
    @NonNull
    static <T> Optional<Integer> computeHashIfNotNull(@Nullable T object) {
        return Optional.ofNullable(object).map(Object::hashCode);
    }

    /**
     * The hash of the list of the elements' present hashes, in order. Empty for a null list, and
     * for a list where no element gives a hash.
     */
    @NonNull
    static <T> Optional<Integer> computeHashIfNotNullList(@Nullable List<T> list, @NonNull Function<T, Optional<Integer>> hashFunction) {
        if (list == null) {
            return Optional.empty();
        }
        final List<Integer> hashes = new ArrayList<>(list.size());
        for (final T element : list) {
            hashFunction.apply(element).ifPresent(hashes::add);
        }
        return hashes.isEmpty() ? Optional.empty() : Optional.of(hashes.hashCode());
    }
}
