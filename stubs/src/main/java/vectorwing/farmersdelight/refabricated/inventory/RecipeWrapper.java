// Stand-in for Farmer's Delight Refabricated's RecipeWrapper: only what this project calls; a recipe
// input over the handler's input slots.
package vectorwing.farmersdelight.refabricated.inventory;

import net.minecraft.world.item.ItemStack;

public class RecipeWrapper extends net.neoforged.neoforge.items.wrapper.RecipeWrapper {
    private final ItemStackHandler handler;

    public RecipeWrapper(ItemStackHandler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public ItemStack getItem(int index) {
        return handler.getStackInSlot(handler.getInputSlotIndexes().getInt(index));
    }

    @Override
    public int size() {
        return handler.getInputSlotIndexes().size();
    }
}
