/*
 * Describes an extradelight vat as an interface on its block entity. of() casts an entity to it,
 * and callers then read and write the vat's slots, liquid, stage timer, servings and set-aside lid
 * through the handson$ methods. Vat recipes come from the platform's Access loader as Aging
 * records and are cached by Recipes for each recipe source, so lookups should go through
 * recipes(level). The static helpers match the gathered items, liquid and held stacks against that
 * list. making picks what gets brewed, bottling and draws decide which containers take the result,
 * and isContainer and isStageItem sort a held item into a role.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.platform.Platform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The integration's view of a vat from the {@code extradelight} mod.
 */
public interface KitchenEdVat {
    String MOD_ID = "extradelight";
    /**
     * INGREDIENTS is a count, so the ingredient slots are 0 through 5 and the container slot
     * follows them directly at 6.
     */
    int INGREDIENTS = 6;
    int CONTAINER_SLOT = 6;
    int STAGE_SLOT = 7;
    int OUTPUT_SLOT = 10;
    int CAPACITY = 1000;
    ResourceLocation VAT_ID = ResourceLocation.fromNamespaceAndPath(MOD_ID, "vat");
    ResourceLocation LID_ID = ResourceLocation.fromNamespaceAndPath(MOD_ID, "lid");

    ItemStack handson$item(int slot);

    void handson$setItem(int slot, ItemStack stack);

    Fluid handson$fluid();

    int handson$amount();

    ItemStack handson$pour(ItemStack container);

    ItemStack handson$draw(ItemStack container);

    int handson$stage();

    int handson$stages();

    int handson$time();

    int handson$timeTotal();

    void handson$restart();

    ItemStack handson$servings();

    void handson$setServings(ItemStack stack);

    ItemStack handson$lidAside();

    void handson$setLidAside(ItemStack stack);

    /**
     * This casts itself, so an implementor that is not a BlockEntity throws ClassCastException
     * here.
     */
    default BlockEntity handson$entity() {
        return (BlockEntity) this;
    }

    /**
     * A null entity or one that does not implement the interface gives null rather than an
     * exception.
     */
    static KitchenEdVat of(BlockEntity blockEntity) {
        return blockEntity instanceof KitchenEdVat vat ? vat : null;
    }

    static Block vat() {
        return BuiltInRegistries.BLOCK.get(VAT_ID);
    }

    static Block lid() {
        return BuiltInRegistries.BLOCK.get(LID_ID);
    }

    static boolean isLid(BlockState state) {
        // Compares registry keys rather than block instances, so the check needs no compiled
        // reference to the other mod's lid.
        return !state.isAir() && BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(LID_ID);
    }

    static boolean isLid(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(LID_ID);
    }

    /** Whether a lid sits on the block above {@code pos}. */
    static boolean lidOn(BlockGetter level, BlockPos pos) {
        return isLid(level.getBlockState(pos.above()));
    }

    /**
     * {@code lid}: whether the lid is on the block for this stage.
     */
    record Stage(Ingredient ingredient, int ticks, boolean lid) {
        /** Whether an item drives this stage, or the time does. */
        public boolean wantsItem() {
            return !ingredient.isEmpty();
        }

        /** Whether {@code stack} is what this stage waits for, wanting nothing where it wants nothing. */
        public boolean fits(ItemStack stack) {
            // A timed stage with an empty ingredient fits only an empty hand. An item stage
            // rejects an empty stack before the ingredient is even tested.
            return wantsItem() ? !stack.isEmpty() && ingredient.test(stack) : stack.isEmpty();
        }
    }

    /**
     * A vat recipe, the station's own copy of it.
     */
    record Aging(ResourceLocation id, List<Ingredient> ingredients,
                        List<Fluid> fluids, int amount, ItemStack container,
                        ItemStack result, List<Stage> stages) {
        /** Whether this recipe takes this liquid, at this much of it. */
        public boolean takes(Fluid fluid, int mb) {
            // Both conditions must hold. With amount 250, 1000 mB of a listed fluid passes and 200
            // mB fails. An empty fluids list never passes, because anyMatch on nothing is false.
            return mb >= amount && fluids.stream().anyMatch(f -> f.isSame(fluid));
        }

        /** The liquid a vat needs to start this, or none. */
        public Fluid fluid() {
            // Only the first listed fluid is reported, even when the recipe accepts several.
            return fluids.isEmpty() ? Fluids.EMPTY : fluids.get(0);
        }

        /** The whole recipe's cooking time, in ticks. */
        public int ticks() {
            // Sums every stage, timed or item-driven, so stages of 100, 0 and 200 ticks give 300.
            return stages.stream().mapToInt(Stage::ticks).sum();
        }

        /** The stage at {@code index}, if there is one. */
        public Optional<Stage> stage(int index) {
            // Negative or too-large indices give empty rather than throwing.
            return index >= 0 && index < stages.size() ? Optional.of(stages.get(index)) : Optional.empty();
        }

        /** Whether {@code stack} is waited for by a stage. */
        public boolean isStageItem(ItemStack stack) {
            return stages.stream().anyMatch(s -> s.wantsItem() && s.ingredient().test(stack));
        }
    }

    /**
     * A liquid and how much of it.
     */
    record Liquid(Fluid fluid, int amount) {
    }

    /** What a loader supplies for vats. */
    interface Access {
        List<Aging> read(Level level);

        /** What is in {@code stack}, if the loader can read it. */
        Optional<Liquid> liquidOf(ItemStack stack);

        /** The containers {@code fluid} may be given. */
        List<ItemStack> containersOf(Fluid fluid);
    }

    static Access access() {
        return Platform.INSTANCE.edVats();
    }

    static List<Aging> recipes(Level level) {
        return Recipes.of(level);
    }

    final class Recipes {
        /**
         * The source is held weakly so the cache never keeps an old recipe source alive. Once it
         * is collected, get() returns null, which differs from any live source and forces a
         * reread.
         */
        private static WeakReference<Object> readFrom = new WeakReference<>(null);
        private static List<Aging> read = List.of();

        private Recipes() {
        }

        /**
         * Synchronized because readFrom and read are replaced as a pair, and a reader between the
         * two writes could otherwise pair a new source with the old list.
         */
        static synchronized List<Aging> of(Level level) {
            // Read once per recipe source and remembered until the source changes.
            Access access = KitchenEdVat.access();
            if (access == null) {
                return List.of(); // Nothing here reads vats.
            }
            Object source = KitchenRecipes.source(level);
            // This is an identity comparison: only a different source object triggers a reread,
            // not an equal one.
            if (Recipes.readFrom.get() != source) {
                // List.copyOf gives an unmodifiable list detached from the loader's own, and it
                // throws if that list holds a null.
                Recipes.read = List.copyOf(access.read(level));
                Recipes.readFrom = new WeakReference<>(source);
            }
            return Recipes.read;
        }
    }

    /**
     * The first recipe the gathered ingredients alone match.
     */
    static Optional<Aging> matchingPlaces(List<Aging> recipes, ItemStack[] items) {
        // The liquid plays no part here, unlike in making, and the first match in list order wins.
        return recipes.stream().filter(r -> KitchenVat.matchesLoose(r.ingredients(), items))
                .findFirst();
    }

    /**
     * The recipe the ingredients make: among those they match, the first that takes the vat's
     * liquid, otherwise the first of them.
     */
    static Optional<Aging> making(List<Aging> recipes, ItemStack[] items, Fluid fluid, int mb) {
        // Matches are gathered first so the fallback can still answer when none takes the liquid.
        // If A and B both match and only B takes the vat's fluid, B is returned; if neither takes
        // it, A is.
        List<Aging> places = new ArrayList<>();
        for (Aging r : recipes) {
            if (KitchenVat.matchesLoose(r.ingredients(), items)) {
                places.add(r);
            }
        }
        return places.stream().filter(r -> r.takes(fluid, mb)).findFirst()
                .or(() -> places.stream().findFirst());
    }

    /**
     * The recipes that give {@code result} and name a container to fill with it.
     */
    static List<Aging> bottling(List<Aging> recipes, ItemStack result) {
        // An empty result gives no recipes rather than every recipe with an empty result. Recipes
        // that name no container are skipped.
        return result.isEmpty() ? List.of() : recipes.stream()
                .filter(r -> !r.container().isEmpty() && ItemStack.isSameItem(r.result(), result)).toList();
    }

    /** Whether {@code container} may be given back this drink, by any recipe that gives it. */
    static boolean draws(List<Aging> recipes, ItemStack result, ItemStack container) {
        // Containers are compared by item alone, so components on the held container do not
        // matter.
        return !container.isEmpty() && bottling(recipes, result).stream()
                .anyMatch(r -> ItemStack.isSameItem(r.container(), container));
    }

    /** Whether {@code stack} is some recipe's container and no recipe's ingredient. */
    static boolean isContainer(List<Aging> recipes, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Any recipe using the stack as an ingredient vetoes it at once, even if an earlier recipe
        // named it as its container.
        boolean container = false;
        for (Aging r : recipes) {
            if (r.ingredients().stream().anyMatch(i -> i.test(stack))) {
                return false;
            }
            container |= ItemStack.isSameItem(r.container(), stack);
        }
        return container;
    }

    /** Whether {@code stack} goes in a stage but is no recipe's ingredient. */
    static boolean isStageItem(List<Aging> recipes, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // The same veto as isContainer: an ingredient use anywhere returns false, whatever stages
        // earlier recipes matched.
        boolean stage = false;
        for (Aging r : recipes) {
            if (r.ingredients().stream().anyMatch(i -> i.test(stack))) {
                return false;
            }
            stage |= r.isStageItem(stack);
        }
        return stage;
    }
}
