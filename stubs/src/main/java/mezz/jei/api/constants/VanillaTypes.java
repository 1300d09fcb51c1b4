// Stand-in for JEI's VanillaTypes: only what this project calls.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    public static final IIngredientType<ItemStack> ITEM_STACK = new IIngredientType<>() {
    };

    private VanillaTypes() {
    }
}
