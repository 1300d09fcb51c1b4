// Stand-in for Cooking for Blockheads' OvenBlockEntity: only what this project calls.
package net.blay09.mods.cookingforblockheads.block.entity;

import java.util.List;

import net.blay09.mods.cookingforblockheads.CookingForBlockheadsConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An oven: inputs 0..2, fuel 3, outputs 4..6, a rack of nine places 7..15 and four burner tools
 * 16..19. On the server an input goes to an empty rack place; while something on the rack bakes,
 * the oven burns a fuel and counts each place's cook time up to its bake time, then the place holds
 * the baked item and its time reads -1 (done).
 */
public class OvenBlockEntity extends BlockEntity {
    private static final int INPUTS = 3, FUEL = 3, RACK = 7, PLACES = 9, TOOLS = 16;
    private static final int BAKE_TICKS = 200, BURN_TICKS = 1600;
    private static final List<RecipeType<?>> BAKING = List.of(RecipeType.CAMPFIRE_COOKING, RecipeType.SMOKING, RecipeType.SMELTING);

    private final Container container = new SimpleContainer(20) {
        @Override
        public void setChanged() {
            OvenBlockEntity.this.setChanged();
        }
    };
    public final int[] slotCookTime = new int[PLACES];
    public int furnaceBurnTime;

    public OvenBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public Container getInternalContainer() {
        return container;
    }

    /** The game's furnace fuels burn here. */
    public boolean isItemFuel(Level level, ItemStack stack) {
        return FurnaceMenu.FUELS.contains(stack.getItem());
    }

    public ItemStack getToolItem(int index) {
        return container.getItem(TOOLS + index);
    }

    public void serverTick(Level level) {
        boolean baking = false;
        for (int place = 0; place < PLACES; place++) {
            ItemStack there = container.getItem(RACK + place);
            if (there.isEmpty()) {
                for (int input = 0; input < INPUTS && there.isEmpty(); input++) there = container.removeItem(input, 1);
                container.setItem(RACK + place, there);
                slotCookTime[place] = 0;
            }
            baking |= slotCookTime[place] >= 0 && !baked(level, there).isEmpty();
        }
        ItemStack fuel = container.getItem(FUEL);
        if (baking && furnaceBurnTime == 0 && isItemFuel(level, fuel)) {
            container.removeItem(FUEL, 1);
            furnaceBurnTime = BURN_TICKS;
        }
        if (furnaceBurnTime == 0) return;
        furnaceBurnTime--;
        int ticks = Math.max(1, (int) Math.round(BAKE_TICKS * CookingForBlockheadsConfig.getActive().ovenCookTimeMultiplier));
        for (int place = 0; place < PLACES; place++) {
            ItemStack there = container.getItem(RACK + place);
            ItemStack made = slotCookTime[place] < 0 ? ItemStack.EMPTY : baked(level, there);
            if (made.isEmpty() || ++slotCookTime[place] < ticks) continue;
            container.setItem(RACK + place, made.copy());
            slotCookTime[place] = -1;
        }
    }

    /** What the item bakes into: the first of the campfire, smoking and smelting recipes that takes it. */
    @SuppressWarnings("unchecked")
    private static ItemStack baked(Level level, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        SingleRecipeInput input = new SingleRecipeInput(stack);
        for (RecipeType<?> type : BAKING) {
            var found = level.getRecipeManager().getRecipeFor((RecipeType<Recipe<SingleRecipeInput>>) type, input, level);
            if (found.isPresent()) return found.get().value().assemble(input, level.registryAccess());
        }
        return ItemStack.EMPTY;
    }
}
