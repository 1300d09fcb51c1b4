// Stand-in for Minecraft's Fluids: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    /**
     * Plain Fluid objects, no lava, unlike Minecraft's flowing fluid classes.
     */
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace("empty"), new Fluid());
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace("water"), new Fluid());
    public static final Fluid FLOWING_WATER = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace("flowing_water"), new Fluid());

    private Fluids() {
    }
}
