/*
 * Station logic for a skillet that exposes its single stored stack as the "pan" slot. Ordinary
 * slot moves are refused; placing, tossing and taking happen only through custom actions. Each
 * action calls into SkilletCooking and emits an effect for clients. The frying progress is
 * republished into the station state after every action and every tick. Progress values are
 * rounded to a fixed step, so the state changes, and is sent, only at step boundaries.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.platform.Platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/**
 * Station logic for the skillet: placing, tossing and taking food through custom
 * actions, and publishing the frying progress in the station state.
 */
public final class SkilletLogic implements StationLogic {
    /** Grain of the published frying progress. */
    private static final float STEP = 0.03125F;

    /**
     * The station's block entity, cast once here; a station whose block entity is not a
     * SkilletBlockEntity fails at construction.
     */
    private final SkilletBlockEntity skillet;

    public SkilletLogic(StationContext station) {
        this.skillet = (SkilletBlockEntity) station.blockEntity();
        // The "pan" slot reads the skillet's stored stack on every access, so it always reflects
        // the skillet. Writes go through Platform.setItem, and the index is ignored because there
        // is one slot.
        station.state().bindSlots("pan", new SlotStorage() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public ItemStack get(int i) {
                return SkilletLogic.this.skillet.getStoredStack();
            }

            @Override
            public void set(int i, ItemStack stack) {
                Platform.INSTANCE.setItem(SkilletLogic.this.skillet, stack);
            }
        });
    }

    @Override
    public boolean mayPlace(StationContext ctx, Player player, SlotRef s, ItemStack stack) {
        // Direct placing into the slot is always refused, so food enters only through the "place"
        // action, which checks takes and batch limits.
        return false;
    }

    @Override
    public boolean mayTake(StationContext ctx, Player player, SlotRef s) {
        // Direct taking is refused as well; food leaves only through the "take" action.
        return false;
    }

    @Override
    public void tick(StationContext ctx) {
        publish(ctx);
    }

    @Override
    public void onCustomAction(StationContext ctx, Player player, String id, CompoundTag data) {
        switch (id) {
            // A missing "from" key becomes -1, meaning the cursor stack is used.
            case "place" -> place(ctx, player, data.getBoolean("one"), data.contains("from") ? data.getInt("from") : -1);
            case "toss" -> toss(ctx, player, data.getFloat("strength"));
            case "take" -> take(ctx, player);
            default -> {
            }
        }
        // The state is published right after each action, so clients need not wait for the next
        // tick.
        publish(ctx);
    }

    /** Moves food from inventory slot {@code from}, or from the cursor when it is negative, into the pan. */
    private void place(StationContext ctx, Player player, boolean one, int from) {
        // Only the main inventory, slots 0 to 35, may be a source.
        if (from >= 36) {
            return;
        }
        ItemStack carried = from >= 0 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
        if (carried.isEmpty()) {
            return;
        }
        boolean wasEmpty = skillet.getStoredStack().isEmpty();
        if (!SkilletCooking.place(skillet, player, carried, one)) {
            CompoundTag info = new CompoundTag();
            info.put("stack", carried.copyWithCount(1).saveOptional(ctx.level().registryAccess()));
            // A refused placement sends a single piece of the stack so clients can show what was
            // rejected.
            ctx.effect(SkilletStation.EFFECT_REFUSED, "pan", info);
            return;
        }
        // write the shrunken stack back
        if (from >= 0) {
            // A stack emptied by the move is written as ItemStack.EMPTY.
            player.getInventory().setItem(from, carried.isEmpty() ? ItemStack.EMPTY : carried);
        } else {
            player.inventoryMenu.setCarried(carried);
        }
        CompoundTag batch = new CompoundTag();
        // whether food was already in the pan
        batch.putBoolean("one", !wasEmpty);
        ctx.effect(SkilletStation.EFFECT_PLACED, "pan", batch);
    }

    private void toss(StationContext ctx, Player player, float strength) {
        if (SkilletCooking.turn(skillet, player)) {
            CompoundTag data = new CompoundTag();
            // Toss strength is clamped to 0–1 before it goes to clients.
            data.putFloat("strength", Math.max(0, Math.min(1, strength)));
            ctx.effect(SkilletStation.EFFECT_TOSSED, "pan", data);
        } else if (!skillet.getStoredStack().isEmpty()) {
            // too soon after the last turn, or nothing left to cook
            ctx.effect(SkilletStation.EFFECT_UNTOSSED, "pan", new CompoundTag());
        }
    }

    /**
     * Taking always clears the pan and resets the state to the skillet's own timing, even before
     * the food is fully cooked.
     */
    private void take(StationContext ctx, Player player) {
        ItemStack taken = SkilletCooking.take(skillet);
        if (taken.isEmpty()) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.put("stack", taken.saveOptional(ctx.level().registryAccess()));
        ctx.effect(SkilletStation.EFFECT_TAKEN, "pan", data);
        // what doesn't fit in the inventory is dropped
        if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
    }

    private void publish(StationContext ctx) {
        StationState state = ctx.state();
        Frying frying = SkilletCooking.frying(skillet);
        CompoundTag data = new CompoundTag();
        // Frying fields are written only while food is in the pan; otherwise just the heat flag is
        // sent.
        if (!skillet.getStoredStack().isEmpty()) {
            data.putFloat("down", steps(frying.down()));
            data.putFloat("up", steps(frying.up()));
            // The batch is reported between 1 and BATCH, matching how fry clamps it.
            data.putInt("batch", Math.max(1, Math.min(skillet.getStoredStack().getCount(), SkilletCooking.BATCH)));
            data.putBoolean("by_hand", frying.byHand());
        }
        data.putBoolean("heated", skillet.isHeated());
        // set only when changed
        if (!data.equals(state.data())) {
            state.setData(data);
        }
    }

    /** Rounds progress down to {@link #STEP}, keeping a finished face at 1. */
    private static float steps(float done) {
        // Example: 0.1 / 0.03125 = 3.2, floored to 3, giving 0.09375. A value of 0.999 publishes
        // 0.96875 until it reaches 1.
        return done >= 1.0F ? 1.0F : (float) Math.floor(done / STEP) * STEP;
    }
}
