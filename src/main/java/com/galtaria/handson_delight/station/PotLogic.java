/*
 * Drives a cooking pot's station panel. It maps the pot's inventory onto named slot groups and
 * re-lays the ingredients into a recipe's layout on the server tick after any slot change.
 * Leftovers and overflow go back to the player holding the spoon, and the meal is served into
 * containers. Client actions arrive through onCustomAction as scoop, fill, take_back, hang and
 * stir, each reading its options from the sent tag, while every open and tick ends in refresh,
 * which pushes progress, heat, stirring, spoon position, a data tag and the broth level to the
 * view. The matched recipe and its result are cached against copies of the ingredient stacks and
 * the hung scroll's school, so refresh and stir only search recipes again after a change, and the
 * cook's UUID and last stir time decide who may stir and who receives returned items.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Station logic for the Farmer's Delight cooking pot: binds its slots, sorts the ingredients into a
 * recipe's layout, handles the panel's scoop, fill, take-back, hang and stir actions, and keeps the
 * view's controls, data and broth tank up to date.
 */
public final class PotLogic implements StationLogic {

    /** Broth shown with nothing on it, and the amount each ingredient slot adds to it. */
    private static final int BROTH_BASE = 58;
    private static final int BROTH_PER_STACK = 6;
    /** Broth shown once a meal is in the pot, and the amount each serving of it adds. */
    private static final int SOUP_BASE = 74;
    private static final int SOUP_PER_SERVING = 5;

    /**
     * Each stir hands PotCooking.stir a deadline this many ticks past the current game time.
     */
    private static final int STIR_TICKS = 40;

    /** Cooking speed of a single-portion batch. */
    private static final float PACE = 1.5f;
    /** The largest batch that still slows cooking down. */
    private static final int SLOWEST_BATCH = 16;

    /** Ticks after a stir during which nobody else may take the spoon. */
    private static final int SPOON_FREE = 10;
    /** Dishes of a kind crafted before the second star opens. */
    private static final int SECOND_STAR = 8;
    /** Dishes of a kind crafted before the third star opens. */
    private static final int THIRD_STAR = 32;

    /**
     * The block entity the station sits on; every slot read and write in this class goes through
     * it.
     */
    private final KitchenPot pot;
    /**
     * Null when the pot cannot hold a scroll; every scroll path checks this before touching it.
     */
    private final ScrollPot scrolls;
    private final PotCooking cooking;
    /** Set when a slot changes; the ingredients are laid out again on the next server tick. */
    private boolean unsorted;
    /** The player holding the spoon, taken by whoever opens or stirs the pot while it is free. */
    private UUID cook;
    /** When, on the game clock, someone was stirring last. Far in the past, so the open starts hands-free. */
    private long stirredAt = Long.MIN_VALUE / 2;

    /** The outcome of the last recipe that matched, keyed by the ingredient stacks and the school. */
    private final ItemStack[] resultFor;
    /**
     * Cached result of recipeMade, EMPTY when no recipe matches; only recipe(...) replaces it.
     */
    private ItemStack resultMade = ItemStack.EMPTY;
    private CookingPotRecipe recipeMade;
    /**
     * School of the hung scroll when the cache was last checked; a different school forces a new
     * lookup even when the stacks match.
     */
    private ResourceLocation resultSchool;
    /**
     * Recipe id chosen by the last fill, handed to PotRecipes.choose as the preferred layout; tick
     * clears it once the pot has no ingredient kinds left.
     */
    private ResourceLocation wanted;

    /**
     * Binds the pot's inventory in this index order: ingredients at 0 to slots - 1, the meal at
     * index slots, the served slot at slots + 2, while index slots + 1 is bound to no group. With
     * six ingredient slots, for example, the meal sits at 6 and the served slot at 8.
     */
    public PotLogic(StationContext station) {
        this.pot = (KitchenPot) station.blockEntity();
        this.cooking = pot.handson$cooking();
        // One cache entry per ingredient slot, all null at first, so the first recipe lookup
        // always runs.
        this.resultFor = new ItemStack[pot.handson$slots()];
        StationState state = station.state();
        state.bindSlots("ingredients", storage(pot, 0, pot.handson$slots()));
        state.bindSlots("meal", storage(pot, pot.handson$slots(), 1));
        state.bindSlots("served", storage(pot, pot.handson$slots() + 2, 1));
        // Only pots that can hold a scroll get a scroll group.
        this.scrolls = ScrollPot.of(pot.handson$blockEntity());
        if (scrolls != null) {
            // A single-slot view whose index is ignored; reads and writes go straight to the pot's
            // hung scroll.
            state.bindSlots("scroll", new SlotStorage() {
                @Override
                public int size() {
                    return 1;
                }

                @Override
                public ItemStack get(int i) {
                    return scrolls.handson$scroll();
                }

                @Override
                public void set(int i, ItemStack stack) {
                    scrolls.handson$setScroll(stack);
                }
            });
        }
    }

    /** A view onto one part of the pot's inventory, without moving any of it. */
    private static SlotStorage storage(KitchenPot pot, int first, int count) {
        // Index i maps to pot index first + i, so callers rely on size() to stay inside the group.
        return new SlotStorage() {
            @Override
            public int size() {
                return count;
            }

            @Override
            public ItemStack get(int i) {
                return pot.handson$getItem(first + i);
            }

            @Override
            public void set(int i, ItemStack stack) {
                pot.handson$setItem(first + i, stack);
            }
        };
    }

    // --- permissions and free cooking --------------------------------------------------------------

    @Override
    public void onOpen(StationContext station, Player user) {
        cooking.attend(station.level().getGameTime());
        // Whoever opens the pot takes the spoon, unless someone is stirring.
        if (!isStirring(station)) {
            // An open during a stir leaves the current cook holding the spoon, so a second viewer
            // cannot take it mid-stir.
            cook = user.getUUID();
        }
        refresh(station);
    }

    private boolean isStirring(StationContext station) {
        // stirredAt starts at half of Long.MIN_VALUE so this subtraction stays positive without
        // overflowing. The pot counts as stirred for SPOON_FREE ticks: stirred at tick 100, it is
        // still stirring at 109 and free at 110.
        return station.level().getGameTime() - stirredAt < SPOON_FREE;
    }

    /** Resolves {@link #cook} back to a player currently in the world, if they are. */
    private Player cook(StationContext station) {
        // Null when nobody has held the spoon yet or that player is no longer in the level.
        return cook == null ? null : station.level().getPlayerByUUID(cook);
    }

    /**
     * Every change only marks the layout stale; the re-lay waits for the next server tick, so
     * several changes in one tick are sorted once. Only ingredient changes on the server count as
     * hand feeding.
     */
    public void onSlotChanged(StationContext station, SlotRef slot) {
        unsorted = true;
        if (slot.group().equals("ingredients") && !station.level().isClientSide()) {
            cooking.feedByHand();
        }
    }

    /**
     * Order matters: wanted is dropped once the pot is empty, the layout is redone before saved
     * ingredients and leftovers go out, and refresh runs last so the view sees the final slots.
     */
    public void tick(StationContext station) {
        if (!station.level().isClientSide()) {
            cooking.attend(station.level().getGameTime());
        }
        if (wanted != null && PotRecipes.kinds(pot).isEmpty()) {
            wanted = null;
        }
        // Only the server clears the flag and sorts; on the client it stays set and is never acted
        // on.
        if (unsorted && !station.level().isClientSide()) {
            unsorted = false;
            shareOut(station);
        }
        if (!station.level().isClientSide()) {
            giveBackSaved(station);
            giveBackLeftovers(station);
        }
        refresh(station);
    }

    /** Hands the cooking's leftovers to the cook, else to any user, else drops them on the pot. */
    private void giveBackLeftovers(StationContext station) {
        List<ItemStack> leftovers = cooking.takeLeftovers();
        if (leftovers.isEmpty()) {
            return;
        }
        // The loop ends on the cook if the cook is among the users, otherwise on the first user,
        // and stays null when nobody is at the station.
        Player to = null;
        for (Player user : station.users()) {
            if (to != null && !user.getUUID().equals(cook)) {
                continue;
            }
            to = user;
        }
        for (ItemStack leftover : leftovers) {
            // With nobody at the station, leftovers drop centred on the block, one block above its
            // base.
            if (to == null) {
                Containers.dropItemStack(station.level(), station.pos().getX() + 0.5, station.pos().getY() + 1.0,
                        station.pos().getZ() + 0.5, leftover);
                continue;
            }
            // Whatever the inventory cannot take is dropped at the player.
            if (!to.getInventory().add(leftover)) {
                to.drop(leftover, false);
            }
        }
    }

    /** Returns the ingredients a careful stir saved to the cook, if the cook is at the pot. */
    private void giveBackSaved(StationContext station) {
        int saved = cooking.takeSaved();
        // Returns nothing unless the saved count is positive and the cook is one of the station's
        // users; unlike leftovers, saved ingredients never go to another user.
        Player to = saved <= 0 ? null
                : station.users().stream().filter(user -> user.getUUID().equals(cook)).findFirst()
                        .orElse(null);
        if (to == null) {
            return;
        }
        // Takes up to saved items from every non-empty ingredient slot: with saved at 2, a 5-stack
        // drops to 3 and a 1-stack is emptied.
        for (int i = 0; i < pot.handson$slots(); i++) {
            ItemStack stack = pot.handson$getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack back = stack.copyWithCount(Math.min(saved, stack.getCount()));
            pot.handson$setItem(i, stack.copyWithCount(stack.getCount() - back.getCount()));
            if (!to.getInventory().add(back)) {
                to.drop(back, false);
            }
        }
    }

    /**
     * Lays the pot's ingredients out for the recipe they best fit. With a scroll hung, recipes of
     * the scroll's own kind are tried before the others, and overflowing layouts only when someone
     * is there to take the rest.
     */
    private void shareOut(StationContext station) {
        List<ItemStack> kinds = PotRecipes.kinds(pot);
        List<ItemStack> inPot = new ArrayList<>();
        for (int i = 0; i < pot.handson$slots(); i++) {
            inPot.add(pot.handson$getItem(i));
        }
        // The recipe the current stacks already match, passed to choose alongside wanted.
        ResourceLocation found = pot.handson$findRecipe(station.level(), inPot).map(RecipeHolder::id)
                .orElse(null);
        // Layouts that leave items over are only allowed while someone is at the station, because
        // handBack gives the surplus to a user.
        boolean overflow = !station.users().isEmpty();
        List<RecipeHolder<CookingPotRecipe>> recipes = pot.handson$recipes(station.level());
        PotRecipes.Choice choice;
        if (scrolls == null) {
            choice = PotRecipes.choose(recipes, kinds, pot.handson$slots(), wanted, found, overflow);
        } else {
            ResourceLocation school = scrolls.handson$school();
            // Recipes with no school, or with the hung scroll's school, stay eligible; recipes of
            // any other school are left out entirely.
            List<RecipeHolder<CookingPotRecipe>> allowed = recipes.stream()
                    .filter(h -> scrolls.handson$schoolFor(h.value()) == null
                            || scrolls.handson$schoolFor(h.value()).equals(school))
                    .toList();
            List<RecipeHolder<CookingPotRecipe>> own = allowed.stream()
                    .filter(h -> scrolls.handson$isOwnRecipe(h.value()))
                    .toList();
            List<RecipeHolder<CookingPotRecipe>> others = allowed.stream()
                    .filter(h -> !scrolls.handson$isOwnRecipe(h.value()))
                    .toList();
            // Four passes in order: own recipes without overflow, then others without overflow,
            // then, only with a user present, own and then others allowing overflow; the first
            // non-null choice wins.
            choice = PotRecipes.choose(own, kinds, pot.handson$slots(), wanted, found, false);
            if (choice == null) {
                choice = PotRecipes.choose(others, kinds, pot.handson$slots(), wanted, found, false);
            }
            if (choice == null && overflow) {
                choice = PotRecipes.choose(own, kinds, pot.handson$slots(), wanted, found, true);
            }
            if (choice == null && overflow) {
                choice = PotRecipes.choose(others, kinds, pot.handson$slots(), wanted, found, true);
            }
        }
        // No recipe fits, so the slots stay exactly as they are.
        if (choice == null) {
            return;
        }
        // lay rewrites the ingredient slots to the chosen parts and returns what did not fit.
        List<ItemStack> rest = lay(pot, kinds, choice.parts());
        if (!rest.isEmpty()) {
            handBack(station, rest);
        }
    }

    /** Gives what did not fit back to the cook, else to any user, in stacks of at most a full stack. */
    private void handBack(StationContext station, List<ItemStack> rest) {
        // Same choice as for leftovers: the cook if present, else the first user.
        Player to = null;
        for (Player user : station.users()) {
            if (to != null && !user.getUUID().equals(cook)) {
                continue;
            }
            to = user;
        }
        for (ItemStack kind : rest) {
            // Splits each kind into full stacks: 100 of a 64-stack item goes out as 64 and then
            // 36, each added or dropped on its own.
            for (int left = kind.getCount(); left > 0; left -= kind.getMaxStackSize()) {
                ItemStack part = kind.copyWithCount(Math.min(left, kind.getMaxStackSize()));
                if (!to.getInventory().add(part)) {
                    to.drop(part, false);
                }
            }
        }
    }

    /** The meal slot can only be emptied by serving. */
    @Override
    public boolean mayTake(StationContext station, Player user, SlotRef slot) {
        // Ingredient and served slots stay takeable; only MEAL_SLOT is refused.
        return !slot.equals(CookingPotStation.MEAL_SLOT);
    }

    @Override
    public boolean mayPlace(StationContext station, Player user, SlotRef slot, ItemStack stack) {
        // Scrolls only go into the scroll slot, and the scroll slot only takes scrolls.
        if (scrolls != null && (slot.group().equals("scroll") || scrolls.handson$isScroll(stack))) {
            // Inside this branch the slot is the scroll slot or the stack is a scroll, so both
            // must hold: a scroll aimed at another group, or a non-scroll aimed at the scroll
            // slot, is refused.
            return slot.group().equals("scroll") && scrolls.handson$isScroll(stack);
        }
        // An ingredient of any recipe is allowed; a serving container that is not one is refused.
        boolean serves = pot.handson$servesIn(stack);
        // An ingredient of any recipe returns at once; otherwise the loop only notes whether some
        // recipe's output container is this item, and a stack that is neither ingredient nor
        // container is allowed.
        for (RecipeHolder<CookingPotRecipe> holder : pot.handson$recipes(station.level())) {
            CookingPotRecipe recipe = holder.value();
            if (recipe.getIngredients().stream().anyMatch(i -> i.test(stack))) {
                return true;
            }
            serves |= ItemStack.isSameItem(recipe.getOutputContainer(), stack);
        }
        return !serves;
    }

    public static boolean takesAnything(CookingPotRecipe recipe) {
        // Also true for a recipe with no ingredients at all, since allMatch on an empty stream is
        // true.
        return recipe.getIngredients().stream().allMatch(i -> i.isEmpty());
    }

    /**
     * Whether some recipe uses the stack as an ingredient or as its container, or failing that,
     * whether some recipe has only empty ingredients.
     */
    public static boolean offered(List<CookingPotRecipe> recipes, ItemStack stack) {
        boolean anything = false;
        for (CookingPotRecipe recipe : recipes) {
            // Returns at the first recipe that names the stack; only when none does can an
            // ingredient-free recipe make the answer true.
            if (!ItemStack.isSameItem(recipe.getOutputContainer(), stack)
                    && !recipe.getIngredients().stream().anyMatch(i -> i.test(stack))) {
                anything |= takesAnything(recipe);
                continue;
            }
            return true;
        }
        return anything;
    }

    /** The result the pot cooks from {@code recipe}. */
    public static ItemStack cooked(KitchenPot pot, CookingPotRecipe recipe) {
        return pot.handson$cooked(recipe);
    }

    /** How many times the ingredients in the pot make {@code recipe}. */
    private static int servingsLeft(KitchenPot pot, CookingPotRecipe recipe) {
        List<ItemStack> stacks = new ArrayList<>();
        // The upper bound is the smallest non-empty stack, and makes is retried one count lower
        // each time: stacks of 5 and 3 try 3, then 2, then 1, until one fits.
        int left = Integer.MAX_VALUE;
        for (int i = 0; i < pot.handson$slots(); i++) {
            ItemStack stack = pot.handson$getItem(i);
            if (!stack.isEmpty()) {
                stacks.add(stack);
                left = Math.min(left, stack.getCount());
            }
        }
        // An empty pot makes nothing, which also keeps left from being returned as
        // Integer.MAX_VALUE.
        if (stacks.isEmpty()) {
            return 0;
        }
        // Counting down from the smallest stack, the first count the recipe's ingredients can be
        // matched for.
        while (left > 0 && !makes(recipe.getIngredients(), stacks, left)) {
            left--;
        }
        return left;
    }

    /**
     * Whether the stacks contain enough of every ingredient for {@code times} portions, each one
     * matched exactly once. A reservation rather than a greedy count: one stack may feed more than
     * one ingredient, so an earlier reservation may have to move to make room for a later one.
     */
    static boolean makes(List<Ingredient> ingredients, List<ItemStack> stacks, int times) {
        // room counts what is still free in each stack, while taken[ingredient][stack] records
        // where each reservation came from so take can move it later.
        int[] room = new int[stacks.size()];
        for (int i = 0; i < room.length; i++) {
            room[i] = stacks.get(i).getCount();
        }
        int[][] taken = new int[ingredients.size()][stacks.size()];
        for (int ingredient = 0; ingredient < ingredients.size(); ingredient++) {
            // Empty ingredients need nothing and are skipped.
            if (ingredients.get(ingredient).isEmpty()) {
                continue;
            }
            // Each portion needs its own reservation per ingredient, so times 3 means three
            // successful take calls for every ingredient; a fresh seen array each call lets any
            // ingredient be moved again.
            for (int n = 0; n < times; n++) {
                if (!take(ingredient, ingredients, stacks, room, taken, new boolean[ingredients.size()])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Finds a stack to reserve, moving an earlier reservation rather than failing if it must. */
    private static boolean take(int ingredient, List<Ingredient> ingredients, List<ItemStack> stacks,
            int[] room, int[][] taken, boolean[] seen) {
        // seen stops a chain of moves from revisiting an ingredient, so the search always ends.
        seen[ingredient] = true;
        // First choice: any matching stack that still has room.
        for (int stack = 0; stack < stacks.size(); stack++) {
            if (ingredients.get(ingredient).test(stacks.get(stack)) && room[stack] > 0) {
                room[stack]--;
                taken[ingredient][stack]++;
                return true;
            }
        }
        // Otherwise find a matching stack already reserved by another ingredient and try to move
        // that one elsewhere. With A fitting stack 0 or 1, B only stack 0, and one item in each: A
        // holds stack 0, so B moves A to stack 1 and takes stack 0.
        for (int stack = 0; stack < stacks.size(); stack++) {
            if (!ingredients.get(ingredient).test(stacks.get(stack))) {
                continue;
            }
            for (int other = 0; other < ingredients.size(); other++) {
                if (!seen[other] && taken[other][stack] > 0
                        && take(other, ingredients, stacks, room, taken, seen)) {
                    // The recursive take already used room in the other ingredient's new stack;
                    // here only the reservation on this stack changes hands, so room[stack] stays
                    // as it was.
                    taken[other][stack]--;
                    taken[ingredient][stack]++;
                    return true;
                }
            }
        }
        return false;
    }

    /** Portions of {@code recipe} the pot can cook into its meal slot right now. */
    public static int batch(KitchenPot pot, CookingPotRecipe recipe) {
        return batch(pot, recipe, cooked(pot, recipe));
    }

    public static int batch(KitchenPot pot, CookingPotRecipe recipe, ItemStack result) {
        // With a result of 2 per portion, a max stack of 64 and 10 already in the meal slot, room
        // allows (64 - 10) / 2 = 27 portions, so ingredients for 5 give a batch of 5.
        ItemStack meal = pot.handson$meal();
        // Zero when the recipe makes nothing or the meal slot holds a different dish that would
        // not stack with the result.
        if (result.isEmpty() || !meal.isEmpty() && !ItemStack.isSameItemSameComponents(meal, result)) {
            return 0;
        }
        // Limited both by the ingredients and by the room left in the meal slot.
        return Math.max(0, Math.min(servingsLeft(pot, recipe),
                (result.getMaxStackSize() - meal.getCount()) / result.getCount()));
    }

    /**
     * How fast a pot with {@code batch} portions in it cooks: {@link #PACE} for a single portion,
     * divided by the square root of the batch, which counts up to {@link #SLOWEST_BATCH}.
     */
    public static float speed(int batch) {
        // Batches below 1 count as 1 and batches above SLOWEST_BATCH count as SLOWEST_BATCH: batch
        // 0 gives 1.5, batch 4 gives 0.75, batch 25 gives 0.375.
        return PACE / (float) Math.sqrt(Mth.clamp(batch, 1, SLOWEST_BATCH));
    }

    // --- earned skill ------------------------------------------------------------------------------

    /**
     * Stars open to the player for this dish, from how many of it they have crafted. Without a
     * server player or a dish, one star.
     */
    public static int openStars(Player player, ItemStack dish) {
        if (player instanceof ServerPlayer server && !dish.isEmpty()) {
            // Reads the crafted-item stat, which served raises through onCraftedBy.
            return openStars(server.getStats().getValue(Stats.ITEM_CRAFTED.get(dish.getItem())));
        }
        return 1;
    }

    /** One star, two from {@link #SECOND_STAR} dishes made, three from {@link #THIRD_STAR}. */
    public static int openStars(int made) {
        // 7 made gives 1 star, 8 gives 2, 32 gives 3.
        return made >= THIRD_STAR ? 3 : made >= SECOND_STAR ? 2 : 1;
    }

    /** Progress from 0 to 1 toward the next star; 1 once every star is open. */
    public static float nextStar(int made) {
        // Each range is scaled on its own: 4 made gives 4 / 8 = 0.5, and 20 made gives (20 - 8) /
        // 24 = 0.5.
        return made >= THIRD_STAR ? 1f
                : made >= SECOND_STAR ? (made - SECOND_STAR) / (float) (THIRD_STAR - SECOND_STAR)
                        : made / (float) SECOND_STAR;
    }

    /** Extra percent of a batch earned at a star level. */
    public static int bonusPercent(int stars) {
        return stars >= 3 ? 50 : stars == 2 ? 25 : 0;
    }

    /** {@link #bonusPercent} as a rate. */
    public static float bonusRate(int stars) {
        return bonusPercent(stars) / 100F;
    }

    /** Extra servings for a cooked batch, including the fraction carried over from before. */
    public static int bonus(int cooked, int stars, float carried) {
        // The small epsilon keeps sums that land a hair under a whole number from flooring down. 6
        // cooked at 2 stars with 0.6 carried gives 1.5 + 0.6 = 2.1, so 2 extra servings.
        return Mth.floor(cooked * bonusRate(stars) + carried + 0.0001F);
    }

    /** Whether any ingredient slot or the meal slot holds something. */
    public static boolean hasFood(KitchenPot pot) {
        // The loop runs up to slots inclusive, so it also checks index slots, the meal slot.
        for (int slot = 0; slot <= pot.handson$slots(); slot++) {
            if (!pot.handson$getItem(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Taking a stack from the served slot counts as crafting it. */
    @Override
    public void onTaken(StationContext station, Player user, SlotRef slot, ItemStack taken) {
        if (slot.equals(CookingPotStation.SERVED_SLOT)) {
            served(station, user, taken);
        }
    }

    private void served(StationContext station, Player user, ItemStack stack) {
        // Credits the crafted stat for the whole stack and grants the pot's recipes to the player;
        // both scooping paths come through here as well.
        stack.onCraftedBy(station.level(), user, stack.getCount());
        pot.handson$awardRecipes(user);
    }

    // --- control signals (client to server) --------------------------------------------------------

    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        // An unknown action name matches no branch and does nothing.
        if ("scoop".equals(action)) {
            if (data.getBoolean("from_inventory")) {
                scoopFromInventory(station, player, data.getBoolean("all"));
            } else {
                scoop(station, player, data.getBoolean("all"));
            }
        } else if ("fill".equals(action)) {
            // An id that does not parse, or names no pot recipe, matches nothing and leaves the
            // pot alone; with all set a fill moves 16 sets, otherwise 1.
            ResourceLocation id = ResourceLocation.tryParse(data.getString("dish"));
            pot.handson$recipes(station.level()).stream()
                    .filter(h -> h.id().equals(id))
                    .findFirst()
                    .ifPresent(recipe -> fill(player, recipe, data.getBoolean("all") ? 16 : 1));
        } else if ("take_back".equals(action)) {
            takeBack(player);
        } else if ("hang".equals(action)) {
            hang(player, data.getBoolean("from_hand"));
        } else if ("stir".equals(action)) {
            long now = station.level().getGameTime();
            // While a stir is fresh only the current cook may stir again; anyone else may take
            // over once SPOON_FREE ticks have passed.
            if (isStirring(station) && !player.getUUID().equals(cook)) {
                return;
            }
            stirredAt = now;
            cooking.stir(now + STIR_TICKS);
            // The spoon's position as the client sent it, clamped to [-1, 1].
            float x = spoon(data.getFloat("x"));
            float z = spoon(data.getFloat("z"));
            ItemStack dish = result(station);
            cook = player.getUUID();
            // A missing or non-finite at is passed on as NaN rather than as a number.
            float at = data.contains("at") && Float.isFinite(data.getFloat("at"))
                    ? data.getFloat("at") : Float.NaN;
            // The flag is true only when the pot is heated and its current recipe has a batch
            // above zero, and the stars are the stirring player's for the current dish.
            cooking.skill().move(now, at, x, z,
                    pot.handson$isHeated() && batch(station) > 0, openStars(player, dish));
            // The spoon position is only set here; refresh puts it back at the centre once the
            // stir has ended.
            station.state().setControl("spoon_x", x);
            station.state().setControl("spoon_z", z);
        }
    }

    /**
     * Hangs one offered scroll on the pot; the rest of the offered stack stays where it was, and
     * the scroll that was hanging goes back to the hand, the cursor or the inventory.
     */
    private void hang(Player player, boolean fromHand) {
        // Takes the offer from the main hand or the cursor, depending on from_hand.
        ItemStack offered = fromHand ? player.getMainHandItem() : player.inventoryMenu.getCarried();
        if (scrolls == null || !scrolls.handson$isScroll(offered)) {
            return;
        }
        ItemStack before = scrolls.handson$scroll().copy();
        ItemStack rest = offered.copyWithCount(offered.getCount() - 1);
        scrolls.handson$setScroll(offered.copyWithCount(1));
        // A new school changes which recipes shareOut may choose, so the layout is redone on the
        // next tick.
        unsorted = true;
        // A single offered scroll is a swap, and the old one lands where the offer came from;
        // three offered leave two in the hand or cursor and send the old scroll to the inventory,
        // or to the ground when it is full.
        ItemStack back = rest.isEmpty() ? before : rest;
        if (fromHand) {
            player.setItemInHand(InteractionHand.MAIN_HAND, back);
        } else {
            player.inventoryMenu.setCarried(back);
        }
        if (!rest.isEmpty() && !before.isEmpty() && !player.getInventory().add(before)) {
            player.drop(before, false);
        }
    }

    /**
     * Hangs from the player's inventory the scroll this recipe's school asks for, if another one is
     * hanging; the one already on the pot goes back to the inventory.
     */
    private void hangFor(Player player, CookingPotRecipe recipe) {
        // Does nothing when the recipe has no school or already matches the hung scroll, and also
        // when no scroll of that school is in the inventory.
        ResourceLocation school = scrolls == null ? null : scrolls.handson$schoolFor(recipe);
        if (school == null || school.equals(scrolls.handson$school())) {
            return;
        }
        Inventory inventory = player.getInventory();
        int slot = scrolls.scrollSlot(inventory, school);
        if (slot < 0) {
            return;
        }
        ItemStack before = scrolls.handson$scroll().copy();
        ItemStack taken = inventory.getItem(slot);
        // A lone scroll's slot receives the old scroll directly; from a larger stack one is taken
        // and the old scroll goes through add, or is dropped.
        inventory.setItem(slot, taken.getCount() > 1 ? taken.copyWithCount(taken.getCount() - 1) : before);
        scrolls.handson$setScroll(taken.copyWithCount(1));
        if (taken.getCount() > 1 && !before.isEmpty() && !inventory.add(before)) {
            player.drop(before, false);
        }
    }

    /** Gives the last ingredient slot holding something that {@link #sinks} back to the player. */
    private void takeBack(Player player) {
        // Searches from the last ingredient slot down and returns after the first match, so each
        // action gives back one slot's stack.
        for (int slot = pot.handson$slots() - 1; slot >= 0; slot--) {
            ItemStack stack = pot.handson$getItem(slot);
            if (stack.isEmpty() || !sinks(stack)) {
                continue;
            }
            pot.handson$setItem(slot, ItemStack.EMPTY);
            // Handed out in parts of at most a full stack, each added or dropped on its own.
            for (int left = stack.getCount(); left > 0; left -= stack.getMaxStackSize()) {
                ItemStack part = stack.copyWithCount(Math.min(left, stack.getMaxStackSize()));
                if (!player.getInventory().add(part)) {
                    player.drop(part, false);
                }
            }
            return;
        }
    }

    /** Ingredients that are poured, cracked or dissolved into the pot. */
    public static boolean sinks(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.POURED)
                || KitchenTags.is(stack, KitchenTags.CRACKED)
                || KitchenTags.is(stack, KitchenTags.DISSOLVES);
    }

    /** A coordinate sent by the client, so not trusted to be finite or in range. */
    private static float spoon(float at) {
        // NaN or infinity becomes 0, the centre, and 3.2 becomes 1.
        return Float.isFinite(at) ? Mth.clamp(at, -1f, 1f) : 0f;
    }

    /**
     * Moves up to {@code perClick} sets of the recipe's ingredients from the player's inventory into
     * the pot, and hangs the scroll the recipe asks for.
     */
    private void fill(Player player, RecipeHolder<CookingPotRecipe> holder, int perClick) {
        CookingPotRecipe recipe = holder.value();
        StationRecipes.Filled filled = StationRecipes.fill(player.getInventory(),
                PotRecipes.ingredients(recipe), PotRecipes.kinds(pot), pot.handson$slots(), perClick);
        // Null means the inventory could not supply even one set, and nothing changes.
        if (filled == null) {
            return;
        }
        // Remembered so the next shareOut prefers this recipe's layout.
        wanted = holder.id();
        lay(pot, filled.kinds(), filled.parts());
        hangFor(player, recipe);
        // Counts as hand feeding, like a manual change to an ingredient slot.
        cooking.feedByHand();
    }

    private static List<ItemStack> lay(KitchenPot pot, List<ItemStack> kinds, int[] parts) {
        // Lays parts over the ingredient slots only, never over the meal or served slots.
        return StationRecipes.lay(storage(pot, 0, pot.handson$slots()), kinds, parts);
    }

    /** Serves into the carried container, and keeps serving while {@code all} is set and it works. */
    private void scoop(StationContext station, Player player, boolean all) {
        int scooped = 0;
        boolean filled;
        do {
            // Each pass reads the cursor again, because an earlier pass may have put a serving
            // there.
            ItemStack carried = player.inventoryMenu.getCarried();
            ItemStack serving = pot.handson$serve(carried);
            if (filled = !serving.isEmpty()) {
                scooped++;
                served(station, player, serving);
                // When the serve leaves the cursor empty, the serving itself goes on the cursor;
                // otherwise it goes to the inventory or the ground.
                if (carried.isEmpty()) {
                    player.inventoryMenu.setCarried(serving);
                } else if (!player.getInventory().add(serving)) {
                    player.drop(serving, false);
                }
            }
        } while (all && filled);
        // The scooped effect plays once per action, however many servings came out.
        if (scooped > 0) {
            station.effect(CookingPotStation.EFFECT_SCOOPED, "broth", new CompoundTag());
        }
    }

    /**
     * Serves into containers from the player's inventory, one or, with {@code all}, as many as the
     * pot allows. Does nothing unless the cursor is empty.
     */
    private void scoopFromInventory(StationContext station, Player player, boolean all) {
        if (!player.inventoryMenu.getCarried().isEmpty()) {
            return;
        }
        Inventory inventory = player.getInventory();
        int scooped = 0;
        int slot;
        // The container slot is found again each pass, since serving may have used up the one
        // found before.
        while ((slot = containerSlot(pot, inventory)) >= 0) {
            ItemStack serving = pot.handson$serve(inventory.getItem(slot));
            if (serving.isEmpty()) {
                break;
            }
            scooped++;
            served(station, player, serving);
            if (!inventory.add(serving)) {
                player.drop(serving, false);
            }
            // Without all, one serving and stop; with all, the loop ends once the meal runs out,
            // because containerSlot then returns -1.
            if (!all) {
                break;
            }
        }
        if (scooped > 0) {
            inventory.setChanged();
            station.effect(CookingPotStation.EFFECT_SCOOPED, "broth", new CompoundTag());
        }
    }

    /**
     * The inventory slot of a container the meal can be served into: the selected one if it is
     * valid, else the first valid one in the main inventory; -1 if there is none or no meal.
     */
    public static int containerSlot(KitchenPot pot, Inventory inventory) {
        if (pot.handson$meal().isEmpty()) {
            return -1;
        }
        // The selected hotbar slot wins over every other slot.
        if (!inventory.getSelected().isEmpty() && pot.handson$isContainerValid(inventory.getSelected())) {
            return inventory.selected;
        }
        // Only the main inventory range is scanned, so armour and offhand slots are never used.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (!inventory.getItem(slot).isEmpty() && pot.handson$isContainerValid(inventory.getItem(slot))) {
                return slot;
            }
        }
        return -1;
    }

    // --- view sync ---------------------------------------------------------------------------------

    private ItemStack result(StationContext station) {
        // Relies on recipe(...) to refresh the cache before resultMade is read.
        recipe(station);
        return resultMade;
    }

    private CookingPotRecipe recipe(StationContext station) {
        // Compares the cached copies with the ingredient group slot by slot; a null entry, a
        // mismatch or a new school means a fresh lookup.
        ItemStack[] inPot = station.state().getItems("ingredients");
        ResourceLocation school = scrolls == null ? null : scrolls.handson$school();
        boolean same = Objects.equals(school, resultSchool);
        // Stored before the comparison, so the next call compares against this school whether or
        // not a lookup runs.
        resultSchool = school;
        for (int i = 0; i < resultFor.length && same; i++) {
            same = resultFor[i] != null && ItemStack.matches(resultFor[i], inPot[i]);
        }
        if (!same) {
            for (int i = 0; i < resultFor.length; i++) {
                // Copies, so later changes to the live stacks cannot alter the cache.
                resultFor[i] = inPot[i].copy();
            }
            recipeMade = pot.handson$findRecipe(station.level(), List.of(inPot))
                    .map(RecipeHolder::value).orElse(null);
            resultMade = recipeMade == null ? ItemStack.EMPTY : pot.handson$cooked(recipeMade);
        }
        return recipeMade;
    }

    /** The batch size of the recipe the pot's ingredients currently make. */
    private int batch(StationContext station) {
        CookingPotRecipe recipe = recipe(station);
        // Zero when the ingredients match no recipe.
        return recipe == null ? 0 : batch(pot, recipe);
    }

    private void refresh(StationContext station) {
        StationState state = station.state();
        ContainerData data = pot.handson$data();
        // time over total gives the cooking progress shown in the view.
        int time = data.get(0);
        int total = data.get(1);

        ItemStack dish = result(station);
        int batch = batch(station);
        float speed = speed(batch);

        // Zero while nothing can be cooked.
        float progress = batch > 0 && total > 0 ? Math.min(1f, time / (float) total) : 0f;
        // Elapsed 50 of a total of 200, with a batch to cook, gives 0.25; a total of 0 or no batch
        // gives 0.
        state.setControl("progress", progress);
        state.setControl("heated", pot.handson$isHeated() ? 1f : 0f);

        long now = station.level().getGameTime();
        boolean stirred = cooking.isStirred(now);
        state.setControl("stirring", stirred ? 1f : 0f);
        // Stars, grade and bonus come from the cooking's state and are written only on the server.
        if (!station.level().isClientSide()) {
            state.setControl("stars", cooking.skill().stars(now));
        }
        // Without a stir the spoon is drawn at the centre.
        if (!stirred) {
            state.setControl("spoon_x", 0f);
            state.setControl("spoon_z", 0f);
        }

        // cook_left is the remaining time in ticks at the current speed, rounded up to whole seconds.
        CompoundTag own = state.data().copy();
        // With a total of 200, progress 0.5 and speed 0.75: 100 / 0.75 is about 133.3 ticks, or
        // 6.67 seconds, rounded up to 7 and stored as 140.
        own.putInt("cook_left", Mth.ceil(total * (1f - progress) / speed / 20f) * 20);
        if (!station.level().isClientSide()) {
            own.putInt("grade", cooking.grade());
            own.putInt("bonus", cooking.bonus());
            if (!dish.isEmpty()) {
                // Set only when the pot can cook a dish, for the cook holding the spoon; one star
                // when that player is no longer in the level.
                own.putInt("open_stars", openStars(cook(station), dish));
            }
        }
        state.setData(own);

        // The broth rises with each ingredient stack, and with the servings of a meal in the pot.
        int stacks = 0;
        // Counts occupied slots, not items, so a full stack raises the broth as much as a single
        // item.
        for (ItemStack stack : state.getItems("ingredients")) {
            stacks += stack.isEmpty() ? 0 : 1;
        }
        // Three occupied slots give 58 + 18 = 76.
        int level = BROTH_BASE + BROTH_PER_STACK * stacks;
        if (!pot.handson$meal().isEmpty()) {
            // A meal of 4 servings gives 74 + 20 = 94 and the higher value wins; the meal's level
            // never passes 100.
            level = Math.max(level, Math.min(100, SOUP_BASE + SOUP_PER_SERVING * pot.handson$meal().getCount()));
        }
        state.setTank("broth", TankContents.of(HandsOnDelight.id("broth"), level));
    }
}
