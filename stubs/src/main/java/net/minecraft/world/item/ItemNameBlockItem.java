// Stand-in for Minecraft's ItemNameBlockItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block) {
        super(block);
    }
}
