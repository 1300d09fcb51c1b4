// Stand-in for Minecraft's TieredItem: only what this project calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Properties properties) {
        super(properties);
    }
}
