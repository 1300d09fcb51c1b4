/*
 * Marks a served meal as crafted by the serving player by comparing the pot's meal before and
 * after a serve. The call to before must come first, on the same thread as after, because the
 * snapshot is held in a ThreadLocal. The call to after reads the snapshot and clears it, then
 * works out how many items left the pot.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Tracks what a serve takes out of the pot, so that the served meal gets its
 * crafted-by hooks for the serving player.
 */
public final class PotServing {
    /**
     * Per-thread snapshot of the meal, set by before and cleared by after.
     */
    private static final ThreadLocal<ItemStack> MEAL_BEFORE = new ThreadLocal<>();

    private PotServing() {
    }

    /** Records the pot's meal before serving; on the client nothing is recorded. */
    public static void before(Level level, BlockPos pos) {
        KitchenPot pot = level.isClientSide() ? null : KitchenPot.of(level.getBlockEntity(pos));
        // The meal is copied because serving may shrink the live stack, which would spoil the
        // comparison. On the client, or without a pot, an empty stack is stored so that after
        // returns early.
        MEAL_BEFORE.set(pot == null ? ItemStack.EMPTY : pot.handson$meal().copy());
    }

    /** Compares the meal with the recorded one and marks what was served as crafted by the player. */
    public static void after(Level level, BlockPos pos, Player player) {
        ItemStack before = MEAL_BEFORE.get();
        // The snapshot is cleared at once, even when nothing is served, so it cannot carry over
        // into a later serve.
        MEAL_BEFORE.remove();
        KitchenPot pot = KitchenPot.of(level.getBlockEntity(pos));
        if (before == null || before.isEmpty() || pot == null) {
            return;
        }
        ItemStack now = pot.handson$meal();
        // a different meal left in the pot means nothing of the recorded one was counted as served
        int served = now.isEmpty() ? before.getCount()
                : ItemStack.isSameItemSameComponents(now, before) ? before.getCount() - now.getCount() : 0;
        if (served > 0) {
            ItemStack serving = before.copyWithCount(served);
            // The hooks run on a copy holding only the served count, not on the pot's stack.
            serving.onCraftedBy(level, player, served);
        }
    }
}
