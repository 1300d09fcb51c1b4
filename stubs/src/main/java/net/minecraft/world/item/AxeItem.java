// Stand-in for Minecraft's AxeItem: only what this project calls.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
