/*
 * Accessor mixin exposing the timed-recipe block entity's progress, total time and recipe id, and
 * letting progress be written; YoukaiTankMixin's ContainerData reads and writes through it.
 */
package com.galtaria.handson_delight.neoforge.mixin;

/** Accessors onto youkaisfeasts' timed-recipe block entity fields. */
@org.spongepowered.asm.mixin.Pseudo
@org.spongepowered.asm.mixin.Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.base.TimedRecipeBlockEntity", remap = false)
public interface YoukaiTimedAccess {

    /**
     * Ticks of progress on the current recipe.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("recipeProgress")
    int handson$recipeProgress();

    /**
     * Ticks the current recipe takes in all.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("totalTime")
    int handson$totalTime();

    /** The id of the recipe in progress. */
    @org.spongepowered.asm.mixin.gen.Accessor("recipeId")
    net.minecraft.resources.ResourceLocation handson$recipeId();

    /** Sets the recipe's progress. */
    @org.spongepowered.asm.mixin.gen.Accessor("recipeProgress")
    void handson$setRecipeProgress(int value);
}
