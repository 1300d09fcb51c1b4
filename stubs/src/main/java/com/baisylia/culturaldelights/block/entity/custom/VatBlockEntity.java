// Stand-in for Cultural Delights' VatBlockEntity: only what this project calls.
package com.baisylia.culturaldelights.block.entity.custom;

import com.baisylia.culturaldelights.block.custom.VatBlock;
import com.baisylia.culturaldelights.recipes.VatRecipe;
import com.baisylia.culturaldelights.util.VatTemperature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A vat: six ingredient slots, a container slot (6) and an output slot (7). It ages the recipe its
 * ingredients, container and temperature match: progress counts the ticks up to the recipe's time
 * (maxProgress), then one of each ingredient and the container are used and the result added to slot 7.
 */
public class VatBlockEntity extends BlockEntity implements Container {
    private static final int INGREDIENTS = 6;
    private static final int CONTAINER = 6;
    private static final int OUTPUT = 7;

    private final SimpleContainer items = new SimpleContainer(8);
    /** The recipe aging, its progress and length, and the temperature the vat stands at. */
    private VatRecipe currentRecipe;
    private VatTemperature cachedTemperature = VatTemperature.NORMAL;
    private int progress;
    private int maxProgress;

    public VatBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
        setChanged();
    }

    /** Reads the temperature its block stands at, then ages: a finished recipe is crafted and aging starts over. */
    public static void tick(Level level, BlockPos pos, BlockState state, VatBlockEntity vat) {
        vat.cachedTemperature = state.hasProperty(VatBlock.TEMPERATURE) ? state.getValue(VatBlock.TEMPERATURE) : VatTemperature.NORMAL;
        if (hasRecipe(vat)) {
            vat.progress++;
            if (vat.progress >= vat.maxProgress) {
                craftItem(vat);
                vat.progress = 0;
            }
        } else {
            vat.progress = 0;
        }
        vat.setChanged();
    }

    /**
     * Whether a recipe ages here: its ingredients in slots 0-5, its container in slot 6 (slot 6 empty for
     * a recipe without one), the vat's temperature and room for its result in slot 7. A new recipe sets
     * the aging's length.
     */
    private static boolean hasRecipe(VatBlockEntity vat) {
        List<ItemStack> places = new ArrayList<>();
        for (int slot = 0; slot < INGREDIENTS; slot++) places.add(vat.getItem(slot));
        CraftingInput input = CraftingInput.of(INGREDIENTS, 1, places);
        ItemStack container = vat.getItem(CONTAINER);
        ItemStack output = vat.getItem(OUTPUT);
        Optional<VatRecipe> found = vat.level.getRecipeManager().getAllRecipesFor(VatRecipe.TYPE).stream()
                .map(RecipeHolder::value)
                .filter(recipe -> recipe.matches(input, vat.level) && recipe.getTemperature() == vat.cachedTemperature)
                .filter(recipe -> recipe.getContainer().isEmpty() ? container.isEmpty() : recipe.getContainer().test(container))
                .filter(recipe -> output.isEmpty() || ItemStack.isSameItemSameComponents(output, recipe.getResultItem(vat.level.registryAccess()))
                        && output.getCount() + recipe.getResultItem(vat.level.registryAccess()).getCount() <= output.getMaxStackSize())
                .findFirst();
        if (found.isPresent() && found.get() != vat.currentRecipe) {
            vat.currentRecipe = found.get();
            vat.maxProgress = found.get().getCookTime();
        }
        return found.isPresent();
    }

    /** Uses one of each ingredient and, where the recipe names one, a container, and adds the result to slot 7. */
    private static void craftItem(VatBlockEntity vat) {
        for (int slot = 0; slot < INGREDIENTS; slot++) vat.useOne(slot);
        if (!vat.currentRecipe.getContainer().isEmpty()) vat.useOne(CONTAINER);
        ItemStack made = vat.currentRecipe.getResultItem(vat.level.registryAccess());
        ItemStack output = vat.getItem(OUTPUT);
        vat.setItem(OUTPUT, output.isEmpty() ? made.copy() : output.copyWithCount(output.getCount() + made.getCount()));
    }

    private void useOne(int slot) {
        ItemStack there = getItem(slot);
        if (!there.isEmpty()) setItem(slot, there.copyWithCount(there.getCount() - 1));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ContainerHelper.saveAllItems(tag, items.getItems(), registries);
        tag.putInt("progress", progress);
        tag.putInt("maxProgress", maxProgress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        Collections.fill(items.getItems(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items.getItems(), registries);
        progress = tag.getInt("progress");
        maxProgress = tag.getInt("maxProgress");
    }

    /** What the vat holds and how far it has aged, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
