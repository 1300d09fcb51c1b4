// Stand-in for Minecraft's Items: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The game's own items. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));

    private Items() {}

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), item);
    }
}
