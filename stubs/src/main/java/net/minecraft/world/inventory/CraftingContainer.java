// Stand-in for Minecraft's CraftingContainer: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
}
