// Stand-in for Minecraft's CraftingContainer: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    /** The grid as a recipe reads it. */
    CraftingInput asCraftInput();
}
