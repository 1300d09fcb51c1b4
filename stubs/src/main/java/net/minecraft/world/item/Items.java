// Stand-in for Minecraft's Items: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item ICE = register("ice", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));

    private Items() {
    }

    public static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()));
}
