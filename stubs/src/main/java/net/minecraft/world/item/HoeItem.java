// Stand-in for Minecraft's HoeItem: only what this project calls.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(Properties properties) {
        super(properties);
    }
}
