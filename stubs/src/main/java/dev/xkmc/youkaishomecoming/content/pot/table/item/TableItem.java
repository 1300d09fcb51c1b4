// Stand-in for Youkai's Homecoming's TableItem: only what this project calls; a table with nothing laid on it, which takes nothing more.
package dev.xkmc.youkaishomecoming.content.pot.table.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class TableItem {
    /** The table that laying {@code stack} on this one makes. */
    public Optional<TableItem> find(Level level, ItemStack stack) {
        return Optional.empty();
    }

    /** How many items going from {@code from} to this table takes. */
    public int getCost(TableItem from) {
        return 1;
    }

    public Optional<ItemStack> complete(Level level) {
        return Optional.empty();
    }

    public List<ResourceLocation> getModels() {
        return List.of();
    }

    public List<Ingredient> getHints(Level level) {
        return List.of();
    }
}
