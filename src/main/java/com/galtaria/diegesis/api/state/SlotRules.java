/*
 * Holds immutable per-group slot rules. Each wither returns a copy through the constructor, so the
 * 1..64 stack cap is checked on every change.
 */
package com.galtaria.diegesis.api.state;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * The rules a station's slot group carries: its stack cap, which items it accepts, whether its
 * contents are returned on close, and whether it takes hand-placed items.
 */
public record SlotRules(int maxStack, Predicate<ItemStack> accepts, boolean returnOnClose, boolean handPlaced) {

    /**
     * Caps stacks at 64, accepts every stack, returns contents on close and does not take
     * hand-placed items.
     */
    public static final SlotRules DEFAULT = new SlotRules(64, stack -> true, true, false);

    public SlotRules {
        if (maxStack < 1 || maxStack > 64) {
            throw new IllegalArgumentException("maxStack must be 1..64, got " + maxStack);
        }
    }

    public SlotRules maxStack(int value) {
        return new SlotRules(value, accepts, returnOnClose, handPlaced);
    }

    public SlotRules accepts(Predicate<ItemStack> value) {
        return new SlotRules(maxStack, value, returnOnClose, handPlaced);
    }

    /** Contents stay when the station closes. */
    public SlotRules kept() {
        return new SlotRules(maxStack, accepts, false, handPlaced);
    }

    /** The slot takes hand-placed items. */
    public SlotRules placed() {
        return new SlotRules(maxStack, accepts, returnOnClose, true);
    }

    /** Effective limit for one item kind: the slot's cap, never more than the item's own. */
    public int limitFor(ItemStack stack) {
        // For a slot capped at 64 holding an item whose own maximum is 16, the limit is 16; a slot
        // capped at 1 gives 1 for any item.
        return Math.min(maxStack, stack.getMaxStackSize());
    }
}
