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

    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item LILY_PAD = register("lily_pad", new Item(new Item.Properties()));
    public static final Item CAMPFIRE = register("campfire", new Item(new Item.Properties()));
    public static final Item PACKED_ICE = register("packed_ice", new Item(new Item.Properties()));
    public static final Item SNOW_BLOCK = register("snow_block", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", new Item(new Item.Properties()));
    public static final Item BROWN_MUSHROOM = register("brown_mushroom", new Item(new Item.Properties()));
}
