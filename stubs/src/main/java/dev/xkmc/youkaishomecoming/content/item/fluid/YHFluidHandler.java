// Stand-in for Youkai's Homecoming's YHFluidHandler: only what this project calls.
package dev.xkmc.youkaishomecoming.content.item.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.FluidStack;

public final class YHFluidHandler {
    private YHFluidHandler() {
    }

    /** The drink a fluid is: the registered drink item of that fluid, or null when it has none. */
    public static IYHFluidItem of(FluidStack fluid) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof IYHFluidItem drink && drink.fluid().isSame(fluid.getFluid())) return drink;
        }
        return null;
    }
}
