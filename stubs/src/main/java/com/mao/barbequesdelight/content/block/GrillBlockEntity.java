// Stand-in for Barbeque's Delight's GrillBlockEntity: only what this project reads (its public entries, addItem, canFlip, flip, isHeated, inventoryChanged), what its mixin targets (addParticles) and what carries its places to the clients.
package com.mao.barbequesdelight.content.block;

import com.mao.barbequesdelight.content.item.SeasoningItem;
import com.mao.barbequesdelight.content.recipe.GrillingRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;

/**
 * Two places, each grilling one item by its grilling recipe: the first side for half the time, then,
 * once flipped, the other side; done, it is the recipe's result, and left as long again it burns.
 */
public class GrillBlockEntity extends BlockEntity {
    public final Entry[] entries = {new Entry(), new Entry()};

    public GrillBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** One place on the grill. */
    public static class Entry {
        public int time;
        public int duration;
        public boolean flipped;
        public boolean burnt;
        public ItemStack stack = ItemStack.EMPTY;
    }

    /** Lays one of {@code stack} on an empty place when a grilling recipe takes it. */
    public boolean addItem(int place, ItemStack stack) {
        Entry entry = entries[place];
        if (level == null || stack.isEmpty() || !entry.stack.isEmpty()) return false;
        var recipe = recipe(stack);
        if (recipe == null) return false;
        entry.stack = stack.split(1);
        entry.duration = recipe.barbecuingTime;
        entry.time = 0;
        entry.flipped = false;
        entry.burnt = false;
        inventoryChanged();
        return true;
    }

    private GrillingRecipe recipe(ItemStack stack) {
        return level.getRecipeManager().getRecipeFor(GrillingRecipe.TYPE, new SingleRecipeInput(stack), level)
                .map(holder -> holder.value()).orElse(null);
    }

    /** The first side is done and the item not yet turned. */
    public boolean canFlip(int place) {
        Entry entry = entries[place];
        return !entry.stack.isEmpty() && !entry.flipped && entry.time >= entry.duration / 2;
    }

    public boolean flip(int place) {
        if (!canFlip(place)) return false;
        entries[place].flipped = true;
        inventoryChanged();
        return true;
    }

    /** A campfire or a stove below. */
    public boolean isHeated() {
        if (level == null) return false;
        Block below = level.getBlockState(getBlockPos().below()).getBlock();
        return below instanceof CampfireBlock || below instanceof AbstractStoveBlock;
    }

    public void inventoryChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    /** Each place: its item and how far it has grilled. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        for (int place = 0; place < entries.length; place++) {
            Entry entry = entries[place];
            CompoundTag saved = new CompoundTag();
            saved.put("stack", entry.stack.saveOptional(registries));
            saved.putInt("time", entry.time);
            saved.putInt("duration", entry.duration);
            saved.putBoolean("flipped", entry.flipped);
            saved.putBoolean("burnt", entry.burnt);
            tag.put("place" + place, saved);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        for (int place = 0; place < entries.length; place++) {
            Entry entry = entries[place];
            CompoundTag saved = tag.getCompound("place" + place);
            entry.stack = ItemStack.parseOptional(registries, saved.getCompound("stack"));
            entry.time = saved.getInt("time");
            entry.duration = saved.getInt("duration");
            entry.flipped = saved.getBoolean("flipped");
            entry.burnt = saved.getBoolean("burnt");
        }
    }

    /** What the grill holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Smoke rising over each place that holds something. */
    public void addParticles() {
        for (int place = 0; place < entries.length; place++) {
            if (!entries[place].stack.isEmpty()) level.addParticle(ParticleTypes.SMOKE, worldPosition.getX() + 0.25 + 0.5 * place,
                    worldPosition.getY() + 0.9, worldPosition.getZ() + 0.5, 0, 0.05, 0);
        }
    }

    /** A heated grill moves each item on: a side waits to be flipped, the second side ends in the result. */
    public static void tick(Level level, BlockPos pos, BlockState state, GrillBlockEntity grill) {
        if (!grill.isHeated()) return;
        for (Entry entry : grill.entries) {
            if (entry.stack.isEmpty() || !entry.flipped && entry.time >= entry.duration / 2) continue;
            GrillingRecipe recipe = entry.flipped && entry.time + 1 == entry.duration ? grill.recipe(entry.stack) : null;
            entry.time++;
            if (recipe != null) {
                ItemStack done = recipe.result.copyWithCount(entry.stack.getCount());
                SeasoningItem seasoning = entry.stack.get(SeasoningItem.SEASONING);
                if (seasoning != null) done.set(SeasoningItem.SEASONING, seasoning);
                entry.stack = done;
                grill.inventoryChanged();
            } else if (entry.time == 2 * entry.duration) {
                entry.burnt = true;
                grill.inventoryChanged();
            }
        }
        if (level.isClientSide()) grill.addParticles();
    }
}
