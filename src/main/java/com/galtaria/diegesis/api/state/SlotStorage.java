/*
 * Abstracts item storage as a fixed-size indexed list; of() maps indexes 0..count-1 onto a
 * contiguous run of a Container's slots.
 */
package com.galtaria.diegesis.api.state;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Where a station's items actually live, behind a minimal get/set interface. */
public interface SlotStorage {

    int size();

    ItemStack get(int index);

    void set(int index, ItemStack stack);

    /** The simplest storage: a window onto a run of a Container's slots. */
    static SlotStorage of(Container container, int start, int count) {
        return new SlotStorage() {
            @Override
            public int size() {
                return count;
            }

            @Override
            public ItemStack get(int index) {
                // The index is offset by start: with start 3, index 1 reads container slot 4.
                return container.getItem(start + index);
            }

            @Override
            public void set(int index, ItemStack stack) {
                container.setItem(start + index, stack);
                // Every write through this window marks the container changed.
                container.setChanged();
            }
        };
    }
}
