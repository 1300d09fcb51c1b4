/*
 * Adapts the cutting board block entity to KitchenBoard by forwarding each call to the board's own
 * methods. It reads and writes the board's private carving flag through a shadow field. A separate
 * list of nine item layers lives on the same object. That list is written into the save tag only
 * when a layer is filled, is reset before every load and on clearing, and triggers a client update
 * whenever callers report a change. Processing sounds are cancelled while CaughtDrops reports
 * quiet.
 */
package com.galtaria.handson_delight.mixin;

import com.phantomwing.choppersdelight.block.entity.DecoratedCuttingBoardBlockEntity;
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
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a Decorated Cutting Board act as a kitchen board. Storing, cutting and carving are
 * delegated to the block entity itself; nine extra layers are kept and saved alongside it.
 */
@Pseudo
@Mixin(value = DecoratedCuttingBoardBlockEntity.class, remap = false)
abstract class DecoratedBoardMixin implements KitchenBoard {

    /**
     * The board's own flag, accessed directly so carving mode can be queried, set, and briefly
     * suspended by handson$store.
     */
    @Shadow(remap = false)
    private boolean isItemCarvingBoard;

    /**
     * Fixed at nine slots, with ItemStack.EMPTY as the default for every unfilled layer.
     */
    @Unique
    private final NonNullList<ItemStack> handson$layers = NonNullList.withSize(9, ItemStack.EMPTY);

    @Unique
    private static final String LAYERS = "handson_delight:layers";

    @Unique
    private DecoratedCuttingBoardBlockEntity self() {
        // The double cast through Object is needed because the compiler sees the mixin class,
        // which at runtime is merged into the block entity.
        return (DecoratedCuttingBoardBlockEntity) (Object) this;
    }

    @Override
    public ItemStack handson$stored() {
        return self().getStoredItem();
    }

    /** Replaces the stored item; carving is switched off while adding so any item is accepted. */
    @Override
    public void handson$store(ItemStack stack) {
        // Saving the flag first and restoring it at the end means callers see the same carving
        // mode after a store, even though addItem ran with it off.
        boolean carved = isItemCarvingBoard;
        self().removeItem();
        isItemCarvingBoard = false;
        if (!stack.isEmpty()) {
            // An empty stack only clears the board, and a non-empty one is handed over as a copy,
            // so the caller keeps its own stack.
            self().addItem(stack.copy());
        }
        isItemCarvingBoard = carved;
    }

    @Override
    public boolean handson$isCarving() {
        return isItemCarvingBoard;
    }

    @Override
    public void handson$setCarving(boolean carving) {
        isItemCarvingBoard = carving;
    }

    @Override
    public int handson$maxStack() {
        return self().getMaxStackSize();
    }

    @Override
    public boolean handson$carve(ItemStack tool) {
        return self().carveToolOnBoard(tool);
    }

    @Override
    public boolean handson$cut(ItemStack tool, Player player) {
        return self().processStoredItemUsingTool(tool, player);
    }

    @Override
    public BlockEntity handson$blockEntity() {
        return (BlockEntity) (Object) this;
    }

    @Override
    public boolean handson$rendersBoard() {
        return true;
    }

    @Override
    public NonNullList<ItemStack> handson$layers() {
        return handson$layers;
    }

    @Override
    public void handson$layersChanged() {
        // setChanged marks the block entity for saving, and sendBlockUpdated with UPDATE_CLIENTS
        // pushes the change to clients so the layers redraw there.
        BlockEntity self = (BlockEntity) (Object) this;
        self.setChanged();
        // The client update is skipped while the entity has no level, but it is still marked
        // changed.
        if (self.getLevel() != null) {
            self.getLevel().sendBlockUpdated(self.getBlockPos(), self.getBlockState(), self.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = true)
    private void handson$saveLayers(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Nothing is written when all nine layers are empty, so a board without layers saves
        // exactly as before.
        if (handson$layers.stream().anyMatch(layer -> !layer.isEmpty())) {
            tag.put(LAYERS, ContainerHelper.saveAllItems(new CompoundTag(), handson$layers, registries));
        }
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"), remap = true)
    private void handson$loadLayers(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Clearing first means that a tag without the layers key leaves no layers from an earlier
        // load behind.
        handson$layers.clear();
        if (tag.contains(LAYERS)) {
            ContainerHelper.loadAllItems(tag.getCompound(LAYERS), handson$layers, registries);
        }
    }

    @Inject(method = "clearContent", at = @At("TAIL"), remap = true)
    private void handson$clearLayers(CallbackInfo callback) {
        // Runs after the board's own clearing, so the layers empty along with the stored item.
        handson$layers.clear();
    }

    /** Stays silent while CaughtDrops asks for quiet, so a batch is not heard once per cut. */
    @Inject(method = "playProcessingSound", at = @At("HEAD"), cancellable = true)
    private void handson$oneSoundForABatch(SoundEvent sound, ItemStack tool, ItemStack processed, CallbackInfo callback) {
        if (CaughtDrops.isQuiet()) {
            callback.cancel();
        }
    }
}
