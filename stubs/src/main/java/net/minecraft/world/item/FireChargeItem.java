// Stand-in for Minecraft's FireChargeItem: only what this project calls.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }
}
