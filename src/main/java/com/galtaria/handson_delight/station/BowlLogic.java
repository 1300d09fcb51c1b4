/*
 * Runs a kitchen bowl station: players lay food in nine slots, pour liquids in one container at a
 * time, then stir with a utensil until enough laps are counted and the dish is mixed out. Custom
 * actions from the screen ("put", "draw", "fill", "stir") change the bowl, and every action and
 * tick ends in refresh, which publishes progress, the batter gauge and the recipe summary to the
 * shared station state. The bowl's slot 9 holds the dish's containers, apart from the food slots 0
 * to 8. Writes the logic makes to the food slots go through a guarded view, so onSlotChanged only
 * rearranges after writes coming from outside.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Logic for the bowl: food laid in its slots, liquids poured in one at a time, and dishes mixed by stirring.
 */
public final class BowlLogic implements StationLogic {
    private static final int FILL_MOST = 16;
    /** Most sets prepared in one go. */
    private static final int BATCH_MOST = 16;
    /** Distance from the middle below which a move of the spoon gives no direction. */
    private static final float ROUND = 0.3f;
    /** Largest step between two moves that still counts as turning. */
    private static final float MOST_TURN = 2.4f;
    /** Fewest ticks between two counted laps. */
    private static final int FASTEST_CIRCLE = 4;
    /** Ticks without a move before the spoon is set down. */
    private static final int STILL = 20;
    /** Gauge rise for each bucket of liquid in the bowl. */
    private static final float LEVEL_PER_BUCKET = 45f;
    /** Highest gauge reading. */
    private static final int LEVEL_MOST = 80;
    /** Gauge rise for each occupied food slot, scaled by the stirring progress. */
    private static final int LEVEL_PER_PLACE = 5;
    /** The egg item tag. */
    public static final TagKey<Item> EGGS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "eggs"));
    /** The liquid a separated egg adds. */
    public static final ResourceLocation EGG_WHITE = ResourceLocation.fromNamespaceAndPath("extradelight", "egg_white_fluid");

    /**
     * Null when the block entity yields no bowl; every entry point checks this and does nothing in
     * that case.
     */
    private final KitchenBowl bowl;
    /** Set while this logic writes to the food slots itself, so {@code onSlotChanged} ignores those writes. */
    private boolean arranging;
    /** The dish last chosen with a fill, preferred when arranging. */
    private ResourceLocation picked;
    /** The angle of the spoon's last move, NaN at the start of a stroke. */
    private float lastAngle = Float.NaN;
    /** The sweep gathered toward the next lap, its sign the direction of turning. */
    private float turned;
    /** The game time of the last counted lap. */
    private long lastStir;
    /** The game time the spoon last moved. */
    private long lastMove = -1000L;
    /** How many times items have been poured into the bowl, so the binding notices each one. */
    private int pouredCount;

    public BowlLogic(StationContext context) {
        this.bowl = KitchenBowl.of(context.blockEntity());
        // The bound view is unguarded, so player edits through the station slots reach
        // onSlotChanged and trigger arranging.
        context.state().bindSlots("ingredients", places(false));
    }

    /**
     * A view of the bowl's nine slots of laid food.
     *
     * @param laying writes are made by this logic itself and do not trigger arranging
     */
    private SlotStorage places(boolean laying) {
        return new SlotStorage() {
            @Override
            public int size() {
                // Only the nine food slots are exposed; slot 9, the container slot, is reached
                // directly through the bowl.
                return 9;
            }

            @Override
            public ItemStack get(int slot) {
                return bowl == null ? ItemStack.EMPTY : bowl.handson$item(slot);
            }

            @Override
            public void set(int slot, ItemStack stack) {
                if (bowl == null) {
                    return;
                }
                // The flag is cleared in finally, so an exception in the write cannot leave
                // onSlotChanged ignoring later changes.
                if (laying) {
                    arranging = true;
                    try {
                        bowl.handson$setItem(slot, stack);
                    } finally {
                        arranging = false;
                    }
                } else {
                    bowl.handson$setItem(slot, stack);
                }
            }
        };
    }

    @Override
    public void onOpen(StationContext context, Player player) {
        // Containers are only handed back on the server, before refresh reports the state.
        if (bowl != null && !context.level().isClientSide()) {
            giveBackContainers(context.level(), player);
        }
        refresh(context);
    }

    public void tick(StationContext context) {
        if (bowl == null) {
            return;
        }
        long now = context.level().getGameTime();
        // After more than STILL ticks (20) with no spoon move, the stirring control drops and the
        // next move starts a fresh stroke.
        if (now - lastMove > STILL && context.state().getControl("stirring") > 0.5f) {
            context.state().setControl("stirring", 0f);
            lastAngle = Float.NaN;
        }
        refresh(context);
        CompoundTag data = context.state().data();
        // The data keys are the ones refresh wrote, so this sees the last published need and
        // stirred counts.
        if (data.getInt("need") > 0 && data.getInt("stirred") >= data.getInt("need") && now % 10 == 0) {
            // The stirring is done but the dish has not come out yet; try again for each user every ten ticks.
            for (Player player : List.copyOf(context.users())) {
                Optional<KitchenBowl.Mixing> recipe = making(context.level());
                if (recipe.isPresent() && finish(context, player, recipe.get(), utensilFor(player, recipe.get()))) {
                    break;
                }
            }
        }
    }

    /**
     * What kind of thing a stack brought to the bowl is: food to lay, a liquid to pour, the utensil that
     * stirs, a container to fill, or nothing the bowl uses.
     */
    public enum Kind {FOOD, LIQUID, UTENSIL, CONTAINER, NONE}

    /** What kind of thing this stack is to the bowl. */
    Kind kindOf(Level level, ItemStack stack) {
        // Empty stacks and a missing bowl are NONE before any recipe is consulted.
        return bowl == null || stack.isEmpty() ? Kind.NONE : kind(KitchenBowl.recipes(level), bowl, stack);
    }

    /** What a stack is to a bowl running these dishes: food first, then liquid, utensil or container. */
    public static Kind kind(List<KitchenBowl.Mixing> recipes, KitchenBowl bowl, ItemStack stack) {
        // Utensil and container matches are gathered across all dishes, but any dish listing the
        // stack as an ingredient wins at once, so a stack that is both food and a utensil counts
        // as FOOD.
        boolean utensil = false;
        boolean container = false;
        for (KitchenBowl.Mixing recipe : recipes) {
            if (recipe.ingredients().stream().anyMatch(ingredient -> ingredient.test(stack))) {
                return Kind.FOOD;
            }
            utensil |= recipe.utensil().test(stack);
            container |= recipe.hasContainer() && ItemStack.isSameItem(recipe.container(), stack);
        }
        // A liquid is checked after all recipes, so it outranks a utensil or container match but
        // not food.
        if (bowl.handson$liquidOf(stack) != null) {
            return Kind.LIQUID;
        }
        if (utensil) {
            return Kind.UTENSIL;
        }
        // A stack the bowl can draw into (simulated, with true) counts as a container even when no
        // dish names it.
        return container || bowl.handson$draw(stack, true) != null ? Kind.CONTAINER : Kind.NONE;
    }

    @Override
    public boolean mayPlace(StationContext context, Player player, SlotRef slot, ItemStack stack) {
        // Only food may be placed in the bound slots; liquids, utensils and containers go through
        // the custom actions.
        return bowl != null && kindOf(context.level(), stack) == Kind.FOOD;
    }

    public void onSlotChanged(StationContext context, SlotRef slot) {
        if (bowl != null && slot.group().equals("ingredients") && !arranging) {
            // Any outside change to the food resets the stroke tally before the food is laid out
            // again for the best dish.
            turned = 0f;
            arrange(context.level());
        }
    }

    public void onCustomAction(StationContext context, Player player, String action, CompoundTag data) {
        if (bowl == null) {
            return;
        }
        switch (action) {
            // A missing "from" means the cursor stack (-1); "one" moves a single item and
            // "separate" splits eggs for their whites.
            case "put" -> put(context, player,
                    data.contains("from") ? data.getInt("from") : -1,
                    data.getBoolean("one"),
                    data.getBoolean("separate"));
            case "draw" -> draw(context, player,
                    data.contains("from") ? data.getInt("from") : -1,
                    data.getBoolean("all"));
            case "fill" -> {
                // An unparsable or unknown dish id matches no recipe, and the action does nothing.
                ResourceLocation id = ResourceLocation.tryParse(data.getString("dish"));
                KitchenBowl.recipes(context.level()).stream().filter(r -> r.id().equals(id)).findFirst()
                        .ifPresent(recipe -> fill(context, player, recipe, data.getBoolean("all") ? BATCH_MOST : 1));
            }
            case "stir" -> stir(context, player, data.getFloat("x"), data.getFloat("z"),
                    data.contains("from") ? data.getInt("from") : -1);
            default -> {
            }
        }
        refresh(context);
    }

    /** The stack in inventory slot {@code from}, or the carried stack for {@code -1}; empty when the slot is out of range. */
    private static ItemStack brought(Player player, int from) {
        // The stacks returned here are shrunk in place by callers, so changes reach the cursor or
        // the inventory slot directly.
        if (from < 0) {
            return player.inventoryMenu.getCarried();
        }
        // An out-of-range slot yields EMPTY, which the callers treat as nothing brought.
        return from < player.getInventory().getContainerSize() ? player.getInventory().getItem(from) : ItemStack.EMPTY;
    }

    /** Puts {@code left} back as the carried stack when it came from the cursor, and marks the inventory changed. */
    private static void taken(Player player, int from, ItemStack left) {
        if (from < 0) {
            // Only the cursor needs its stack set again; an inventory slot already holds the
            // shrunk stack and only gets marked changed.
            player.inventoryMenu.setCarried(left.isEmpty() ? ItemStack.EMPTY : left);
        }
        player.getInventory().setChanged();
    }

    /**
     * Puts what is brought into the bowl: food is laid in the slots, liquids are poured one at a time with
     * their empty containers handed back, and eggs may be separated for their whites.
     *
     * @param from     the inventory slot of the stack, or {@code -1} for the carried one
     * @param one      only one item is put in, not the whole stack
     * @param separate eggs are separated rather than laid
     */
    private void put(StationContext context, Player player, int from, boolean one, boolean separate) {
        ItemStack stack = brought(player, from);
        if (stack.isEmpty()) {
            return;
        }
        Level level = context.level();
        // With "one" only one item is used; otherwise the whole stack, possibly limited later by
        // room or by what the bowl accepts.
        int count = one ? 1 : stack.getCount();
        // Ids of what actually went in, reported to the station data.
        List<String> poured = new ArrayList<>();
        if (separate && stack.is(EGGS)) {
            String shell = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Separation stops at the first egg the bowl refuses, and only the eggs actually
            // separated are taken and reported.
            for (int i = 0; i < count && bowl.handson$separate(player); i++) {
                stack.shrink(1);
                poured.add(shell);
            }
            taken(player, from, stack);
            told(context, poured);
            return;
        }
        switch (kindOf(level, stack)) {
            case FOOD -> {
                SlotStorage places = places(false);
                int slot = -1;
                // First a slot holding the same item and components with room left, so stacks
                // merge before new slots are used.
                for (int i = 0; i < 9 && slot < 0; i++) {
                    ItemStack there = places.get(i);
                    if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < there.getMaxStackSize()) {
                        slot = i;
                    }
                }
                for (int i = 0; i < 9 && slot < 0; i++) {
                    if (places.get(i).isEmpty()) {
                        slot = i;
                    }
                }
                // All nine slots are full of other food or at their limit, so nothing is taken.
                if (slot < 0) {
                    return;
                }
                ItemStack there = places.get(slot);
                // The room left in the chosen slot limits the move: 40 brought onto 50 of a 64
                // stack moves 14 and leaves 26 in hand.
                int moved = Math.min(count, stack.getMaxStackSize() - there.getCount());
                ItemStack laid = there.isEmpty() ? stack.copyWithCount(moved)
                        : there.copyWithCount(there.getCount() + moved);
                stack.shrink(moved);
                taken(player, from, stack);
                // The write is guarded so the slot change does not arrange on its own; arrange
                // runs once below instead.
                arranging = true;
                try {
                    places.set(slot, laid);
                } finally {
                    arranging = false;
                }
                turned = 0f;
                arrange(level);
            }
            case LIQUID -> {
                ItemStack lastEmpty = ItemStack.EMPTY;
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                for (int i = 0; i < count; i++) {
                    // Each pour handles a single item; a null result means the bowl took no more,
                    // and the loop stops with the rest of the stack kept.
                    ItemStack empty = bowl.handson$pour(stack, false);
                    if (empty == null) {
                        break;
                    }
                    stack.shrink(1);
                    poured.add(id);
                    // Each empty container is handed over only once the next pour succeeds, so the
                    // last one stays back and can go to the cursor.
                    if (!lastEmpty.isEmpty()) {
                        give(player, lastEmpty);
                    }
                    lastEmpty = empty;
                }
                // Three carried buckets all poured: two empties go into the inventory and the
                // third replaces the used-up stack on the cursor.
                if (from < 0 && stack.isEmpty()) {
                    // The carried stack is used up, so the last empty container takes its place on the cursor.
                    taken(player, from, lastEmpty);
                } else {
                    give(player, lastEmpty);
                    taken(player, from, stack);
                }
                told(context, poured);
            }
            default -> {
            }
        }
    }

    /** Records what was poured in the station data, with a counter that always rises so each report is seen as a change. */
    private void told(StationContext context, List<String> poured) {
        // Nothing went in, so no report is written and the counter does not move.
        if (poured.isEmpty()) {
            return;
        }
        CompoundTag data = context.state().data();
        ListTag list = new ListTag();
        poured.forEach(id -> list.add(StringTag.valueOf(id)));
        // The counter is kept above both the field and the stored value: field 3 with stored 7
        // writes 8, so each report is a change even after the data was reset or reloaded.
        pouredCount = Math.max(pouredCount, data.getInt("poured_n")) + 1;
        data.putInt("poured_n", pouredCount);
        data.put("poured", list);
        context.state().setData(data);
    }

    /**
     * Draws from the bowl into the containers brought, one container at a time.
     *
     * @param from the inventory slot of the containers, or {@code -1} for the carried ones
     * @param all  fill every container brought, not just one
     */
    private void draw(StationContext context, Player player, int from, boolean all) {
        ItemStack containers = brought(player, from);
        // Without "all" one container is filled even when a stack is brought.
        int most = all ? containers.getCount() : 1;
        List<ItemStack> filled = new ArrayList<>();
        for (int i = 0; i < most && !containers.isEmpty(); i++) {
            // Each draw handles one container; null means the bowl can fill no more, and the
            // remaining containers stay with the player.
            ItemStack full = bowl.handson$draw(containers, false);
            if (full == null) {
                break;
            }
            containers.shrink(1);
            filled.add(full);
        }
        if (filled.isEmpty()) {
            return;
        }
        // The cursor only takes the filled container when exactly one was filled from a carried
        // stack of one; otherwise all filled ones go to the inventory.
        if (from < 0 && containers.isEmpty() && filled.size() == 1) {
            // The carried container is used up, so the filled one takes its place on the cursor.
            taken(player, from, filled.get(0));
            return;
        }
        filled.forEach(full -> give(player, full));
        taken(player, from, containers);
    }

    /** Hands the stack over, into the inventory or out at the player's feet when there is no room. */
    private static void give(Player player, ItemStack stack) {
        // Whatever the inventory cannot take is dropped at the player's position rather than lost.
        if (!stack.isEmpty() && !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /** The nine food slots, in order. */
    private ItemStack[] placesNow() {
        ItemStack[] places = new ItemStack[9];
        for (int slot = 0; slot < places.length; slot++) {
            // Slots 0 to 8 only; slot 9 holds containers and is passed to the matcher separately.
            places[slot] = bowl.handson$item(slot);
        }
        return places;
    }

    /** The dish the bowl is making, if any. */
    public Optional<KitchenBowl.Mixing> making(Level level) {
        // The match looks at the food, the liquids and the containers in slot 9 all together.
        return bowl == null ? Optional.empty()
                : KitchenBowl.making(KitchenBowl.recipes(level), placesNow(), bowl.handson$liquids(), bowl.handson$item(9));
    }

    /** The laps that finish {@code count} sets of a dish: one set's laps times the square root of the sets, rounded up. */
    public static int stirsFor(KitchenBowl.Mixing recipe, int count) {
        // Sets are clamped to 1..BATCH_MOST; with eight laps per set, four sets give 8 × 2 = 16
        // and two give 11.31, rounded up to 12; the small subtraction keeps an exact product from
        // rounding up through float error.
        return Mth.ceil(recipe.stirs() * Math.sqrt(Mth.clamp(count, 1, BATCH_MOST)) - 0.0001);
    }

    /**
     * Follows a move of the spoon held over the bowl, counting full laps around the middle as stirs and
     * finishing the dish once enough have been made.
     */
    private void stir(StationContext context, Player player, float x, float z, int from) {
        Optional<KitchenBowl.Mixing> recipe = making(context.level());
        ItemStack utensil = brought(player, from);
        // Without a matched dish or the dish's utensil in hand, the move is ignored and the stroke
        // restarts.
        if (recipe.isEmpty() || utensil.isEmpty() || !recipe.get().utensil().test(utensil)) {
            lastAngle = Float.NaN;
            return;
        }
        StationState state = context.state();
        // Coordinates are kept in the unit square around the bowl's middle before they are shown
        // as spoon controls.
        x = Mth.clamp(x, -1f, 1f);
        z = Mth.clamp(z, -1f, 1f);
        state.setControl("spoon_x", x);
        state.setControl("spoon_z", z);
        state.setControl("stirring", 1f);
        long now = context.level().getGameTime();
        lastMove = now;
        // A move within ROUND (0.3) of the middle has no reliable angle.
        if (Math.hypot(x, z) < ROUND) {
            // Too near the middle to tell a direction, so the next move starts a new stroke.
            lastAngle = Float.NaN;
            return;
        }
        float angle = (float) Mth.atan2(z, x);
        if (!Float.isNaN(lastAngle)) {
            // The step is wrapped through degrees to lie in −180..180, so crossing the ±π seam
            // counts as a short move: 3.0 then −3.0 radians gives a step of about 0.28, not −6.
            float step = Mth.wrapDegrees((angle - lastAngle) * (180f / (float) Math.PI)) * ((float) Math.PI / 180f);
            // Jumps larger than MOST_TURN (2.4 radians) are left out of the tally but still move
            // lastAngle on.
            if (Math.abs(step) <= MOST_TURN) {
                // Turning the other way starts the tally again from this step.
                turned = turned != 0f && Math.signum(step) != Math.signum(turned) ? step : turned + step;
            }
        }
        lastAngle = angle;
        // A full lap counts as one stir, at most one every FASTEST_CIRCLE ticks.
        if (Math.abs(turned) < (float) Math.PI * 2f || now - lastStir < FASTEST_CIRCLE) {
            return;
        }
        // The rest of the sweep carries over to the next lap.
        turned -= Math.signum(turned) * (float) Math.PI * 2f;
        lastStir = now;
        // The needed laps are worked out again for each lap, so food or liquid changed mid-stir
        // changes the target.
        int need = stirsFor(recipe.get(), KitchenBowl.sets(recipe.get(), placesNow(), bowl.handson$liquids()));
        // Stirs are capped at the need, so extra laps past completion do not climb.
        int turns = Math.min(need, bowl.handson$stirs() + 1);
        bowl.handson$setStirs(turns);
        if (turns >= need) {
            finish(context, player, recipe.get(), utensil);
        }
    }

    /** The carried stack if it is the dish's utensil, else the first matching inventory stack, else empty. */
    private static ItemStack utensilFor(Player player, KitchenBowl.Mixing recipe) {
        // The cursor comes first, matching what stir uses when the spoon is carried.
        if (recipe.utensil().test(player.inventoryMenu.getCarried())) {
            return player.inventoryMenu.getCarried();
        }
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (recipe.utensil().test(inventory.getItem(slot))) {
                return inventory.getItem(slot);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Mixes the prepared sets out of the bowl for the player, set by set, bringing the dish's containers
     * from the inventory first when it needs them. When nothing comes out, the container wanted is recorded
     * and the stirring stays complete.
     *
     * @return whether anything came out
     */
    private boolean finish(StationContext context, Player player, KitchenBowl.Mixing recipe, ItemStack utensil) {
        // Mixing only happens on the server and needs the utensil; on the client or with none in
        // hand it reports nothing made.
        if (utensil.isEmpty() || context.level().isClientSide()) {
            return false;
        }
        int sets = KitchenBowl.sets(recipe, placesNow(), bowl.handson$liquids());
        int made = 0;
        // Each set first tops up the containers when the dish needs them, then mixes; the loop
        // stops at the first set where either fails.
        for (int set = 0; set < sets && (!recipe.hasContainer() || bringContainers(player, recipe))
                && bowl.handson$mix(player, utensil); set++) {
            made++;
        }
        CompoundTag data = context.state().data();
        if (made == 0) {
            // Nothing came out: note the container wanted and keep the stirring complete.
            data.putString("wants", recipe.hasContainer()
                    ? BuiltInRegistries.ITEM.getKey(recipe.container().getItem()).toString() : "");
            // Stirs are set to the full need, so refresh keeps showing the stirring complete and
            // tick keeps retrying.
            bowl.handson$setStirs(stirsFor(recipe, sets));
            context.state().setData(data);
            return false;
        }
        data.remove("wants");
        // made_n always rises, so every success is a new value; made_count is sets times result
        // count, three sets of a two-item result giving 6.
        data.putInt("made_n", data.getInt("made_n") + 1);
        data.putString("made", BuiltInRegistries.ITEM.getKey(recipe.result().getItem()).toString());
        data.putInt("made_count", made * recipe.result().getCount());
        context.state().setData(data);
        // Mixing used up the bowl's contents, so any partial sweep starts over for the next dish.
        turned = 0f;
        player.getInventory().setChanged();
        return true;
    }

    /**
     * Brings enough of the dish's containers into the bowl's container slot to prepare a set, taking them
     * from the inventory.
     */
    private boolean bringContainers(Player player, KitchenBowl.Mixing recipe) {
        ItemStack there = bowl.handson$item(9);
        // Containers of another kind are handed back rather than used.
        if (!there.isEmpty() && !ItemStack.isSameItem(there, recipe.container())) {
            bowl.handson$setItem(9, ItemStack.EMPTY);
            give(player, there);
            there = ItemStack.EMPTY;
        }
        // Only the shortfall is taken: two needed with one already there asks for one more.
        int want = recipe.containersPer() - there.getCount();
        if (want <= 0) {
            return true;
        }
        // Only containers without extra components are taken.
        Inventory inventory = player.getInventory();
        int have = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Containers carrying extra components are not counted or taken.
            if (ItemStack.isSameItem(stack, recipe.container()) && stack.getComponentsPatch().isEmpty()) {
                have += stack.getCount();
            }
        }
        // Taking is all or nothing: with too few containers in the inventory, none are taken and
        // the set cannot be made.
        if (have < want) {
            return false;
        }
        int got = there.getCount();
        for (int slot = 0; slot < inventory.getContainerSize() && want > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItem(stack, recipe.container()) && stack.getComponentsPatch().isEmpty()) {
                int take = Math.min(want, stack.getCount());
                stack.shrink(take);
                want -= take;
                got += take;
            }
        }
        // Slot 9 is rebuilt as a plain copy of the dish's container with the total count.
        bowl.handson$setItem(9, recipe.container().copyWithCount(got));
        return true;
    }

    /**
     * Hands the containers in the bowl's container slot back to the player when the dish being made does
     * not use them. With no dish matched, they stay.
     */
    private void giveBackContainers(Level level, Player player) {
        ItemStack there = bowl.handson$item(9);
        if (there.isEmpty()) {
            return;
        }
        Optional<KitchenBowl.Mixing> recipe = making(level);
        // Containers leave only when a dish is matched that uses none or a different kind; with no
        // match the player may still be building one, so they stay.
        if (recipe.isPresent()
                && (!recipe.get().hasContainer() || !ItemStack.isSameItem(recipe.get().container(), there))) {
            bowl.handson$setItem(9, ItemStack.EMPTY);
            give(player, there);
        }
    }

    /**
     * Lays the food in the slots out for the dish it best makes, preferring dishes the liquids in the bowl
     * fit, then the dish last picked and the dish currently matched.
     */
    private void arrange(Level level) {
        SlotStorage slots = places(true);
        List<ItemStack> kinds = StationRecipes.kinds(slots);
        // Empty slots clear the picked dish, so a later fill or arrange starts without a
        // preference.
        if (kinds.isEmpty()) {
            picked = null;
            return;
        }
        List<KitchenBowl.Mixing> recipes = KitchenBowl.recipes(level);
        List<KitchenBowl.Liquid> liquids = bowl.handson$liquids();
        // Dishes whose liquid needs fit what is already poured are tried first, so the food is
        // laid for a dish the bowl can actually mix.
        List<KitchenBowl.Mixing> wet = recipes.stream().filter(mixing -> KitchenBowl.liquidsFit(mixing, liquids)).toList();
        ResourceLocation found = making(level).map(KitchenBowl.Mixing::id).orElse(null);
        StationRecipes.Choice<KitchenBowl.Mixing> choice = StationRecipes.choose(
                StationRecipes.candidates(wet, KitchenBowl.Mixing::id, KitchenBowl.Mixing::ingredients),
                kinds, 9, picked, found, false);
        // No dish fits the liquids in the bowl, so choose among all dishes.
        if (choice == null) {
            choice = StationRecipes.choose(
                    StationRecipes.candidates(recipes, KitchenBowl.Mixing::id, KitchenBowl.Mixing::ingredients),
                    kinds, 9, picked, found, false);
        }
        if (choice != null) {
            // Writes go through the guarded view, so laying out does not call arrange again
            // through onSlotChanged.
            StationRecipes.lay(slots, kinds, choice.parts());
        }
    }

    /**
     * Fills the bowl for {@code sets} sets of a dish from the player's inventory: the food is laid in the
     * slots, then the liquids it needs are poured in, eggs being separated for their whites when no other
     * source is at hand.
     */
    private void fill(StationContext context, Player player, KitchenBowl.Mixing recipe, int sets) {
        // The pick is kept even if nothing is laid, so a later arrange still prefers this dish.
        picked = recipe.id();
        int want = sets;
        if (!recipe.ingredients().isEmpty()) {
            // Laying writes are guarded so the slots do not arrange themselves meanwhile.
            SlotStorage slots = places(true);
            List<ItemStack> kinds = StationRecipes.kinds(slots);
            // The servings the food already in the bowl makes for this dish.
            int[] parts = kinds.isEmpty() ? null : StationRecipes.parts(recipe.ingredients(), kinds);
            // Food already matching the dish is counted, so asking for 16 sets with 3 servings
            // laid brings only enough for 13 more.
            int already = parts == null ? 0 : StationRecipes.servings(kinds, parts);
            StationRecipes.Filled filled = StationRecipes.fill(player.getInventory(), recipe.ingredients(), kinds,
                    9, Math.max(0, sets - already));
            // Null means nothing more could be brought; with nothing already there either, the
            // fill stops before pouring any liquid.
            if (filled != null) {
                StationRecipes.lay(slots, filled.kinds(), filled.parts());
                // The liquid target follows the sets actually prepared, not the sets asked for.
                want = already + filled.sets();
            } else if (already > 0) {
                // Nothing more could be brought, so the servings already there are prepared as they stand.
                want = already;
            } else {
                return;
            }
            turned = 0f;
        }

        // Ids of what actually went in, reported to the station data.
        List<String> poured = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (KitchenBowl.LiquidNeed need : recipe.liquids()) {
            // Each need is multiplied by the sets: 250 per set for 2 sets gives a target of 500.
            int target = need.amount() * want;
            // The loop pours one item at a time until the largest matching amount reaches the
            // target, or no source is left.
            while (inBowl(need) < target) {
                int slot = source(inventory, need);
                if (slot >= 0) {
                    ItemStack full = inventory.getItem(slot);
                    String id = BuiltInRegistries.ITEM.getKey(full.getItem()).toString();
                    ItemStack empty = bowl.handson$pour(full, false);
                    if (empty == null) {
                        break;
                    }
                    full.shrink(1);
                    // Each empty container goes to the inventory at once, unlike put, which can
                    // leave the last on the cursor.
                    give(player, empty);
                    poured.add(id);
                } else if (need.takes(EGG_WHITE) && (slot = eggs(inventory)) >= 0
                        && bowl.handson$separate(player)) {
                    // No pourable source left, so an egg is separated for its white.
                    ItemStack egg = inventory.getItem(slot);
                    poured.add(BuiltInRegistries.ITEM.getKey(egg.getItem()).toString());
                    egg.shrink(1);
                } else {
                    break;
                }
            }
        }
        // The inventory stacks were shrunk in place, so it is marked changed once for all of them.
        inventory.setChanged();
        told(context, poured);
    }

    /** The largest amount of a liquid in the bowl that the need takes. */
    private int inBowl(KitchenBowl.LiquidNeed need) {
        int amount = 0;
        for (KitchenBowl.Liquid liquid : bowl.handson$liquids()) {
            // The largest matching amount is taken, not the sum: 300 of one accepted fluid and 200
            // of another count as 300.
            if (need.takes(liquid.fluid())) {
                amount = Math.max(amount, liquid.amount());
            }
        }
        return amount;
    }

    /** The first main inventory slot holding a liquid the need takes that can be poured now, or {@code -1}. */
    private int source(Inventory inventory, KitchenBowl.LiquidNeed need) {
        // Only the main inventory is searched, up to Inventory.INVENTORY_SIZE, so armor and
        // offhand are left alone.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            KitchenBowl.Liquid liquid = stack.isEmpty() ? null : bowl.handson$liquidOf(stack);
            // The pour is simulated (true), so a slot the bowl would refuse is passed over instead
            // of stopping the fill.
            if (liquid != null && need.takes(liquid.fluid()) && bowl.handson$pour(stack, true) != null) {
                return slot;
            }
        }
        return -1;
    }

    /** The first main inventory slot holding an egg, or {@code -1}. */
    private static int eggs(Inventory inventory) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            // Returns the first egg of any kind in the egg tag, searching the main inventory only.
            if (inventory.getItem(slot).is(EGGS)) {
                return slot;
            }
        }
        return -1;
    }

    /** The fill to show: the liquid level always, plus the batter rising with how much has been laid and stirred in. */
    static int level(List<KitchenBowl.Liquid> liquids, ItemStack[] places, float progress) {
        int amount = 0;
        for (KitchenBowl.Liquid liquid : liquids) {
            amount += liquid.amount();
        }
        int items = 0;
        for (ItemStack stack : places) {
            // Each occupied slot adds the same LEVEL_PER_PLACE (5), whatever its count.
            items += stack.isEmpty() ? 0 : LEVEL_PER_PLACE;
        }
        // Amounts are read per thousand per bucket: 1000 of liquid and four slots fully stirred
        // give 45 + 20 = 65, and 2000 alone gives 90, capped at 80.
        float level = amount / 1000f * LEVEL_PER_BUCKET + items * progress;
        return Math.min(LEVEL_MOST, Math.round(level));
    }

    private void refresh(StationContext context) {
        if (bowl == null) {
            return;
        }
        StationState state = context.state();
        Optional<KitchenBowl.Mixing> recipe = making(context.level());
        ItemStack[] places = placesNow();
        List<KitchenBowl.Liquid> liquids = bowl.handson$liquids();
        // Without a matched dish, sets, need and stirs all report zero.
        int sets = recipe.map(value -> KitchenBowl.sets(value, places, liquids)).orElse(0);
        int need = recipe.map(value -> stirsFor(value, sets)).orElse(0);
        // Stirs are capped at the need so progress never passes 1.
        int turns = recipe.isPresent() ? Math.min(need, bowl.handson$stirs()) : 0;
        float progress = need > 0 ? (float) turns / need : 0f;
        state.setControl("progress", progress);
        int level = level(liquids, places, progress);
        TankContents contents = level > 0 ? TankContents.of(BowlStation.BATTER_LIQUID, level) : TankContents.EMPTY;
        // The tank is only set when its contents differ, so an unchanged gauge causes no update.
        if (!state.getTank("batter").equals(contents)) {
            state.setTank("batter", contents);
        }
        CompoundTag data = state.data();
        String making = recipe.map(value -> value.id().toString()).orElse("");
        // The station data is only written when one of the reported values changed, so ticks with
        // nothing new write nothing.
        boolean changed = data.getInt("need") != need || data.getInt("stirred") != turns
                || data.getInt("sets") != sets || !data.getString("making").equals(making);
        // The stirring is no longer complete, so the container wanted no longer applies.
        if (turns < need && data.contains("wants")) {
            data.remove("wants");
            changed = true;
        }
        if (changed) {
            data.putInt("need", need);
            data.putInt("stirred", turns);
            data.putInt("sets", sets);
            data.putString("making", making);
            state.setData(data);
        }
    }
}
