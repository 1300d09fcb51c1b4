// Stand-in for Minecraft's Stats: only what this project calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>();

    private Stats() {
    }
}
