// Stand-in for Youkai's Homecoming's IYHFluidItem: only what this project calls; a drink poured from a tank into its container.
package dev.xkmc.youkaishomecoming.content.item.fluid;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public interface IYHFluidItem {
    Item getContainer();

    /** The fluid one drink takes. */
    int amount();

    ItemStack asStack(int count);

    /** The fluid this drink is, by which YHFluidHandler finds it. */
    Fluid fluid();
}
