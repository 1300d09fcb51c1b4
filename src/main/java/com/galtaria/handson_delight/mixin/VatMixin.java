/*
 * Extends the vat so a recipe needing a container can age with slot 6, the container slot, empty,
 * its result held as servings on the vat. The hasRecipe hook picks such a recipe when temperature
 * and servings room allow. craftItem's head decides whether the craft goes into servings, and its
 * tail moves that result out of output slot 7. Each server tick then bottles one serving into slot
 * 7 using one container from slot 6, and sends a block update when a key of progress, slots and
 * servings changes. Servings are saved, sent with the full update tag and dropped with the vat.
 */
package com.galtaria.handson_delight.mixin;

import com.baisylia.culturaldelights.block.entity.custom.VatBlockEntity;
import com.baisylia.culturaldelights.recipes.VatRecipe;
import com.baisylia.culturaldelights.util.VatTemperature;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.KitchenVat;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the vat age recipes that need a container without one in its slot, into
 * servings held on the vat, and bottles those as containers are put in.
 */
@Pseudo
@Mixin(value = VatBlockEntity.class, remap = false)
abstract class VatMixin extends BlockEntity implements KitchenVat.Servings {
    /**
     * Tag key of the servings stack; absent when there are none.
     */
    @Unique
    private static final String HANDSON_SERVINGS = "handson_delight:servings";

    /**
     * Progress steps between updates sent to the client.
     */
    @Unique
    private static final int HANDSON_AGING_EVERY = 10;

    /**
     * Key of what was last sent to the client, to send nothing when it is unchanged.
     */
    @Unique
    private int handson$sent;

    /**
     * Never null: ItemStack.EMPTY when nothing waits; it is replaced rather than changed in place.
     */
    @Unique
    private ItemStack handson$servings = ItemStack.EMPTY;

    /**
     * Whether the craft now running goes into the servings; decided at its start.
     */
    @Unique
    private boolean handson$intoServings;

    /**
     * Shadows of the vat's own fields; the hasRecipe hook reads the temperature and sets the
     * recipe and its length.
     */
    @Shadow
    private VatRecipe currentRecipe;

    @Shadow
    private VatTemperature cachedTemperature;

    @Shadow
    private int maxProgress;

    /**
     * Present so the class compiles against BlockEntity's constructor.
     */
    private VatMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public ItemStack handson$servings() {
        return this.handson$servings;
    }

    @Override
    public void handson$setServings(ItemStack stack) {
        // Copied so later changes to the caller's stack leave the servings alone; setChanged marks
        // the vat for saving.
        this.handson$servings = stack.copy();
        this.setChanged();
    }

    /**
     * Sends the whole saved vat, servings included, to the client.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveWithoutMetadata runs saveAdditional, so the servings written by the save hook ride
        // along.
        return this.saveWithoutMetadata(registries);
    }

    /**
     * Lets the vat send block entity updates to its viewers.
     */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The created packet carries getUpdateTag's data; it goes out when the tick hook calls
        // sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Inject(method = {"saveAdditional", "method_11007"}, at = @At("TAIL"))
    private void handson$saveServings(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Empty servings write no key, which load reads back as ItemStack.EMPTY.
        if (!this.handson$servings.isEmpty()) {
            tag.put(HANDSON_SERVINGS, this.handson$servings.save(registries));
        }
    }

    /**
     * Targets both the mapped and the intermediary name, as this mixin is not remapped.
     */
    @Inject(method = {"loadAdditional", "method_11014"}, at = @At("TAIL"))
    private void handson$loadServings(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // A tag without the key clears servings rather than keeping what was in memory.
        this.handson$servings = tag.contains(HANDSON_SERVINGS)
                ? ItemStack.parseOptional(registries, tag.getCompound(HANDSON_SERVINGS))
                : ItemStack.EMPTY;
    }

    /**
     * With no container in its slot, a recipe that needs one is still made while
     * the temperature matches and the servings have room for its result.
     */
    @Inject(method = "hasRecipe", at = @At("HEAD"), cancellable = true)
    private static void handson$withoutContainer(VatBlockEntity entity,
            CallbackInfoReturnable<Boolean> cir) {
        // hasRecipe is static, so the entity is cast to this mixin to reach the added and shadowed
        // fields.
        VatMixin self = (VatMixin) (Object) entity;
        Level level = self.getLevel();
        // Returning without a value lets the original hasRecipe decide, here and in the later
        // early returns.
        if (!HandsOnConfig.vat() || level == null) return;
        if (!entity.getItem(6).isEmpty()) return;
        net.minecraft.world.item.ItemStack[] places = new net.minecraft.world.item.ItemStack[6];
        // Slots 0 to 5 are the ingredient places matched against the recipes.
        for (int slot = 0; slot < places.length; slot++) places[slot] = entity.getItem(slot);
        java.util.Optional<KitchenVat.Aging> found =
                KitchenVat.matchingPlaces(KitchenVat.recipes(level), places)
                        .filter(KitchenVat.Aging::hasContainer);
        if (found.isEmpty()) return;
        KitchenVat.Aging aging = found.orElseThrow();

        net.minecraft.world.item.ItemStack waiting = self.handson$servings;
        // Room example: 6 servings plus a result of 2 with a stack limit of 16 makes 8, which
        // fits; 15 plus 2 makes 17, which does not.
        boolean room = waiting.isEmpty()
                || (net.minecraft.world.item.ItemStack.isSameItemSameComponents(waiting, aging.result())
                        && waiting.getCount() + aging.result().getCount() <= waiting.getMaxStackSize());

        // Temperatures are compared by serialized name; a mismatch or no room reports no recipe
        // without running the original check.
        if (!aging.temperature().serializedName().equals(self.cachedTemperature.getSerializedName()) || !room) {
            cir.setReturnValue(false);
            return;
        }

        Optional<VatRecipe> recipe = level.getRecipeManager().byKey(aging.id()).map(RecipeHolder::value)
                .filter(VatRecipe.class::isInstance).map(VatRecipe.class::cast);
        // An id that is missing or not a VatRecipe falls back to the original check.
        if (recipe.isEmpty()) return;
        // Only a change of recipe sets the recipe and its length from aging.ticks; the same recipe
        // keeps both.
        if (self.currentRecipe != recipe.get()) {
            self.currentRecipe = recipe.get();
            self.maxProgress = aging.ticks();
        }
        cir.setReturnValue(true);
    }

    /**
     * Whether this craft goes into the servings: it needs a container and none is in its slot.
     */
    @Inject(method = "craftItem", at = @At("HEAD"))
    private static void handson$craftStarts(VatBlockEntity entity, CallbackInfo ci) {
        VatMixin self = (VatMixin) (Object) entity;
        // Read at HEAD, before the original craft changes any slot.
        self.handson$intoServings = HandsOnConfig.vat() && self.currentRecipe != null
                && !self.currentRecipe.getContainer().isEmpty() && entity.getItem(6).isEmpty();
    }

    /**
     * Moves what the craft made from the output slot into the servings.
     */
    @Inject(method = "craftItem", at = @At("TAIL"))
    private static void handson$craftEnds(VatBlockEntity entity, CallbackInfo ci) {
        VatMixin self = (VatMixin) (Object) entity;
        // Clearing the flag limits it to the one craft it was set for.
        if (!self.handson$intoServings || self.getLevel() == null) return;
        self.handson$intoServings = false;

        Container view = entity;
        ItemStack output = view.getItem(7);
        java.util.Optional<KitchenVat.Aging> bottling =
                KitchenVat.bottling(KitchenVat.recipes(self.getLevel()), output);
        if (bottling.isEmpty()) return;
        // Example: 3 items in slot 7 and a bottling result of 1 move 1 into servings and leave 2
        // in the slot.
        int made = Math.min(output.getCount(), bottling.get().result().getCount());
        view.setItem(7, output.copyWithCount(output.getCount() - made));
        ItemStack waiting = self.handson$servings;
        // Servings are not capped here; the room check in hasRecipe is what keeps them within the
        // stack size.
        self.handson$setServings(waiting.isEmpty() ? output.copyWithCount(made)
                : waiting.copyWithCount(waiting.getCount() + made));
    }

    /**
     * Bottles what it can, then sends the block to the client only when its
     * progress, slots or servings changed.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private static void handson$send(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
            VatBlockEntity entity, CallbackInfo ci) {
        // Runs only on the server and only while the vat feature is on.
        if (level.isClientSide() || !HandsOnConfig.vat()) return;
        KitchenVat vat = KitchenVat.of(entity);
        if (vat == null) return;
        VatMixin self = (VatMixin) (Object) entity;
        // Bottling before the key is built lets this tick's bottling show in what is sent.
        self.handson$bottle(level, vat);

        // Progress counts in steps of 10: 0 to 9 give 0 and 10 gives 1, so aging alone sends at
        // most once per 10 progress.
        int key = vat.progress() / HANDSON_AGING_EVERY;
        for (int slot = 0; slot <= 7; slot++) {
            ItemStack stack = vat.getItem(slot);
            // Folds slots 0 to 7 into the key with multiplier 31; an empty slot adds 0, a filled
            // one its item hash times 67 plus its count.
            key = 31 * key + (stack.isEmpty() ? 0 : ItemStack.hashItemAndComponents(stack) * 67 + stack.getCount());
        }
        key = 31 * key + (self.handson$servings.isEmpty() ? 0
                : ItemStack.hashItemAndComponents(self.handson$servings) * 67 + self.handson$servings.getCount());
        if (key != self.handson$sent) {
            self.handson$sent = key;
            // Same old and new state with UPDATE_CLIENTS only sends the block entity's data to
            // clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Inject(method = "drops", at = @At("HEAD"))
    private void handson$spill(CallbackInfo ci) {
        // the servings drop with the vat
        if (!this.handson$servings.isEmpty() && this.level != null) {
            // Dropped as one copied stack at the vat's block coordinates, before the vat's own
            // drops run.
            Containers.dropItemStack(this.level, this.worldPosition.getX(), this.worldPosition.getY(),
                    this.worldPosition.getZ(), this.handson$servings.copy());
            // Cleared so a repeat drops call does not spill the servings twice.
            this.handson$servings = ItemStack.EMPTY;
        }
    }

    /**
     * Bottles one serving into the output slot, using up one container from its slot.
     */
    @Unique
    private void handson$bottle(net.minecraft.world.level.Level level, KitchenVat vat) {
        // Moves at most one serving per call, so one per tick from the tick hook.
        if (this.handson$servings.isEmpty()) return;
        ItemStack container = vat.getItem(6);
        ItemStack output = vat.getItem(7);
        java.util.Optional<KitchenVat.Aging> bottling =
                KitchenVat.bottling(KitchenVat.recipes(level), this.handson$servings);
        // Needs a container in slot 6 that passes the bottling recipe's container test.
        if (container.isEmpty() || bottling.isEmpty() || !bottling.get().container().test(container)) return;
        // Slot 7 must be empty or hold the same item and components below its stack limit.
        if (!output.isEmpty() && (!ItemStack.isSameItemSameComponents(output,
                this.handson$servings) || output.getCount() >= output.getMaxStackSize())) return;

        vat.setItem(6, container.copyWithCount(container.getCount() - 1));
        vat.setItem(7, output.isEmpty() ? this.handson$servings.copyWithCount(1)
                : output.copyWithCount(output.getCount() + 1));
        // At one serving, copyWithCount(0) leaves an empty stack, so the servings become empty.
        this.handson$setServings(this.handson$servings.copyWithCount(this.handson$servings.getCount() - 1));
    }

}
