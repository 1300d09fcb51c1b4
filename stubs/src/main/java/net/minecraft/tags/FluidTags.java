// Stand-in for Minecraft's FluidTags: only what this project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(BuiltInRegistries.FLUID.key(), ResourceLocation.withDefaultNamespace("water"));

    private FluidTags() {
    }
}
