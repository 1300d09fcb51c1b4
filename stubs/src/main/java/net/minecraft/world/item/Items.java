// Stand-in for Minecraft's Items: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    /**
     * BUCKET and WATER_BUCKET are plain Items here, not BucketItem as in Minecraft, so a check for
     * BucketItem does not match them; their stack sizes and the bucket remainder match Minecraft.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item ICE = register("ice", new Item(new Item.Properties()));
    /**
     * A plain Item with no default potion contents, where Minecraft's potion is a PotionItem
     * carrying empty potion contents; PotionContents.createItemStack is what sets them.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));

    private Items() {
    }

    public static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));

    /**
     * Only BREAD, CARROT, SWEET_BERRIES, BEETROOT_SOUP and PUMPKIN_PIE carry a food component in
     * this stub, so foods such as this apple, the meats or MUSHROOM_STEW are not food here, unlike
     * Minecraft.
     */
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    /**
     * Block items such as this chest, COBBLESTONE, OAK_LOG, TORCH or CAKE are plain Items here, so
     * using one on a block passes instead of placing a block as Minecraft's BlockItem does.
     */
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
    /**
     * Tools here, such as this pickaxe, SHEARS, FLINT_AND_STEEL and the iron tools, are plain
     * Items with no max damage, so isDamageableItem is false and hurtAndBreak leaves them whole,
     * unlike Minecraft's tools with durability.
     */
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

    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties()));
    public static final Item BARREL = register("barrel", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties()));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(5, 6.0f))));
    public static final Item CAKE = register("cake", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(3, 3.6f))));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties()));
    public static final Item COCOA_BEANS = register("cocoa_beans", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties()));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties()));
    public static final Item CRIMSON_FUNGUS = register("crimson_fungus", new Item(new Item.Properties()));
    public static final Item DANDELION = register("dandelion", new Item(new Item.Properties()));
    public static final Item DEAD_BUSH = register("dead_bush", new Item(new Item.Properties()));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(new Item.Properties()));
    public static final Item ECHO_SHARD = register("echo_shard", new Item(new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GLOW_BERRIES = register("glow_berries", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).craftRemainder(GLASS_BOTTLE)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties()));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item POPPY = register("poppy", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item POTATO = register("potato", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties()));
    public static final Item SEAGRASS = register("seagrass", new Item(new Item.Properties()));
    public static final Item SEA_PICKLE = register("sea_pickle", new Item(new Item.Properties()));
    public static final Item SMOOTH_STONE = register("smooth_stone", new Item(new Item.Properties()));
    public static final Item SOUL_SAND = register("soul_sand", new Item(new Item.Properties()));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item STRIPPED_OAK_LOG = register("stripped_oak_log", new Item(new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(2, 0.4f))));
    public static final Item WARPED_FUNGUS = register("warped_fungus", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));

    // Farmer's Delight's stand-in dishes (its data) are made of these.
    public static final Item PUMPKIN = register("pumpkin", new Item(new Item.Properties()));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.FOOD, new FoodProperties(6, 7.2f))));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(8, 4.8f))));
}
