// Stand-in for Minecraft's TridentItem: only what this project calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
