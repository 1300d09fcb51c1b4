/*
 * Tracks the stirring state of one cooking pot and changes how it cooks and serves. Each tick
 * watchFood records whether food was added by hand and throws out leftovers once nobody is near.
 * Before a cook, beforeCooking sets the pace from stirring and batch size and may hold an
 * unstirred pot; afterCooking then detects the new meal and serveTheBatch runs more cooks and adds
 * bonus servings. The serving flag tells these hooks to step aside while serveTheBatch cooks again
 * itself. Only the by-hand flag and the carried bonus survive saving.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * The stirring state of a cooking pot: whether it is stirred and attended,
 * the cook pace for the current batch, the bonus servings a stirring earns,
 * and recipe leftovers kept while someone is at the pot.
 */
public final class PotCooking {
    /** Save key: the current food was put in by hand. */
    private static final String BY_HAND = "handson_delight:by_hand";
    /** Save key: the fractional bonus servings carried over. */
    private static final String BONUS = "handson_delight:bonus";

    /** How many ticks after a menu was last open the pot still counts as attended. */
    private static final int AWAY = 40;
    /** How many ticks after a menu was last open someone is still at the pot. */
    private static final int HERE = 2;

    /**
     * The pot's hooks are reached through its handson$ methods; level() goes through its block
     * entity and may be null before it is placed.
     */
    private final KitchenPot pot;
    private final StirSkill skill = new StirSkill();

    /** The pot counts as stirred until this tick. */
    private long stirredUntil;
    /** The grade of the last served batch. */
    private int grade;
    /** The bonus servings of the last served batch. */
    private int bonus;
    /** The batch size the current cook is paced for. */
    private int batch;
    /** Fractional extra cook ticks from the stirred pace. */
    private float saved;
    /** The cook pace last applied. */
    private float pace;
    /** Set while cooking the rest of a batch. */
    private boolean serving;
    private RecipeHolder<CookingPotRecipe> cooking;
    private ItemStack made = ItemStack.EMPTY;
    private int mealBefore;

    /** Whether the current food was put in by hand. */
    private boolean byHand;
    /** The tick a menu was last open on this pot. */
    private long attendedAt = Long.MIN_VALUE / 2;
    /** The ingredient count last seen; -1 right after loading. */
    private int fed;
    /** Whether a hand has fed the pot since the last look at it. */
    private boolean handFed;
    /** Batches left uncooked by the last serve. */
    private int setsSaved;
    /** The tick setsSaved was counted. */
    private long savedAt;
    /** The fractional bonus servings the grade still carries, from stirring to stirring. */
    private float bonusCarried;
    /**
     * Kept remainders wait here until takeLeftovers hands them out or throwOutForgotten throws
     * them out.
     */
    private final List<ItemStack> leftovers = new ArrayList<>();
    private boolean throwingOut;

    public PotCooking(KitchenPot pot) {
        this.pot = pot;
    }

    // ========== STIRRING ==========

    public void stir(long untilTick) {
        stirredUntil = untilTick;
    }

    public boolean isStirred(long gameTime) {
        // stirredUntil is exclusive: stir(100) counts as stirred through tick 99.
        return gameTime < stirredUntil;
    }

    public StirSkill skill() {
        return skill;
    }

    public int grade() {
        return grade;
    }

    public int bonus() {
        return bonus;
    }

    /**
     * Returns and clears the batches left uncooked by the last serve, if they
     * were counted within the last {@link #HERE} ticks.
     */
    public int takeSaved() {
        // A count older than HERE ticks reads as 0, yet the stored count is cleared either way.
        int taken = level() != null && level().getGameTime() - savedAt <= HERE ? setsSaved : 0;
        setsSaved = 0;
        return taken;
    }

    // ========== ATTENTION ==========

    /** A menu is open on this pot at this tick. */
    public void attend(long gameTime) {
        attendedAt = gameTime;
    }

    /** The next increase in ingredients comes from a hand. */
    public void feedByHand() {
        handFed = true;
    }

    private Level level() {
        return pot.handson$blockEntity().getLevel();
    }

    /** Whether a menu was open within the last {@link #AWAY} ticks. */
    private boolean attended() {
        // AWAY is wider than HERE, so a pot can still count as attended for pacing after leftovers
        // are already being thrown out.
        return level() != null && level().getGameTime() - attendedAt <= AWAY;
    }

    /** Whether a menu was open within the last {@link #HERE} ticks. */
    private boolean here() {
        return level() != null && level().getGameTime() - attendedAt <= HERE;
    }

    /**
     * Tracks the ingredient count to tell whether the latest feeding was by
     * hand, and throws out leftovers nobody stayed for.
     */
    public void watchFood(long gameTime) {
        int count = 0;
        // The count sums every item in all the pot's slots, so one added item raises it by one.
        for (int s = 0; s < pot.handson$slots(); s++) count += pot.handson$getItem(s).getCount();
        // Only a grown pile says something was put in.
        if (fed >= 0 && count > fed) byHand = handFed;
        // The hand flag is cleared on every watch, so it only covers the next growth seen.
        handFed = false;
        fed = count;
        throwOutForgotten(gameTime);
    }

    // ========== LEFTOVERS ==========

    /** Keeps a recipe remainder while someone is at the pot instead of throwing it out. */
    public boolean keepLeftover(ItemStack leftover) {
        // While leftovers are being thrown out nothing is kept, so a thrown item is never put back
        // on the list being thrown.
        if (!throwingOut && here()) {
            leftovers.add(leftover.copy());
            return true;
        }
        return false;
    }

    /** Throws out the kept leftovers once nobody has been at the pot for {@link #HERE} ticks. */
    private void throwOutForgotten(long gameTime) {
        // Uses the same HERE window as keepLeftover, so items kept while someone is near are
        // thrown out a couple of ticks after they leave.
        if (leftovers.isEmpty() || gameTime - attendedAt <= HERE) return;
        throwingOut = true;
        try {
            leftovers.forEach(pot::handson$throwOut);
        } finally {
            throwingOut = false;
        }
        leftovers.clear();
    }

    /** Returns and clears the kept leftovers. */
    public List<ItemStack> takeLeftovers() {
        List<ItemStack> out = List.copyOf(leftovers);
        leftovers.clear();
        return out;
    }

    // ========== PERSISTENCE ==========

    /** Saves the by-hand flag and the carried bonus. */
    public void save(CompoundTag tag) {
        // Only non-default values are written; missing keys load as false and 0.
        if (byHand) tag.putBoolean(BY_HAND, true);
        if (bonusCarried > 0f) tag.putFloat(BONUS, bonusCarried);
    }

    public void load(CompoundTag tag) {
        byHand = tag.getBoolean(BY_HAND);
        bonusCarried = tag.getFloat(BONUS);
        // The first watch after loading must not mistake a loaded pile for a fed one.
        fed = -1;
    }

    // ========== COOKING ==========

    /**
     * Called before the pot cooks: sets the cook pace and returns whether
     * cooking may go on. An unstirred pot that should be stirred is held
     * (false).
     */
    public boolean beforeCooking(RecipeHolder<CookingPotRecipe> recipe) {
        cooking = null;
        // The early returns let cooks run unchanged while serving, while not placed and for pots
        // that aren't ours; cooking stays null, so afterCooking does nothing for them.
        if (level() == null || serving || !pot.handson$isOurs()) return true;

        boolean stirred = isStirred(level().getGameTime());
        // Unstirred, and not a hand-fed, attended pot that requires stirring:
        // cook at the plain pace.
        boolean plain = !stirred
                && (!byHand || !attended() || !HandsOnConfig.stirringRequired() || pot.handson$isInMenu());
        if (plain) {
            keepTimeAt(1f);
            batch = 0;
            return true;
        }

        ItemStack result = pot.handson$cooked(recipe.value());
        int n = PotLogic.batch(pot, recipe.value(), result);
        keepTimeAt(PotLogic.speed(n));
        batch = n;
        // An unstirred pot that needs stirring still takes the batch pace, so its elapsed time is
        // rescaled, but it is held from cooking.
        if (!stirred) return false;
        saved += PotLogic.speed(n) - 1f;
        // Add the extra speed as whole cook ticks, carrying the fraction.
        int whole = (int) saved;
        saved -= whole;
        pot.handson$setCookTime(pot.handson$cookTime() + whole);

        cooking = recipe;
        made = result;
        // The meal count is recorded now so afterCooking can tell that this cook really added a
        // meal.
        mealBefore = pot.handson$meal().getCount();
        return true;
    }

    /** Rescales the elapsed cook time when the pace changes. */
    private void keepTimeAt(float speed) {
        int total = pot.handson$cookTimeTotal();
        if (pace > 0 && speed != pace && total > 0) {
            // Example: 100 ticks elapsed at pace 1 switching to 2 becomes 200; the cap at total
            // minus 1 keeps a pace change from finishing the cook on its own.
            pot.handson$setCookTime(Math.min(total - 1,
                    Math.round(pot.handson$cookTime() * speed / pace)));
        }
        // The first call finds pace 0 and only records the speed, with no rescale.
        pace = speed;
    }

    /** The recipe's cook time, scaled by the config for our pots. */
    public int timeFor(int recipeTime) {
        return pot.handson$isOurs() ? HandsOnConfig.scaled(recipeTime, HandsOnConfig.cookingPotTime()) : recipeTime;
    }

    /** After a stirred cook put a meal out, serves the rest of the batch. */
    public void afterCooking() {
        // cooking is taken and cleared first, so each stirred cook serves its batch at most once.
        RecipeHolder<CookingPotRecipe> recipe = cooking;
        cooking = null;
        if (recipe == null || serving || level() == null || !pot.handson$isOurs()) return;

        ItemStack result = made;
        made = ItemStack.EMPTY;
        ItemStack meal = pot.handson$meal();
        // Only when the meal slot actually grew by the expected dish.
        if (result.isEmpty() || !ItemStack.isSameItemSameComponents(meal, result) || meal.getCount() <= mealBefore) return;
        serveTheBatch(recipe, result, meal);
    }

    /**
     * Cooks the best-yielding part of the batch that fits the meal slot, adds
     * the bonus servings and carries the fractional bonus on.
     */
    private void serveTheBatch(RecipeHolder<CookingPotRecipe> recipe, ItemStack result, ItemStack meal) {
        // Example: stack limit 64, one meal per cook and 1 meal already out gives (64 - 1) / 1 + 1
        // = 64 servings that fit; the +1 counts the meal already cooked.
        int fit = Math.max(1, (result.getMaxStackSize() - meal.getCount()) / result.getCount() + 1);
        int budget = Math.min(fit, batch);
        grade = skill.grade(level().getGameTime());
        // Pick the smallest cook count that gives the most servings.
        int cooked = 1;
        int servings = Math.min(fit, 1 + PotLogic.bonus(1, grade, bonusCarried));
        // Only a strictly larger serving count moves cooked up, so ties keep the smaller cook
        // count.
        for (int n = 2; n <= budget; n++) {
            int s = Math.min(fit, n + PotLogic.bonus(n, grade, bonusCarried));
            if (s > servings) { cooked = n; servings = s; }
        }
        // The first cook already happened; run the rest.
        serving = true;
        try {
            for (int n = 1; n < cooked; n++) {
                // Setting the time one short of the total makes each cookOnce finish at once.
                pot.handson$setCookTime(pot.handson$cookTimeTotal() - 1);
                pot.handson$cookOnce(recipe);
            }
        } finally {
            serving = false;
        }
        if (servings > cooked) pot.handson$meal().grow((servings - cooked) * result.getCount());
        bonus = servings - cooked;
        // Batches left uncooked, reported only while someone is at the pot.
        setsSaved = here() ? Math.max(0, budget - cooked) : 0;
        savedAt = level().getGameTime();

        // Carry the earned bonus minus what was spent on extra servings.
        float carried = bonusCarried + cooked * PotLogic.bonusRate(grade) - (servings - cooked);
        bonusCarried = Mth.clamp(carried, 0f, 0.999f);
        // The cook time, pace fraction and batch size reset so the next cook starts fresh.
        pot.handson$setCookTime(0);
        saved = 0f;
        batch = 0;
    }
}
