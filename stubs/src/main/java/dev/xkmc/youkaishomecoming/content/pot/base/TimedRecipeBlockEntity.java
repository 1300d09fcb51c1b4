// Stand-in for Youkai's Homecoming's TimedRecipeBlockEntity: the fields this project's accessor reads (recipeProgress, totalTime, recipeId), counted up as a recipe works.
package dev.xkmc.youkaishomecoming.content.pot.base;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TimedRecipeBlockEntity extends BlockEntity {
    protected int recipeProgress;
    protected int totalTime;
    protected ResourceLocation recipeId;

    public TimedRecipeBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * One tick of the recipe {@code id} (null when none is made now), which takes {@code time} ticks:
     * another recipe starts from nothing. True when it is done; the block entity then finishes it.
     */
    protected boolean work(ResourceLocation id, int time) {
        if (id == null || !id.equals(recipeId)) {
            recipeId = id;
            totalTime = id == null ? 0 : time;
            recipeProgress = 0;
            if (id == null) return false;
        }
        recipeProgress++;
        setChanged();
        return recipeProgress >= totalTime;
    }

    /** After a recipe is done, nothing is at work. */
    protected void done() {
        recipeId = null;
        totalTime = 0;
        recipeProgress = 0;
        setChanged();
    }
}
