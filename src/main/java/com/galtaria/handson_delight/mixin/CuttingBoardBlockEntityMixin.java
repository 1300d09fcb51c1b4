/*
 * Gives the cutting board block entity the KitchenBoard interface, forwarding most methods to the
 * board and to Platform. It also adds nine layer slots kept beside the stored item. A layer change
 * marks the block entity changed and pushes a block update to clients. Layers are saved under
 * their own key only when some slot is filled, are cleared and then reloaded on load, and are
 * emptied by clearContent. Processing sounds are cancelled while CaughtDrops reports quiet.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CaughtDrops;
import com.galtaria.handson_delight.station.KitchenBoard;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;

/**
 * Exposes the Farmer's Delight cutting board as a {@link KitchenBoard} and gives it
 * a list of layers that is saved with the block entity.
 */
@Mixin(CuttingBoardBlockEntity.class)
abstract class CuttingBoardBlockEntityMixin implements KitchenBoard {

    /**
     * Namespaced tag key that holds the layer list within the block entity's tag.
     */
    @Unique private static final String LAYERS = "handson_delight:layers";
    /**
     * The size is fixed at nine; clear() resets each entry to EMPTY and never removes slots.
     */
    @Unique private final NonNullList<ItemStack> handson$layers = NonNullList.withSize(9, ItemStack.EMPTY);

    /**
     * The cast goes through Object because the mixin class is not a subclass of
     * CuttingBoardBlockEntity.
     */
    @Unique private CuttingBoardBlockEntity handson$self() {
        return (CuttingBoardBlockEntity) (Object) this;
    }

    @Override public ItemStack handson$stored() {
        return Platform.INSTANCE.getItem(handson$self());
    }
    @Override public void handson$store(ItemStack stack) {
        Platform.INSTANCE.setItem(handson$self(), stack);
    }

    @Override public boolean handson$isCarving() {
        return handson$self().isItemCarvingBoard();
    }

    /** Writes to isItemCarvingBoard. */
    @Override public void handson$setCarving(boolean carving) {
        ((CuttingBoardBlockEntityAccessor) handson$self()).handson$writeCarving(carving);
    }

    @Override public int handson$maxStack() {
        return handson$self().getMaxStackSize();
    }
    @Override public boolean handson$carve(ItemStack tool) {
        return handson$self().carveToolOnBoard(tool);
    }
    @Override public boolean handson$cut(ItemStack tool, Player player) {
        return handson$self().processStoredItemUsingTool(tool, player);
    }
    @Override public BlockEntity handson$blockEntity() {
        return handson$self();
    }
    @Override public NonNullList<ItemStack> handson$layers() {
        return handson$layers;
    }

    @Override
    public void handson$layersChanged() {
        // Always marks the block entity for saving. The client update is sent only when a level is
        // set, so a board with no level gets just the save flag.
        BlockEntity self = (BlockEntity) (Object) this;
        self.setChanged();
        // Send the change to clients.
        if (self.getLevel() != null)
            self.getLevel().sendBlockUpdated(self.getBlockPos(), self.getBlockState(), self.getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void handson$saveLayers(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Writes only when at least one layer is filled, so a board with no layers adds nothing to
        // its tag.
        if (handson$layers.stream().anyMatch(stack -> !stack.isEmpty()))
            tag.put(LAYERS, ContainerHelper.saveAllItems(new CompoundTag(), handson$layers, registries));
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void handson$loadLayers(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Clears first, so a tag without the key leaves no layers from before the load.
        handson$layers.clear();
        // loadAllItems fills only the slots found in the saved list; the rest stay EMPTY from the
        // clear.
        if (tag.contains(LAYERS))
            ContainerHelper.loadAllItems(tag.getCompound(LAYERS), handson$layers, registries);
    }

    @Inject(method = "clearContent", at = @At("TAIL"))
    private void handson$clearLayers(CallbackInfo callback) {
        // Layers empty together with the board's own content, so a cleared board holds no leftover
        // layers.
        handson$layers.clear();
    }

    /** Silent while CaughtDrops keeps the batch quiet. */
    @Inject(method = "playProcessingSound", at = @At("HEAD"), cancellable = true, remap = false)
    private void handson$oneSoundForABatch(SoundEvent sound, ItemStack tool, ItemStack item, CallbackInfo callback) {
        // isQuiet takes no board, so the check is global: no board plays a processing sound while
        // it holds.
        if (CaughtDrops.isQuiet()) callback.cancel();
    }
}
