// Stand-in for Minecraft's PickaxeItem: only what this project calls.
package net.minecraft.world.item;

public class PickaxeItem extends Item {
    public PickaxeItem(Properties properties) {
        super(properties);
    }
}
