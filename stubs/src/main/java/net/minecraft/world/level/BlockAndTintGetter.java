// Stand-in for Minecraft's BlockAndTintGetter: only what this project calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockAndLightGetter {
}
