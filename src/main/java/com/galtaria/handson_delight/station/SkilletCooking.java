/*
 * Drives hand-placed, hand-turned frying on a Farmer's Delight skillet on top of the skillet's own
 * campfire-recipe timing. A placed stack marks the Frying state as hands-on. Each tick, fry
 * advances the two faces by a per-tick fraction taken from sideTicks. When both faces reach 1,
 * finish converts the batch through the skillet's own cook step, or directly from the recipe. The
 * result is then either left in the pan or handed to a station user or thrown out. Turning,
 * placing and taking all update the shared Frying state and push a block update through send.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;

import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/**
 * Cooking on the Farmer's Delight skillet, in two ways:
 *
 * <ul>
 *   <li><b>Hands-on</b> ({@link #fry}, {@link #turn}): the player places the food and
 *       tosses it to turn it, each face cooks in turn, and {@link KitchenTags#ONE_SIDED}
 *       food cooks through from one face.</li>
 *   <li><b>Farmer's Delight's own</b>: the skillet's own timing, used when hands-on
 *       cooking is off or the food wasn't placed by hand.</li>
 * </ul>
 *
 * At most {@link #BATCH} pieces lie in the pan; the time per face follows
 * {@link vectorwing.farmersdelight.common.block.SkilletBlock#getSkilletCookingTime}.
 */
public final class SkilletCooking {
    /** Divisor applied to the skillet's cooking time for one face. */
    private static final float PACE = 1.5F;
    /** Least ticks between two turns. */
    private static final int TURN_GAP = 8;

    private SkilletCooking() {
    }

    /** The campfire recipe this stack cooks by, if any. */
    public static Optional<CampfireCookingRecipe> recipe(Level level, ItemStack stack) {
        // Recipe lookup only; see holder for how the input is built.
        return holder(level, stack).map(RecipeHolder::value);
    }

    public static Optional<RecipeHolder<CampfireCookingRecipe>> holder(Level level, ItemStack stack) {
        if (level == null || stack.isEmpty()) {
            return Optional.empty();
        }
        // The lookup uses a single item, so the stack's size never affects which campfire recipe
        // matches.
        return level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING,
                new SingleRecipeInput(stack.copyWithCount(1)), level);
    }

    /**
     * Ticks one face takes: the skillet's time ({@code skilletTicks}) scaled by the
     * configured factor ({@code times}), slowed by the square root of the pieces in the
     * pan ({@code batch}), divided by {@link #PACE} and halved for the two faces.
     */
    public static int sideTicks(int skilletTicks, int batch, float times) {
        // Example: skilletTicks 200, batch 4, times 1 gives 200 × 1 × 2 / 1.5 / 2 ≈ 133.3, rounded
        // to 133. A batch of 0 or less is treated as 1, and the result is never below 1 tick,
        // which keeps the divisions in fry safe.
        return Math.max(1, Math.round(skilletTicks * times * (float) Math.sqrt(Math.max(1, batch)) / PACE / 2.0F));
    }

    /** Farmer's Delight's skillet cooking time for the stack, eased by fire aspect, or 0 without a recipe. */
    public static int skilletTicks(Level level, ItemStack stack, int fireAspect) {
        // Stacks with no campfire recipe give 0 instead of a cooking time.
        return recipe(level, stack).map(r -> SkilletBlock.getSkilletCookingTime(r.getCookingTime(), fireAspect)).orElse(0);
    }

    public static Frying frying(SkilletBlockEntity skillet) {
        // This assumes the skillet block entity also implements FryingPan; any other skillet
        // throws a ClassCastException.
        return ((FryingPan) skillet).handson$frying();
    }

    /**
     * Cooks a hands-on stack for one tick. Returns whether hands-on frying handled the
     * tick; when hands-on cooking is disabled, the pan goes back to Farmer's Delight's
     * own timing and false is returned.
     */
    public static boolean fry(SkilletBlockEntity skillet, ItemStack stack) {
        Frying frying = frying(skillet);
        Level level = skillet.getLevel();
        // Food not placed by hand is left to the skillet's own ticking.
        if (!frying.byHand() || level == null) {
            return false;
        }
        if (!HandsOnConfig.skillet()) {
            ((FryingPan) skillet).handson$farmersDelightsTime(skilletTicks(level, stack, ((FryingPan) skillet).handson$fireAspect()));
            frying.farmersDelightsWay();
            send(skillet, true);
            return false;
        }
        Optional<CampfireCookingRecipe> recipe = recipe(level, stack);
        if (recipe.isPresent()) {
            // Progress is paced for at most BATCH pieces, even when the stored stack is larger.
            frying.batch(Math.min(stack.getCount(), BATCH));
            int ticks = SkilletBlock.getSkilletCookingTime(recipe.get().getCookingTime(), ((FryingPan) skillet).handson$fireAspect());
            // one-sided food cooks through from the face it lies on
            if (isOneSided(stack)) {
                // One-sided food gets half the per-tick amount of a normal face, fed to
                // fryThrough, so both faces can fill from the side that lies down.
                frying.fryThrough(0.5F / sideTicks(ticks, frying.batch(), HandsOnConfig.skilletTime()));
            } else {
                frying.fry(1.0F / sideTicks(ticks, frying.batch(), HandsOnConfig.skilletTime()));
            }
            // both faces done
            if (frying.down() >= 1.0F && frying.up() >= 1.0F) {
                finish(skillet, frying, stack, recipe.get());
            }
        }
        // This update is not forced: it goes out only when the Frying state reports one is due,
        // which limits network traffic while cooking.
        send(skillet, false);
        return true;
    }

    /** Drops the hands-on state once the pan is empty. */
    public static void check(SkilletBlockEntity skillet) {
        Frying frying = frying(skillet);
        // This also clears leftover progress on faces after the pan was emptied by other means.
        if (skillet.getStoredStack().isEmpty() && (frying.byHand() || frying.down() > 0 || frying.up() > 0)) {
            frying.farmersDelightsWay();
            send(skillet, true);
        }
    }

    /**
     * Moves one piece, or as much as fits, of the carried stack into the pan and starts
     * hands-on frying for the player. Returns whether anything was moved.
     */
    public static boolean place(SkilletBlockEntity skillet, Player player, ItemStack carried, boolean one) {
        if (!takes(skillet, carried)) {
            return false;
        }
        ItemStack inPan = skillet.getStoredStack();
        // Example: pan holds 10, carried 20, max stack 64, whole stack. That gives min(20, 16 −
        // 10) = 6 moved. Food that stacks to 1 allows only one piece at a time.
        int moved = Math.min(one ? 1 : carried.getCount(), Math.min(BATCH, carried.getMaxStackSize()) - inPan.getCount());
        if (moved <= 0) {
            return false;
        }
        // The pan is marked hands-on for this player before the item is stored, so the next tick
        // fries it the hands-on way.
        frying(skillet).byHand(player.getUUID());
        Platform.INSTANCE.setItem(skillet,
                inPan.isEmpty() ? carried.copyWithCount(moved) : inPan.copyWithCount(inPan.getCount() + moved));
        // The caller's stack is shrunk in place; SkilletLogic writes it back to the slot or
        // cursor.
        carried.shrink(moved);
        send(skillet, true);
        return true;
    }

    /** Whether this stack may be put into the skillet. */
    public static boolean takes(SkilletBlockEntity skillet, ItemStack stack) {
        ItemStack inPan = skillet.getStoredStack();
        // This refuses empty stacks, a waterlogged skillet and food with no campfire recipe. It
        // also refuses a different item or components than the pan holds, and a pan already at the
        // limit of BATCH or the stack's max size, whichever is lower.
        if (stack.isEmpty()
                || skillet.getBlockState().getValue(SkilletBlock.WATERLOGGED)
                || recipe(skillet.getLevel(), stack).isEmpty()
                // only more of the same kind, up to the batch limit
                || !inPan.isEmpty() && (!ItemStack.isSameItemSameComponents(inPan, stack)
                        || inPan.getCount() >= Math.min(BATCH, stack.getMaxStackSize()))) {
            return false;
        }
        return true;
    }

    /**
     * Turns the food over, no sooner than {@link #TURN_GAP} ticks after the last turn,
     * and makes the frying hands-on for the player. Returns whether it turned.
     */
    public static boolean turn(SkilletBlockEntity skillet, Player player) {
        Level level = skillet.getLevel();
        Frying frying = frying(skillet);
        // This refuses turning with no level or empty pan, and within TURN_GAP ticks of the last
        // turn by game time. It also refuses once the food has no recipe left, meaning it is
        // already cooked.
        if (level == null || skillet.getStoredStack().isEmpty()
                || level.getGameTime() - frying.turnedAt() < TURN_GAP
                // nothing left to cook
                || recipe(level, skillet.getStoredStack()).isEmpty()) {
            return false;
        }
        if (!frying.byHand()) {
            // Taking over from the skillet's own timing starts hands-on progress from a fresh
            // state.
            frying.reset();
        }
        frying.byHand(player.getUUID());
        frying.turn(level.getGameTime());
        send(skillet, true);
        return true;
    }

    /** Empties the pan and returns what was in it. */
    public static ItemStack take(SkilletBlockEntity skillet) {
        // The stack is copied before the pan is cleared, so the returned stack stays valid.
        ItemStack inPan = skillet.getStoredStack().copy();
        Platform.INSTANCE.setItem(skillet, ItemStack.EMPTY);
        frying(skillet).farmersDelightsWay();
        send(skillet, true);
        return inPan;
    }

    public static boolean isOneSided(ItemStack stack) {
        return stack.is(KitchenTags.ONE_SIDED);
    }

    public static boolean isDone(Level level, ItemStack stack) {
        // "Done" means present but no longer matching any campfire recipe, as with a finished
        // result sitting in the pan.
        return !stack.isEmpty() && recipe(level, stack).isEmpty();
    }

    /** Both faces are done: the batch becomes the recipe's result, in the pan or out of it. */
    private static void finish(SkilletBlockEntity skillet, Frying frying, ItemStack stack, CampfireCookingRecipe recipe) {
        Level level = skillet.getLevel();
        // At most the batch size is cooked, so extra pieces beyond BATCH stay raw in the pan.
        int count = Math.min(frying.batch(), stack.getCount());
        ItemStack raw = stack.copyWithCount(1);
        // the skillet cooks the pieces one by one, its drops caught
        int had = skillet.getStoredStack().getCount();
        List<ItemStack> made = new ArrayList<>(CaughtDrops.catching(false, () -> {
            // The loop stops early if the pan empties. Drops from each cook step are returned by
            // CaughtDrops.catching instead of landing in the world.
            for (int i = 0; i < count && !skillet.getStoredStack().isEmpty(); i++) {
                ((FryingPan) skillet).handson$cookOneNow(level);
            }
            return true;
        }));
        // what the skillet didn't cook is made from the recipe directly
        int cooked = had - skillet.getStoredStack().getCount();
        if (cooked < count) {
            // The remaining pieces are assembled from one raw item and multiplied. With count 4
            // and cooked 1, the result count × 3 is added and 3 pieces are removed from the pan,
            // never going below 0.
            ItemStack one = recipe.assemble(new SingleRecipeInput(raw), level.registryAccess());
            made.add(one.copyWithCount(one.getCount() * (count - cooked)));
            ItemStack inPan = skillet.getStoredStack();
            Platform.INSTANCE.setItem(skillet, inPan.copyWithCount(Math.max(0, inPan.getCount() - (count - cooked))));
        }
        List<ItemStack> done = merged(made);
        ItemStack left = skillet.getStoredStack().copy();
        Optional<StationContext> station = level instanceof ServerLevel server
                ? Diegesis.activeStation(server, skillet.getBlockPos()) : Optional.empty();
        // a single result stack that fits stays in the pan
        if (left.isEmpty() && done.size() == 1 && done.get(0).getCount() <= done.get(0).getMaxStackSize()) {
            Platform.INSTANCE.setItem(skillet, done.get(0));
            frying.reset();
            CompoundTag ready = new CompoundTag();
            // The effect payload holds the saved result stack and a flag saying it stayed in the
            // pan.
            ready.put("stack", done.get(0).saveOptional(level.registryAccess()));
            ready.putBoolean("in_pan", true);
            station.ifPresent(at -> at.effect(SkilletStation.EFFECT_FRIED, "pan", ready));
            return;
        }
        // otherwise the results go to the cook, preferring the player who fried them,
        // or jump out of the pan when nobody uses the station
        Platform.INSTANCE.setItem(skillet, left);
        frying.reset();
        if (left.isEmpty()) {
            // An emptied pan goes back to the skillet's own timing; leftover raw food stays in the
            // hands-on state after the reset.
            frying.farmersDelightsWay();
        }
        if (done.isEmpty()) {
            return;
        }
        // The comparator ranks the player who fried the food first. Failing that, any user of the
        // active station is chosen. There is no cook when there is no station or no user.
        Optional<Player> cook = station.flatMap(at -> at.users().stream()
                .min((a, b) -> Boolean.compare(!a.getUUID().equals(frying.cook()), !b.getUUID().equals(frying.cook()))));
        CompoundTag data = new CompoundTag();
        // Only the first result stack is described in the effect, with whether the results went to
        // a player.
        data.put("stack", done.get(0).saveOptional(level.registryAccess()));
        data.putBoolean("to_cook", cook.isPresent());
        for (ItemStack each : done) {
            if (cook.isPresent()) {
                // Whatever the inventory cannot take is dropped at the player.
                if (!cook.get().getInventory().add(each)) {
                    cook.get().drop(each, false);
                }
            } else {
                jumpOut(skillet, each);
            }
        }
        station.ifPresent(at -> at.effect(SkilletStation.EFFECT_FRIED, "pan", data));
    }

    /** Most pieces that lie in the pan at once. */
    public static final int BATCH = 16;

    /** Merges stacks of the same item and components. */
    private static List<ItemStack> merged(List<ItemStack> items) {
        // Inputs are copied before growing, so the caller's stacks are not changed. Empty stacks
        // are skipped, and merged counts may go over the max stack size.
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack item : items) {
            if (item.isEmpty()) {
                continue;
            }
            ItemStack same = stacks.stream().filter(s -> ItemStack.isSameItemSameComponents(s, item)).findFirst().orElse(null);
            if (same != null) {
                same.grow(item.getCount());
            } else {
                stacks.add(item.copy());
            }
        }
        return stacks;
    }

    /** Throws a finished stack out of the pan to its side. */
    private static void jumpOut(SkilletBlockEntity skillet, ItemStack done) {
        Level level = skillet.getLevel();
        BlockPos pos = skillet.getBlockPos();
        // The stack is thrown toward the side clockwise of the skillet's facing, with a small
        // upward push.
        Direction side = skillet.getBlockState().getValue(SkilletBlock.FACING).getClockWise();
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, done,
                side.getStepX() * 0.08, 0.25, side.getStepZ() * 0.08);
        level.addFreshEntity(item);
    }

    /**
     * Marks the skillet changed and sends a block update. When always is false, this happens only
     * if the Frying state says an update is due.
     */
    private static void send(SkilletBlockEntity skillet, boolean always) {
        Frying frying = frying(skillet);
        // unless forced, only send when the frying state says an update is due
        boolean due = frying.dueToSend();

        if (!always && !due) {
            return;
        }
        skillet.setChanged();
        Level level = skillet.getLevel();
        if (level != null) {
            // Flag 2 sends the block update to clients.
            level.sendBlockUpdated(skillet.getBlockPos(), skillet.getBlockState(), skillet.getBlockState(), 2);
        }
    }
}
