/*
 * Decides whether a held item can take one portion out of a tank (serve) or put one into it
 * (pour), and performs that single transfer. Youkai drinks are served only into their own
 * container and in their fixed amount. Water bottles are treated as 250 units of water, and every
 * other container goes through NeoForge's FluidUtil. Only tank slot 0 is read. useOne checks
 * serving before pouring, so serving wins when both are possible. isVessel and drinkOf answer the
 * same questions about items and fluids without a tank.
 */
package com.galtaria.handson_delight.neoforge;

import dev.xkmc.youkaishomecoming.content.item.fluid.IYHFluidItem;
import dev.xkmc.youkaishomecoming.content.item.fluid.YHFluidHandler;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Everything the station knows about the Youkai drinks, in one place: serving from
 * a tank and pouring into it.
 */
@SuppressWarnings("UnstableApiUsage")
public final class YoukaiFluids {

    /**
     * Water moved per water bottle in fluid units; pouring requires the tank to accept all of it.
     */
    private static final int BOTTLE = 250;


    private YoukaiFluids() {
    }


    /** The drink this stands for, or nothing when it is not a drink. */
    public static IYHFluidItem drink(FluidStack fluid) {
        // Empty fluid gives null without asking YHFluidHandler; any result that is not an
        // IYHFluidItem is also treated as no drink.
        return fluid.isEmpty() ? null : YHFluidHandler.of(fluid) instanceof IYHFluidItem item ? item : null;
    }

    /** A potion item holding plain water. */
    public static boolean isWaterBottle(ItemStack stack) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // Both the potion item and a water potion component are required, so a potion item with no
        // contents is not a water bottle.
        return stack.is(Items.POTION) && contents != null && contents.is(Potions.WATER);
    }

    /**
     * A drink needs its own container and at least one full portion: a tank holding 200 of a
     * 250-portion drink cannot serve. Any other fluid is tested by simulating a fill on a one-item
     * copy, so the held stack is untouched. A water bottle is never served into and is left to the
     * pouring path.
     */
    public static boolean canServe(IFluidHandler tank, ItemStack held) {
        if (held.isEmpty() || tank == null) return false;
        FluidStack in = tank.getFluidInTank(0);
        if (in.isEmpty()) return false;
        IYHFluidItem drink = drink(in);
        if (drink != null)
            return held.is(drink.getContainer()) && in.getAmount() >= drink.amount();
        return !isWaterBottle(held)
                && FluidUtil.tryFillContainer(held.copyWithCount(1), tank, Integer.MAX_VALUE, null, false).isSuccess();
    }

    public static boolean canPour(IFluidHandler tank, ItemStack held) {
        if (held.isEmpty() || tank == null) return false;
        // Simulated fill must take exactly BOTTLE: a tank with room for only 100 returns 100, so
        // the bottle is refused rather than half poured.
        if (isWaterBottle(held))
            return tank.fill(new FluidStack(Fluids.WATER, BOTTLE), IFluidHandler.FluidAction.SIMULATE) == BOTTLE;
        // Simulated on a one-item copy, as in canServe, so nothing moves here.
        return FluidUtil.tryEmptyContainer(held.copyWithCount(1), tank, Integer.MAX_VALUE, null, false).isSuccess();
    }


    /** Serves one portion of the tank into the held container, or else pours one into the tank. */
    public static ItemStack useOne(IFluidHandler tank, ItemStack held) {
        if (held.isEmpty() || tank == null) return ItemStack.EMPTY;
        if (canServe(tank, held)) {
            IYHFluidItem drink = drink(tank.getFluidInTank(0));
            if (drink != null) {
                // canServe already checked that at least this much is in the tank, so the drain
                // takes one whole portion.
                tank.drain(drink.amount(), IFluidHandler.FluidAction.EXECUTE);
                held.shrink(1);
                return drink.asStack(1);
            }
            // The fill runs on a one-item copy; the filled copy is returned and the original only
            // shrinks once the fill has succeeded.
            FluidActionResult filled = FluidUtil.tryFillContainer(held.copyWithCount(1), tank, Integer.MAX_VALUE, null, true);
            if (filled.isSuccess()) {
                held.shrink(1);
                return filled.getResult();
            }
        } else if (canPour(tank, held)) {
            if (isWaterBottle(held)) {
                // canPour proved the tank takes all BOTTLE units, so the bottle is fully emptied
                // and only its glass is returned.
                tank.fill(new FluidStack(Fluids.WATER, BOTTLE), IFluidHandler.FluidAction.EXECUTE);
                held.shrink(1);
                return new ItemStack(Items.GLASS_BOTTLE);
            }
            FluidActionResult emptied = FluidUtil.tryEmptyContainer(held.copyWithCount(1), tank, Integer.MAX_VALUE, null, true);
            if (emptied.isSuccess()) {
                held.shrink(1);
                return emptied.getResult();
            }
        }
        return ItemStack.EMPTY;
    }


    /** Whether this item holds fluid: a water bottle, a fluid-handling item, or a container or bottle of one of the drinks. */
    public static boolean isVessel(ItemStack stack, Iterable<Fluid> drinks) {
        if (stack.isEmpty()) return false;
        if (isWaterBottle(stack)
                || stack.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM) != null)
            return true;
        for (Fluid fluid : drinks) {
            // A 1000-unit stack is only a probe to find the drink for each fluid; Fluids.EMPTY is
            // skipped, because an empty stack never maps to a drink.
            IYHFluidItem drink = fluid == Fluids.EMPTY ? null : drink(new FluidStack(fluid, 1000));
            // Both the empty container and the filled drink item count as vessels.
            if (drink != null && (stack.is(drink.getContainer()) || stack.is(drink.asStack(1).getItem())))
                return true;
        }
        return false;
    }

    /** The filled item for this fluid: its drink, else its bucket. */
    public static ItemStack drinkOf(Fluid fluid) {
        // No fluid, no item.
        if (fluid == Fluids.EMPTY) return ItemStack.EMPTY;
        // Same probe as in isVessel; the drink item comes before the bucket.
        IYHFluidItem drink = drink(new FluidStack(fluid, 1000));
        if (drink != null) return drink.asStack(1);
        var bucket = fluid.getBucket();
        // A fluid with no bucket item gives EMPTY.
        return bucket == Items.AIR ? ItemStack.EMPTY : new ItemStack(bucket);
    }
}
