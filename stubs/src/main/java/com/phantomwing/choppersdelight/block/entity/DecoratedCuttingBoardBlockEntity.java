// Stand-in for Chopper's Delight's DecoratedCuttingBoardBlockEntity: only what this project calls.
package com.phantomwing.choppersdelight.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A cutting board holding one stored item; as a carving board it holds a tool to show. */
public class DecoratedCuttingBoardBlockEntity extends BlockEntity {
    private ItemStack stored = ItemStack.EMPTY;
    private boolean isItemCarvingBoard;

    public DecoratedCuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredItem() {
        return stored;
    }

    public ItemStack removeItem() {
        ItemStack removed = stored;
        stored = ItemStack.EMPTY;
        setChanged();
        return removed;
    }

    /** Stores up to a stack's worth on an empty board that is not carving. */
    public boolean addItem(ItemStack stack) {
        if (!stored.isEmpty() || stack.isEmpty() || isItemCarvingBoard) return false;
        stored = stack.split(getMaxStackSize());
        setChanged();
        return true;
    }

    public int getMaxStackSize() {
        return 64;
    }

    /** Sets one of the tool on an empty board as a carving. */
    public boolean carveToolOnBoard(ItemStack tool) {
        if (!stored.isEmpty() || tool.isEmpty()) return false;
        stored = tool.split(1);
        isItemCarvingBoard = true;
        setChanged();
        return true;
    }

    /** No cutting recipes are known here, so the tool cuts nothing. */
    public boolean processStoredItemUsingTool(ItemStack tool, Player player) {
        return false;
    }

    public boolean isItemCarvingBoard() {
        return isItemCarvingBoard;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!stored.isEmpty()) tag.put("stored", stored.save(registries));
        tag.putBoolean("carving", isItemCarvingBoard);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        stored = tag.contains("stored") ? ItemStack.parseOptional(registries, tag.getCompound("stored")) : ItemStack.EMPTY;
        isItemCarvingBoard = tag.getBoolean("carving");
    }

    public void clearContent() {
        stored = ItemStack.EMPTY;
        setChanged();
    }

    /** The sound of a cut; silent here. */
    public void playProcessingSound(SoundEvent sound, ItemStack tool, ItemStack processed) {
    }
}
