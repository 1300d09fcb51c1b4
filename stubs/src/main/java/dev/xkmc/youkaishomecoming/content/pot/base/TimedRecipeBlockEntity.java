// Stand-in for Youkai's Homecoming's TimedRecipeBlockEntity: the fields this project's accessor reads (recipeProgress, totalTime, recipeId), counted up as a recipe works, saved and loaded, and sent to the clients with what it holds as the recipe at work starts, moves on and ends.
package dev.xkmc.youkaishomecoming.content.pot.base;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

public class TimedRecipeBlockEntity extends BlockEntity {
    protected int recipeProgress;
    protected int totalTime;
    protected ResourceLocation recipeId;

    public TimedRecipeBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * One tick of the recipe {@code id} (null when none is made now), which takes {@code time} ticks:
     * another recipe starts from nothing. Each change is sent to the clients. True when it is done;
     * the block entity then finishes it.
     */
    protected boolean work(ResourceLocation id, int time) {
        if (id == null || !id.equals(recipeId)) {
            boolean changed = !Objects.equals(id, recipeId);
            recipeId = id;
            totalTime = id == null ? 0 : time;
            recipeProgress = 0;
            if (id == null) {
                if (changed) inventoryChanged();
                return false;
            }
        }
        recipeProgress++;
        inventoryChanged();
        return recipeProgress >= totalTime;
    }

    /** After a recipe is done, nothing is at work, and the clients are sent so. */
    protected void done() {
        recipeId = null;
        totalTime = 0;
        recipeProgress = 0;
        inventoryChanged();
    }

    /** Saves the recipe at work, if any, with its progress and total time. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (recipeId != null) tag.putString("RecipeId", recipeId.toString());
        tag.putInt("RecipeProgress", recipeProgress);
        tag.putInt("TotalTime", totalTime);
    }

    /** Loads the recipe at work (none when the tag names none), its progress and total time. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        recipeId = tag.contains("RecipeId") ? ResourceLocation.parse(tag.getString("RecipeId")) : null;
        recipeProgress = tag.getInt("RecipeProgress");
        totalTime = tag.getInt("TotalTime");
    }

    /** Slots whose change is sent to the clients. */
    protected ItemStackHandler slots(int size) {
        return new ItemStackHandler(size) {
            @Override
            protected void onContentsChanged(int slot) {
                inventoryChanged();
            }
        };
    }

    /** A tank whose change is sent to the clients. */
    protected FluidTank tank(int capacity) {
        return new FluidTank(capacity) {
            @Override
            protected void onContentsChanged() {
                inventoryChanged();
            }
        };
    }

    /** What the block entity holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks it changed and has its level send the clients its block update, carrying what it holds. */
    protected void inventoryChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
