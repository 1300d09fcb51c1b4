// Stand-in for Minecraft's MenuType: only what this project calls.
package net.minecraft.world.inventory;

/** A kind of container menu. */
public final class MenuType<T extends AbstractContainerMenu> {
}
