// Stand-in for Minecraft's ShovelItem: only what this project calls.
package net.minecraft.world.item;

public class ShovelItem extends TieredItem {
    public ShovelItem(Properties properties) {
        super(properties);
    }
}
