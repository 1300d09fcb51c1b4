// Stand-in for NeoForge's IngredientType: only what this project calls (the type itself).
package net.neoforged.neoforge.common.crafting;

public final class IngredientType<T extends ICustomIngredient> {
}
