// Stand-in for Farmer's Delight's ItemUtils: only what this project calls.
package vectorwing.farmersdelight.common.utility;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ItemUtils {
    private ItemUtils() {
    }

    public static void spawnItemEntity(Level level, ItemStack stack, double x, double y, double z,
                                       double xMotion, double yMotion, double zMotion) {
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack, xMotion, yMotion, zMotion));
    }
}
