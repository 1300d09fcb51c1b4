// Stand-in for Mojang's datafixerupper Either: only what this project calls.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Function;

/**
 * Two Either values holding equal sides are still unequal here, since equals and hashCode are
 * Object's identity versions, unlike datafixerupper's Either, which compares the held values.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, false);
    }

    public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
        return isLeft ? onLeft.apply(left) : onRight.apply(right);
    }

    public Optional<L> left() {
        return isLeft ? Optional.of(left) : Optional.empty();
    }

    public Optional<R> right() {
        return isLeft ? Optional.empty() : Optional.of(right);
    }

    @Override
    public String toString() {
        return isLeft ? "Left[" + left + "]" : "Right[" + right + "]";
    }
}
