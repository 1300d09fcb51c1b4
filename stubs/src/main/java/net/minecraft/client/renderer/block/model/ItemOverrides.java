// Stand-in for Minecraft's ItemOverrides: only what this project calls.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
