/*
 * Lets the stove's six places be grilled by hand, keeping per-place state in a Grill and a
 * six-entry cookingNow array, and handing Farmer's Delight's own cookingTime and cookingProgress
 * arrays to StoveCooking through the StoveTop interface. Each server tick runs StoveCooking.tick
 * at its head, then calls StoveCooking's before and after hooks immediately around Farmer's
 * Delight's cookAndOutputItems call. Food placed the normal way marks its place in the Grill. The
 * Grill is saved with the stove, sent in the update tag and loaded back, and the cooking times are
 * saved with it whenever the Grill has data.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.station.Grill;
import com.galtaria.handson_delight.station.StoveCooking;
import com.galtaria.handson_delight.station.StoveTop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * Lets the stove's places be grilled by hand, keeping them in a {@link Grill}.
 */
@Mixin(AbstractStoveBlockEntity.class)
abstract class StoveBlockEntityMixin implements StoveTop {

    /**
     * Tag key for the array from StoveCooking.savedTimes; it is written only alongside a non-empty
     * Grill.
     */
    @Unique
    private static final String TOTAL_TIMES = "CookingTotalTimes";

    @Unique
    private static final String GRILL = "handson_delight:grill";

    /**
     * Shadows of the stove's final arrays; the getters below return these same arrays, so writes
     * through them change the stove's own state.
     */
    @Shadow(remap = false)
    @Final
    private int[] cookingTime;

    @Shadow(remap = false)
    @Final
    private int[] cookingProgress;

    /**
     * One flag per place, matching the 0 to 5 range checked in placeFood; handed out by reference
     * through handson$cookingNow.
     */
    @Unique
    private final boolean[] cookingNow = new boolean[6];

    @Unique
    private final Grill grill = new Grill();

    /**
     * The call to Farmer's Delight's cooking that the tick hooks sit around.
     */
    @Unique
    private static final String COOK = "Lvectorwing/farmersdelight/common/block/entity/"
            + "AbstractStoveBlockEntity;cookAndOutputItems()V";

    @Override
    public boolean[] handson$cookingNow() {
        return this.cookingNow;
    }

    @Override
    public Grill handson$grill() {
        return this.grill;
    }

    @Override
    public int[] handson$progress() {
        return this.cookingProgress;
    }

    @Override
    public int[] handson$times() {
        return this.cookingTime;
    }

    @Inject(method = "serverTick", at = @At("HEAD"), remap = false)
    private static void handson$grillByHand(Level level, BlockPos pos, BlockState state,
            AbstractStoveBlockEntity stove, CallbackInfo callback) {
        // Runs at the start of every server tick, before any of Farmer's Delight's tick logic.
        StoveCooking.tick(stove);
    }

    /**
     * An INVOKE injection runs just before the call to COOK, and the shifted one below runs just
     * after it returns; both run only on ticks where serverTick reaches that call.
     */
    @Inject(method = "serverTick", at = @At(value = "INVOKE", target = COOK), remap = false)
    private static void handson$beforeCooking(Level level, BlockPos pos, BlockState state,
            AbstractStoveBlockEntity stove, CallbackInfo callback) {
        StoveCooking.beforeFarmersDelightCooks(stove);
    }

    @Inject(method = "serverTick", at = @At(value = "INVOKE", target = COOK, shift = At.Shift.AFTER), remap = false)
    private static void handson$afterCooking(Level level, BlockPos pos, BlockState state,
            AbstractStoveBlockEntity stove, CallbackInfo callback) {
        StoveCooking.afterFarmersDelightCooks(stove);
    }

    /**
     * Food placed the Farmer's Delight way marks its place as cooking that way.
     */
    @Inject(method = "placeFood", at = @At("HEAD"), remap = false)
    private void handson$farmersDelightsWay(Entity entity, ItemStack stack,
            RecipeHolder<? extends AbstractCookingRecipe> recipe,
            CallbackInfoReturnable<Boolean> callback) {
        // Read at HEAD, before the food is placed, so this is the place it is about to fill; a
        // result outside 0 to 5 marks nothing.
        int place = ((AbstractStoveBlockEntity) (Object) this).getNextEmptySlot();
        if (place >= 0 && place < 6) this.grill.farmersDelightsWay(place);
    }

    /**
     * Saves the grill and, when there is one, the places' cooking times with it.
     */
    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void handson$saveGrill(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        CompoundTag grill = new CompoundTag();
        this.grill.save(grill);
        // When the Grill saves nothing, neither the Grill key nor the times are written.
        if (!grill.isEmpty()) {
            tag.put(GRILL, grill);
            tag.putIntArray(TOTAL_TIMES, StoveCooking.savedTimes((AbstractStoveBlockEntity) (Object) this));
        }
    }

    /**
     * Sends the grill to the client with the update tag.
     */
    @Inject(method = "getUpdateTag", at = @At("RETURN"))
    private void handson$sendGrill(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> callback) {
        CompoundTag grill = new CompoundTag();
        this.grill.save(grill);
        // The Grill goes into the returned update tag even when empty, unlike saveAdditional,
        // which leaves the key out.
        callback.getReturnValue().put(GRILL, grill);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void handson$loadGrill(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // getCompound gives an empty tag when the key is missing, so an older save loads an empty
        // Grill tag.
        this.grill.load(tag.getCompound(GRILL));
    }
}
