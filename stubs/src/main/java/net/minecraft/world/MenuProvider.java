// Stand-in for Minecraft's MenuProvider: only what this project calls.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

/** What a block hands a player to open: something that makes its menu. */
public interface MenuProvider extends MenuConstructor {
}
