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
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item LILY_PAD = register("lily_pad", new Item(new Item.Properties()));
    public static final Item CAMPFIRE = register("campfire", new Item(new Item.Properties()));
    public static final Item PACKED_ICE = register("packed_ice", new Item(new Item.Properties()));
    public static final Item SNOW_BLOCK = register("snow_block", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", new Item(new Item.Properties()));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item BROWN_MUSHROOM = register("brown_mushroom", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
}
