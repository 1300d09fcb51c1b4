// Stand-in for Minecraft's NonNullList: only what this project calls.
package net.minecraft.core;

import java.util.ArrayList;

/** A list that takes no nulls. */
public final class NonNullList<E> extends ArrayList<E> {
    public static <E> NonNullList<E> create() {
        return new NonNullList<>();
    }

    @Override
    public boolean add(E e) {
        return super.add(java.util.Objects.requireNonNull(e));
    }
}
