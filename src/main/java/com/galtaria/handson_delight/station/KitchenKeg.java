/*
 * Describes a keg block entity that the station drives through interface calls. These cover slot
 * access, the fluid and its amount, the fermenting data, temperature, tapping and pouring, and the
 * keg's fermenting recipes. The slot layout puts the ingredients at 0 to 3, the container at 4 and
 * the output at 5. The defaults describe a keg with four slots of 64, an output slot, a feel for
 * temperature and no lid, so an implementation overrides only where it differs. withTemperature
 * wraps the keg's own data so the temperature can be read as a third value beside it.
 */
package com.galtaria.handson_delight.station;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;

/**
 * Everything a keg station needs to know of a keg.
 */
public interface KitchenKeg {
    /** How many ingredient slots a keg has. */
    int INGREDIENTS = 4;

    /** Where the keg holds its container. */
    int CONTAINER_SLOT = 4;

    /** Where the keg hands out what it made. */
    int OUTPUT_SLOT = 5;

    /** How many ingredient slots this keg has. */
    default int handson$ingredients() {
        // Matches INGREDIENTS unless overridden, keeping the default slot layout in which the
        // container follows the last ingredient.
        return INGREDIENTS;
    }

    /** The most one ingredient slot holds. */
    default int handson$perSlot() {
        return 64;
    }

    /** Whether the keg has an output slot. */
    default boolean handson$hasOutput() {
        return true;
    }

    /** Whether the keg feels the temperature around it. */
    default boolean handson$feelsWarmth() {
        return true;
    }

    /** {@code true} when the lid is off, {@code null} when the keg has no lid. */
    default Boolean handson$lidOff() {
        // Null means no lid at all, which is not the same as false, a lid that is on. Unboxing the
        // null result throws, so callers must test for null first.
        return null;
    }

    /** Takes the lid off or puts it on; does nothing by default. */
    default void handson$setLidOff(boolean off) {}

    /**
     * Whether this recipe matches {@code items}.
     *
     * @param recipe the recipe
     * @param items the contents
     * @return {@code true} when it matches
     */
    default boolean handson$makes(Fermenting recipe, List<ItemStack> items) {
        // Defers to StationRecipes.matches with the recipe's ingredient list and the given
        // contents.
        return StationRecipes.matches(recipe.ingredients(), items);
    }

    /** What lies in a slot of the keg. */
    ItemStack handson$getItem(int slot);

    /** Lays something in a slot of the keg. */
    void handson$setItem(int slot, ItemStack stack);

    /** What is in the keg. */
    Fluid handson$fluid();

    /** How much is in the keg. */
    int handson$amount();

    /** How much the keg holds. */
    int handson$capacity();

    /**
     * The keg's data; see {@link #withTemperature} for adding the temperature to it.
     *
     * @return the data
     */
    ContainerData handson$data();

    /** Has the keg read the temperature around it. */
    void handson$feelTemperature();

    /** The temperature the keg wants. */
    int handson$wantedTemperature();

    /**
     * Uses a stack on the keg.
     *
     * @param stack what is used
     * @param amount how much
     * @param simulate {@code true} to change nothing
     * @return what comes back
     */
    List<ItemStack> handson$use(ItemStack stack, int amount, boolean simulate);

    /** {@code true} when {@code container} may be filled from the keg. */
    boolean handson$canTap(ItemStack container);

    /** {@code true} when {@code container} may be poured into the keg. */
    boolean handson$canPour(ItemStack container);

    /** {@code true} when the container is one of the keg's. */
    boolean handson$isVessel(ItemStack container);

    /** The tint of a fluid, 0 by default. */
    default int handson$tint(Fluid fluid) {
        return 0;
    }

    /** The drink a fluid makes. */
    ItemStack handson$drinkOf(Fluid fluid);

    /** The keg's fermenting recipes. */
    List<Fermenting> handson$recipes();

    /**
     * Awards the keg's recipes to the player.
     */
    void handson$awardRecipes(Player player);

    /** The keg's block entity. */
    BlockEntity handson$blockEntity();

    /**
     * The block entity as a keg.
     *
     * @param entity the entity
     * @return the keg, or {@code null}
     */
    static KitchenKeg of(BlockEntity entity) {
        // Null, or an entity whose class does not implement the interface, gives null.
        return entity instanceof KitchenKeg keg ? keg : null;
    }

    /**
     * A keg's data with the temperature as a third number, at index 2; only the first two
     * are written through.
     *
     * @param fermenting the keg's own data
     * @param temperature the temperature
     * @return the data
     */
    static ContainerData withTemperature(ContainerData fermenting, IntSupplier temperature) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Index 2 asks the supplier afresh on each read, and every other index goes to the
                // keg's own data. So get(0) and get(1) give the keg's values, and get(2) the
                // current temperature.
                return index == 2 ? temperature.getAsInt() : fermenting.get(index);
            }

            @Override
            public void set(int index, int value) {
                // Writes at index 2 or above are dropped, so the temperature cannot be set through
                // this data.
                if (index < 2) fermenting.set(index, value);
            }

            @Override
            public int getCount() {
                // Three values: the keg's first two, then the temperature.
                return 3;
            }
        };
    }

    /**
     * One of the keg's fermenting recipes.
     *
     * @param id the recipe
     * @param ingredients what it takes
     * @param base the base fluid
     * @param baseAmount how much of it
     * @param resultFluid the fluid it makes
     * @param resultItem the item it makes
     * @param ticks how long it takes
     * @param temperature the temperature it needs
     */
    record Fermenting(
            ResourceLocation id,
            List<Ingredient> ingredients,
            Fluid base,
            int baseAmount,
            Fluid resultFluid,
            ItemStack resultItem,
            int ticks,
            int temperature
    ) {}
}
