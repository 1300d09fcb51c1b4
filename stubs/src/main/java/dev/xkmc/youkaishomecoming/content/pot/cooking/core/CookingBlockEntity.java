// Stand-in for Youkai's Homecoming's CookingBlockEntity: only what this project calls and its mixin shadows (tryAddItem, setLastPlayer, container, getSoup, finishRecipe), with the contents its block hands out as a capability, saved and sent to the clients.
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import dev.xkmc.youkaishomecoming.content.pot.base.TimedRecipeBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.cooking.soup.SoupHolder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity;

/**
 * A pot of water on the boil: it takes the ingredients of the recipes cooked in its kind of pot,
 * one at a time, and over a fire below cooks the recipe they make up; a dish that is a block (a
 * feast) is set where the pot stands, any other is popped out.
 */
public class CookingBlockEntity extends TimedRecipeBlockEntity implements HeatableBlockEntity {
    final ItemStackHandler items = slots(8);
    private final SoupHolder soup = new SoupHolder(new SoupHolder.Soup(ResourceLocation.withDefaultNamespace("water"), 0));

    public CookingBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The empty pot this one is. */
    public Item container() {
        return getBlockState().getBlock() instanceof CookingBlock block ? block.empty().asItem() : Items.AIR;
    }

    public SoupHolder getSoup() {
        return soup;
    }

    /** Who last put something in; nothing here reads it. */
    public void setLastPlayer(Player player) {
    }

    private List<ItemStack> contents() {
        List<ItemStack> in = new ArrayList<>();
        for (int slot = 0; slot < items.getSlots(); slot++) {
            if (!items.getStackInSlot(slot).isEmpty()) in.add(items.getStackInSlot(slot));
        }
        return in;
    }

    private List<RecipeHolder<PotCookingRecipe>> recipes() {
        Item container = container();
        return level.getRecipeManager().getAllRecipesFor(PotCookingRecipe.TYPE).stream()
                .filter(holder -> holder.value().getResult().getItem().getCraftingRemainingItem() == container).toList();
    }

    /** Puts one of {@code stack} in when a free slot is left and some recipe of this pot still wants it. */
    public boolean tryAddItem(ItemStack stack, boolean simulate) {
        if (level == null || stack.isEmpty()) return false;
        List<ItemStack> with = contents();
        with.add(stack);
        int free = with.size() - 1;
        if (free >= items.getSlots() || recipes().stream().noneMatch(holder -> holder.value().missing(with) != null)) return false;
        if (!simulate) {
            items.setStackInSlot(free, stack.copyWithCount(1));
            setChanged();
        }
        return true;
    }

    static void tick(Level level, BlockPos pos, BlockState state, CookingBlockEntity pot) {
        if (!pot.isHeated(level, pos)) return;
        List<ItemStack> in = pot.contents();
        CraftingInput input = CraftingInput.of(in.size(), 1, in);
        RecipeHolder<PotCookingRecipe> recipe = pot.recipes().stream()
                .filter(holder -> holder.value().matches(input, level)).findFirst().orElse(null);
        if (!pot.work(recipe == null ? null : recipe.id(), recipe == null ? 0 : recipe.value().getProcessTime())) return;
        pot.done();
        pot.finishRecipe(level, pos, recipe.value().getResult().copy());
    }

    /** The pot empties into the dish: a feast is set where the pot stands, any other dish pops out. */
    private void finishRecipe(Level level, BlockPos pos, ItemStack dish) {
        for (int slot = 0; slot < items.getSlots(); slot++) items.setStackInSlot(slot, ItemStack.EMPTY);
        if (dish.getItem() instanceof BlockItem feast) {
            level.setBlockAndUpdate(pos, feast.getBlock().defaultBlockState());
        } else {
            Block.popResource(level, pos.above(), dish);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", items.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Inventory"));
    }
}
