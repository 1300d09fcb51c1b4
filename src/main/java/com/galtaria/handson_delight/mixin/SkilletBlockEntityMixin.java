/*
 * Lets the skillet hand its cooking over to hand frying, keeping that progress in a Frying held on
 * each skillet and shared through the FryingPan interface. The HEAD hook on cookAndOutputItems
 * gives SkilletCooking.fry the first say and cancels Farmer's Delight's cooking when fry returns
 * true. handson$cookOneNow sets the cookingNow flag so that its own call to cookAndOutputItems
 * passes that hook and runs the real cooking. Each cooking tick first runs SkilletCooking.check.
 * Filling an empty pan marks the Frying, and the Frying is saved and loaded under its own key.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.station.Frying;
import com.galtaria.handson_delight.station.FryingPan;
import com.galtaria.handson_delight.station.SkilletCooking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/**
 * Lets the skillet be fried by hand, keeping that progress in a {@link Frying}.
 */
@Mixin(SkilletBlockEntity.class)
abstract class SkilletBlockEntityMixin implements FryingPan {

    /**
     * Key of the Frying's data in the block entity tag; it is written only when the Frying saves
     * something.
     */
    @Unique
    private static final String FRYING = "handson_delight:frying";

    /**
     * Skillet's elapsed cooking ticks; handson$cookOneNow raises it and
     * handson$farmersDelightsTime resets it.
     */
    @Shadow(remap = false) private int cookingTime;

    @Shadow(remap = false) private int cookingTimeTotal;

    @Shadow(remap = false) private int fireAspectLevel;

    @Shadow(remap = false)
    private void cookAndOutputItems(ItemStack stack, Level level) {
        // Mixin links this shadow to the skillet's own method, so this body is never the one that
        // runs.
        throw new AssertionError();
    }

    /**
     * True only during handson$cookOneNow's call, so the cookAndOutputItems hook lets the real
     * cooking through instead of sending it back to fry.
     */
    @Unique
    private boolean cookingNow;

    @Unique
    private final Frying frying = new Frying();

    @Override
    public Frying handson$frying() {
        return this.frying;
    }

    @Override
    public int handson$fireAspect() {
        return this.fireAspectLevel;
    }

    @Override
    public void handson$cookOneNow(Level level) {
        // Raises elapsed time to at least the total: 40 with a total of 200 becomes 200, while 250
        // stays 250.
        this.cookingTime = Math.max(this.cookingTime, this.cookingTimeTotal);
        this.cookingNow = true;
        try {
            this.cookAndOutputItems(((SkilletBlockEntity) (Object) this).getStoredStack(), level);
        } finally {
            this.cookingNow = false;
        }
    }

    @Override
    public void handson$farmersDelightsTime(int ticks) {
        // Restarts the count from zero with the given ticks as the new total.
        this.cookingTime = 0;
        this.cookingTimeTotal = ticks;
    }

    @Inject(method = "cookAndOutputItems", at = @At("HEAD"), cancellable = true, remap = false)
    private void handson$fryByHand(ItemStack stack, Level level, CallbackInfo callback) {
        // Reentry from handson$cookOneNow: leaves fry out and lets the original cooking run.
        if (this.cookingNow) {
            return;
        }
        if (SkilletCooking.fry((SkilletBlockEntity) (Object) this, stack)) {
            callback.cancel();
        }
    }

    /**
     * Checks the pan each tick, so that an emptied pan starts over.
     */
    @Inject(method = "cookingTick", at = @At("HEAD"), remap = false)
    private static void handson$startOverWhenEmpty(Level level, BlockPos pos, BlockState state,
            SkilletBlockEntity skillet, CallbackInfo callback) {
        // cookingTick is static and receives the skillet, so the hook is static too and runs
        // before the skillet's own tick work.
        SkilletCooking.check(skillet);
    }

    /**
     * An empty pan filled through Farmer's Delight is marked as cooking its way.
     */
    @Inject(method = "addItemToCook", at = @At("HEAD"), remap = false)
    private void handson$farmersDelightsWay(ItemStack stack, Player player,
            CallbackInfoReturnable<ItemStack> callback) {
        // Read at HEAD, before the item goes in, so only filling an empty pan marks the Frying;
        // adding to a stack already there leaves it as it is.
        if (((SkilletBlockEntity) (Object) this).getStoredStack().isEmpty()) {
            this.frying.farmersDelightsWay();
        }
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void handson$saveFrying(CompoundTag tag, HolderLookup.Provider registries,
            CallbackInfo callback) {
        CompoundTag frying = new CompoundTag();
        this.frying.save(frying);
        // An empty Frying writes no key, so a skillet that was never fried by hand saves without
        // it.
        if (!frying.isEmpty()) tag.put(FRYING, frying);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void handson$loadFrying(CompoundTag tag, HolderLookup.Provider registries,
            CallbackInfo callback) {
        // getCompound gives an empty tag when the key is missing, so a save without it loads an
        // empty Frying tag.
        this.frying.load(tag.getCompound(FRYING));
    }
}
