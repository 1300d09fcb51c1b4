// Stand-in for Minecraft's BucketItem: only what this project calls.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }
}
