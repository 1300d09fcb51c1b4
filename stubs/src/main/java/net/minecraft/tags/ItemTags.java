// Stand-in for Minecraft's ItemTags: only what this project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> AXES = bind("axes");
    public static final TagKey<Item> SHOVELS = bind("shovels");
    public static final TagKey<Item> LOGS = bind("logs");
    public static final TagKey<Item> MEAT = bind("meat");
    public static final TagKey<Item> FISHES = bind("fishes");
    public static final TagKey<Item> SMALL_FLOWERS = bind("small_flowers");

    private ItemTags() {
    }

    private static TagKey<Item> bind(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
