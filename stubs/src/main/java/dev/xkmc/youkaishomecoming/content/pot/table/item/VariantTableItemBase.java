// Stand-in for Youkai's Homecoming's VariantTableItemBase: only what this project calls; no variant tables are registered here.
package dev.xkmc.youkaishomecoming.content.pot.table.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class VariantTableItemBase extends TableItem {
    public static final Map<ResourceLocation, VariantTableItemBase> MAP = new HashMap<>();

    /** The steps that lay this table, with the recipe's own ingredients in their places. */
    public void collectIngredients(List<Ingredient> steps, List<Ingredient> own) {
    }
}
