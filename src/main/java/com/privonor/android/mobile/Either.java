package com.privonor.android.mobile;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Type to represent a value that can have two possible types - a left or a right.
 * By convention, right represents a successful result while left represents an erroneous one.
 *
 * @param <A> - Left
 * @param <B> - Right
 */
public final class Either<A, B> {
    /**
     * These tags are stored in the int field. SOURCE retention means only lint checks them, so the
     * 0 or 1 guarantee rests on every construction site passing one of these constants.
     */
    @IntDef({Type.LEFT, Type.RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {
        int LEFT = 0;
        int RIGHT = 1;
    }

    /**
     * Create an either with a defined left value
     * @param a - Left
     * @param <A> - Left
     * @param <B> - Right
     * @return An {@link Either}
     */
    @NonNull
    public static <A, B> Either<A, B> left(A a) {
        // Null is accepted, so a left may hold null just as leftUnit does.
        return new Either<>(Type.LEFT, a);
    }

    /**
     * Create an either with a void (null) left value
     * @param <B> - Right
     * @return An {@link Either}
     */
    @NonNull
    public static <B> Either<Void, B> leftUnit() {
        // The held value is null, so asLeft on this throws NullPointerException from Optional.of,
        // while getLeft, fold and ifLeft pass the null through.
        return new Either<>(Type.LEFT, null);
    }

    /**
     * Merges a list of eithers into a single either of a list
     * @param values - The list
     * @param <A> - Left
     * @param <B> - Right
     * @return An either of the aggregated list
     */
    @NonNull
    public static <A, B> Either<A, List<B>> merge(@NonNull List<Either<A, B>> values) {
        // Folds the list in order, starting from an empty right list. The first left met is
        // carried through unchanged and later elements are no longer inspected. E.g. [right(1),
        // left(e), right(3)] gives left(e), [right(1), right(2)] gives right([1, 2]) and an empty
        // list gives right([]).
        return values
                .stream()
                .reduce(
                        Either.right(Collections.<B>emptyList()),
                        (result, value) -> result
                                .flatMapRight(rightList -> value.mapRight(newElement -> {
                                    // A fresh list per element leaves earlier accumulators
                                    // untouched. Each step copies the whole prefix, so merging n
                                    // values copies about n²/2 elements.
                                    List<B> tmp = new ArrayList<>(rightList.size() + 1);
                                    tmp.addAll(rightList);
                                    tmp.add(newElement);
                                    return tmp;
                                })),
                        (acc1, acc2) -> acc1.flatMapRight(rightList1 -> acc2.mapRight(rightList2 -> {
                            List<B> tmp = new ArrayList<>(rightList1.size() + rightList2.size());
                            tmp.addAll(rightList1);
                            tmp.addAll(rightList2);
                            return tmp;
                        }))
                );
    }

    /**
     * Create an either from a boolean and callbacks for the left and right sides
     * @param bool - The boolean
     * @param onFalse - The left callback when the boolean is false
     * @param onTrue - The right callback when the boolean is true
     * @param <A> - The left type
     * @param <B> - The right type
     * @return An {@link Either}
     */
    @NonNull
    public static <A, B> Either<A, B> ofBoolean(
            boolean bool,
            @NonNull Supplier<? extends A> onFalse,
            @NonNull Supplier<? extends B> onTrue) {
        // Only the supplier for the branch taken runs, so the other may be costly or have side
        // effects.
        return bool
                ? Either.right(onTrue.get())
                : Either.left(onFalse.get());
    }

    /**
     * Create an either from a nullable value and a callback for the left side when the value is
     * null.
     * @param nullable - Nullable value
     * @param onNull - The callback
     * @param <A> - The left type
     * @param <B> - The right type
     * @return An {@link Either}
     */
    @NonNull
    @SuppressWarnings("optional:method.invocation.invalid")
    public static <A, B> Either<A, B> ofNullable(
            B nullable,
            @NonNull Supplier<? extends A> onNull) {
        // A right built here never holds null. The left holds whatever onNull returns, null
        // included.
        return nullable == null
                ? Either.left(onNull.get())
                : Either.right(nullable);
    }

    /**
     * Create an either from an {@link Optional}
     * @param optional - The optional
     * @param onEmpty - Callback for the left side when empty
     * @param <A> - The left type
     * @param <B> - The right type
     * @return An {@link Either}
     */
    @NonNull
    public static <A, B> Either<A, B> ofOptional(
            @NonNull Optional<B> optional,
            @NonNull Supplier<A> onEmpty) {
        // onEmpty is wrapped in a lambda, so it runs only if the fold takes the empty branch.
        return OptionalUtils.fold(
                optional,
                Either::right,
                () -> Either.left(onEmpty.get()));
    }

    /**
     * Create an either with a defined right value
     * @param b - Right
     * @param <A> - Left
     * @param <B> - Right
     * @return An {@link Either}
     */
    @NonNull
    public static <A, B> Either<A, B> right(B b) {
        return new Either<>(Type.RIGHT, b);
    }

    /**
     * Create an either with a void (null) right value
     * @param <A> - Left
     * @return An {@link Either}
     */
    @NonNull
    public static <A> Either<A, Void> rightUnit() {
        // The held value is null, so asRight on this throws NullPointerException from Optional.of.
        return new Either<>(Type.RIGHT, null);
    }

    /**
     * Set once by the constructor, so an Either never changes side.
     */
    private final int type;

    /**
     * One slot serves both sides. The typed getters cast it without checking type, so getLeft on a
     * right returns the right value under the left type. Any ClassCastException surfaces only
     * where the caller uses it as A.
     */
    @Nullable
    private final Object value;

    /**
     * T only lets either side's value be passed in; no type information about it is kept.
     */
    private <T> Either(@Type int type, @Nullable T value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Get the left value if present
     * @return The left value if present, or an empty optional
     */
    @NonNull
    public Optional<A> asLeft() {
        //noinspection unchecked
        return type == Type.LEFT
                ? Optional.of(getLeft())
                : Optional.empty();
    }

    /**
     * Get the right value if present
     * @return The right value if present, or an empty optional
     */
    @NonNull
    public Optional<B> asRight() {
        //noinspection unchecked
        return type == Type.RIGHT
                ? Optional.of(getRight())
                : Optional.empty();
    }

    /**
     * FlatMap the left branch onto a different result
     * If the type of the either is left, the function is called with the left value as it's only
     * argument. The result of the function is returned. If the type of the either is right, that
     * right value is returned.
     * @param fn - Mapping function for the left value
     * @param <A1> - The new left type
     * @return The resulting either
     */
    @NonNull
    public <A1> Either<A1, B> flatMapLeft(@NonNull Function<A, Either<A1, B>> fn) {
        //noinspection unchecked
        return type == Type.LEFT
                ? fn.apply(getLeft())
                : Either.right(getRight());
    }

    /**
     * FlatMap the right branch onto a different result
     * If the type of the either is right, the function is called with the right value as it's only
     * argument. The result of the function is returned. If the type of the either is left, that
     * left value is returned.
     * @param fn - Mapping function for the right value
     * @param <B1> - The new right type
     * @return The resulting either
     */
    @NonNull
    public <B1> Either<A, B1> flatMapRight(@NonNull Function<B, Either<A, B1>> fn) {
        //noinspection unchecked
        return type == Type.RIGHT
                ? fn.apply(getRight())
                : Either.left(getLeft());
    }

    /**
     * Folds either of the branches by calling the provided functions
     * On left type, the left function is called with the left value, and it's result returned.
     * On right type, the right function is call with the right value, and it's result returned.
     * @param fnLeft - Left branch function
     * @param fnRight - Right branch function
     * @param <U> - The result type of both functions
     * @return The result of the function called
     */
    @NonNull
    public <U> U fold(
            @NonNull Function<A, ? extends U> fnLeft,
            @NonNull Function<B, ? extends U> fnRight) {
        //noinspection unchecked
        return this.type == Type.LEFT
                ? fnLeft.apply(getLeft())
                : fnRight.apply(getRight());
    }

    /**
     * Get the left value without type checks
     * May return a null value if the type is not correct, or the value was a left unit to begin
     * with.
     * @return The left value
     */
    @Nullable
    public A getLeft() {
        //noinspection unchecked
        return (A) value;
    }

    /**
     * Get the left value or the value provided by the callback
     * In case this is a right type, the callback function is called with the right
     * value.
     * @param fn - Mapping function for the case this is a right type
     * @return The left value
     */
    @Nullable
    public A getLeftOr(@NonNull Function<B, A> fn) {
        // On a left the value is returned as is. On a right, fn maps the right value to an A.
        return fold(a -> a, fn);
    }

    /**
     * Get the left value or throw
     * @return The left value
     * @throws IllegalStateException - When it's not a left type
     */
    @NonNull
    public A getLeftOrThrow() throws IllegalStateException {
        if(!isLeft()) throw new IllegalStateException("Either is not left");
        return getLeft();
    }

    /**
     * Get the right value without type checks
     * May return a null value if the type is not correct, or the value was a right unit to begin
     * with.
     * @return The right value
     */
    @Nullable
    public B getRight() {
        //noinspection unchecked
        return (B) value;
    }

    /**
     * Get the right value or a default value
     * If this is a left type, returns the parameter
     * @param def - The default value
     * @return The right value
     * @see Either#getRightOr(Function)
     */
    @Nullable
    public B getRightOr(B def) {
        // def is evaluated before the call and returned unchanged on a left, even when null. This
        // differs from the Function overload, which computes its result only on a left.
        return fold(a -> def, b -> b);
    }

    /**
     * Get the right value or a value produced by a callback function
     * If this is a left type, returns the result of the callback function
     * @param fn - A mapping function for the left type
     * @return The right value
     */
    @Nullable
    public B getRightOr(@NonNull Function<A, B> fn) {
        return fold(fn, b -> b);
    }

    /**
     * Get the right value or throw
     * @return The right value
     * @throws IllegalStateException - When it's not a right type
     */
    public B getRightOrThrow() throws IllegalStateException {
        // This checks the side only. A right holding null, as from rightUnit, returns null.
        if(!isRight()) throw new IllegalStateException("Either is not right");
        return getRight();
    }

    /**
     * Call a callback function with the left value if the type is left
     * @param consumer - The consumer function
     */
    public void ifLeft(@NonNull Consumer<? super A> consumer) {
        // On a right the consumer never runs.
        if(type == Type.LEFT) {
            //noinspection unchecked
            consumer.accept(getLeft());
        }
    }

    /**
     * Call a callback function with the right value if the type is right
     * @param consumer - The consumer function
     */
    public void ifRight(@NonNull Consumer<? super B> consumer) {
        // On a left the consumer never runs.
        if(type == Type.RIGHT) {
            //noinspection unchecked
            consumer.accept(getRight());
        }
    }

    /**
     * Check whether this is a left type
     * @return True if it's a left type, false otherwise
     */
    public boolean isLeft() {
        return type == Type.LEFT;
    }

    /**
     * Check whether this is a right type
     * @return True if it's a right type, false otherwise
     */
    public boolean isRight() {
        return type == Type.RIGHT;
    }

    /**
     * Map both branches onto different results
     * @param fnL - A mapping function for the left branch
     * @param fnR - A mapping function for the right branch
     * @param <A1> - The new left result type
     * @param <B1> - The new right result type
     * @return The resulting either
     */
    @NonNull
    public <A1, B1> Either<A1, B1> mapBoth(
            @NonNull Function<A, A1> fnL,
            @NonNull Function<B, B1> fnR) {
        //noinspection unchecked
        return type == Type.LEFT
                ? Either.left(fnL.apply(getLeft()))
                : Either.right(fnR.apply(getRight()));
    }

    /**
     * Map the left branch onto a different result
     * @param fn - A mapping function for the left value
     * @param <A1> - The new left result type
     * @return The resulting either
     */
    @NonNull
    public <A1> Either<A1, B> mapLeft(@NonNull Function<A, A1> fn) {
        //noinspection unchecked
        return type == Type.LEFT
                ? Either.left(fn.apply(getLeft()))
                : Either.right(getRight());
    }

    /**
     * Map the right branch onto a different result
     * @param fn - A mapping function for the right value
     * @param <B1> - The new right result type
     * @return The resulting either
     */
    @NonNull
    public <B1> Either<A, B1> mapRight(@NonNull Function<B, B1> fn) {
        //noinspection unchecked
        return type == Type.RIGHT
                ? Either.right(fn.apply(getRight()))
                : Either.left(getLeft());
    }

    /**
     * Fold either of the branches by calling either the left or right function with the
     * corresponding value respectively.
     * @param fnLeft - Left branch function
     * @param fnRight - Right branch function
     */
    public void voidFold(
            @NonNull Consumer<? super A> fnLeft,
            @NonNull Consumer<? super B> fnRight) {
        // Exactly one consumer runs, and any type other than LEFT takes the right branch.
        if(this.type == Type.LEFT) {
            //noinspection unchecked
            fnLeft.accept(getLeft());
        } else {
            //noinspection unchecked
            fnRight.accept(getRight());
        }
    }
}
