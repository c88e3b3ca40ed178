/*
 * Small helpers over java.util.Optional. Each one picks between a function for a present value and
 * a supplier, runnable or constant for an absent one, and runs only the chosen branch.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RequiresApi(24)
final class OptionalUtils {
    @NonNull
    public static <T> boolean contains(@NonNull Optional<T> instance,
        @NonNull Function<T, Boolean> udf) {
        // An empty Optional gives false without calling the predicate; otherwise the predicate's
        // result is returned.
        return fold(instance, udf, () -> false);
    }

    @NonNull
    public static <T, U> U fold(@NonNull Optional<T> instance,
        @NonNull Function<T, ? extends U> udfForValue,
        @NonNull Supplier<? extends U> udfForAbsence) {
        if (instance.isPresent()) {
            return udfForValue.apply(instance.get());
        } else {
            return udfForAbsence.get();
        }
    }

    @NonNull
    public static <T> Optional<T> of(boolean condition, @NonNull Supplier<? extends T> udf) {
        if (condition) {
            // The supplier runs only when condition is true. Because ofNullable is used, a null
            // from the supplier still gives empty.
            return Optional.ofNullable(udf.get());
        } else {
            return Optional.empty();
        }
    }

    @NonNull
    public static <T> Optional<T> or(@NonNull Optional<T> instance,
        @NonNull Supplier<? extends Optional<? extends T>> udf) {
        if (instance.isPresent()) {
            return instance;
        } else {
            // The supplier runs only when instance is empty, and a null return from it throws
            // NullPointerException. The identity map widens Optional<? extends T> to Optional<T>.
            return Objects.requireNonNull(udf.get()).map(Function.identity());
        }
    }

    public static <T> void voidFold(@NonNull Optional<T> instance,
        @NonNull Consumer<T> udfForValue,
        @NonNull Runnable udfForAbsence) {
        // Side-effect form of fold: exactly one of the two callbacks runs.
        if (instance.isPresent()) {
            udfForValue.accept(instance.get());
        } else {
            udfForAbsence.run();
        }
    }
}
