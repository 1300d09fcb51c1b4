// Stand-in for Youkai's Homecoming's IngredientTableItem: only what this project calls; no fixed tables are registered here.
package dev.xkmc.youkaishomecoming.content.pot.table.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class IngredientTableItem extends TableItem {
    public static final Map<ResourceLocation, IngredientTableItem> FIXED = new HashMap<>();

    /** The steps that lay this table. */
    public void collectIngredients(List<Ingredient> steps) {
    }
}
