// Stand-in for Farmer's Delight's ModItems: only the items this project names by id, with the components it reads (the knife a tiered tool).
package vectorwing.farmersdelight.common.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Block;

public final class ModItems {
    private ModItems() {
    }

    /** Registers the mod's items as it loads, its blocks' items after {@link ModBlocks#register}; an item a scenario registered first is kept. */
    public static void register() {
        for (String name : new String[] {"cooking_pot", "cutting_board", "skillet", "stove", "honey_glazed_ham_block", "apple_pie"}) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("farmersdelight", name));
            // Every block here gets a plain BlockItem, unlike Farmer's Delight, where the
            // skillet's item is its own class that can also be swung as a weapon.
            BlockItem item = new BlockItem(block);
            if (item(name, item)) block.setItem(item);
        }
        item("iron_knife", new TieredItem(new Item.Properties().stacksTo(1).component(DataComponents.MAX_DAMAGE, 250)));
        item("tree_bark", new Item(new Item.Properties()));
        item("rice", new Item(new Item.Properties()));
        item("pie_crust", new Item(new Item.Properties()));
        item("wheat_dough", food(2, 1.2f));
        item("cabbage", food(2, 0.8f));
        item("cabbage_leaf", food(1, 0.8f));
        item("tomato", food(1, 0.6f));
        item("onion", food(2, 0.8f));
        item("beef_patty", food(4, 3.2f));
        item("chicken_cuts", food(1, 0.6f));
        item("ham", food(5, 3f));
        item("smoked_ham", food(10, 8f));
        item("kelp_roll", food(12, 9.6f));
        item("kelp_roll_slice", food(6, 4.8f));
        item("honey_cookie", food(2, 0.4f));
        item("fried_egg", food(4, 1.6f));
        item("bacon_sandwich", food(10, 8f));
        item("chicken_sandwich", food(10, 8f));
        item("hamburger", food(11, 8.8f));
        item("stuffed_potato", food(10, 8f));
        item("milk_bottle", new Item(new Item.Properties().stacksTo(16).craftRemainder(Items.GLASS_BOTTLE)));
        item("hot_cocoa", new Item(new Item.Properties().stacksTo(16).craftRemainder(Items.GLASS_BOTTLE)
                .component(DataComponents.FOOD, new FoodProperties(0, 0f))));
        item("cooked_rice", bowlFood(6, 4.8f));
        item("beef_stew", bowlFood(12, 9.6f));
        item("nether_salad", bowlFood(5, 3f));
    }

    private static Item food(int nutrition, float saturation) {
        return new Item(new Item.Properties().component(DataComponents.FOOD, new FoodProperties(nutrition, saturation)));
    }

    private static Item bowlFood(int nutrition, float saturation) {
        return new Item(new Item.Properties().stacksTo(16).craftRemainder(Items.BOWL)
                .component(DataComponents.FOOD, new FoodProperties(nutrition, saturation)));
    }

    /** Whether the item was registered (no other under its id yet). */
    private static boolean item(String name, Item item) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("farmersdelight", name);
        if (BuiltInRegistries.ITEM.containsKey(id)) return false;
        Registry.register(BuiltInRegistries.ITEM, id, item);
        return true;
    }
}
