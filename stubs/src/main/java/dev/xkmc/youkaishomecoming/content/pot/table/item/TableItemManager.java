// Stand-in for Youkai's Homecoming's TableItemManager: only what this project calls; tables found step by step from an empty one.
package dev.xkmc.youkaishomecoming.content.pot.table.item;

import java.util.List;
import java.util.Optional;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class TableItemManager {
    public static final TableItemManager TABLE = new TableItemManager(new TableItem());

    private final TableItem empty;

    public TableItemManager(TableItem empty) {
        this.empty = empty;
    }

    /** The table the laid stacks make, or the last one reached with the stacks it could not take. */
    public Either<TableItem, Pair<TableItem, List<ItemStack>>> find(Level level, List<ItemStack> laid) {
        TableItem table = empty;
        for (int i = 0; i < laid.size(); i++) {
            Optional<TableItem> next = table.find(level, laid.get(i));
            if (next.isEmpty()) return Either.right(Pair.of(table, laid.subList(i, laid.size())));
            table = next.get();
        }
        return Either.left(table);
    }
}
