// Stand-in for Minecraft's BuiltInRegistries: only what this project calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The game's registries; items, blocks and menus register into them when first created. */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU);

    private BuiltInRegistries() {}
}
