/*
 * Runs the vat station by binding its slot groups straight onto the vat's inventory. It keeps the
 * lid control and the block's OPEN property in step, and holds the cooking countdown still while
 * the lid is up. Player actions arrive through onCustomAction as lid, put, fill and take. put and
 * fill lay ingredients out through StationRecipes, with the arranging flag guarding against
 * re-entry, and giveBackContainers returns any container the matched recipe does not use. On open
 * and on every tick, refresh republishes progress, the brew tank and the time left into the
 * station state.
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

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The vat's station logic: the lid, holding the countdown while the lid is open, putting in,
 * filling and taking out, and the brew gauge.
 */
public final class VatLogic implements StationLogic {

    /** Most sets filled at once. */
    private static final int FILL_MOST = 16;
    /** Brew level a bucket-based or bottle-based poured ingredient adds per item. */
    private static final int BREW_BUCKET = 45, BREW_BOTTLE = 14;
    /** Highest brew level shown. */
    private static final int BREW_MOST = 60;
	/**
	 * refresh picks between these two tank liquids: cream when there are servings that are not a
	 * drink, brew otherwise.
	 */
	public static final ResourceLocation BREW_LIQUID = HandsOnDelight.id("brew");
    public static final ResourceLocation CREAM_LIQUID = HandsOnDelight.id("cream");

    /**
     * Null when the block entity does not resolve to a vat.
     */
    private final KitchenVat vat;
    /** The progress the countdown is held at while the lid is open; -1 when closed. */
    private int heldAt = -1;
    /** Set while we write the arrangement ourselves, so it does not re-enter. */
    private boolean arranging;
    /** The recipe last filled. */
    private ResourceLocation picked;

    /**
     * Slot indices map as ingredients 0–5, container 6 and served 7. Servings are not an inventory
     * slot; they are read and written through vat.servings and setServings. With no vat, reads
     * return empty and writes are dropped.
     */
    public VatLogic(StationContext ctx) {
        // the slots read and write straight through to the vat's own inventory
        this.vat = KitchenVat.of(ctx.blockEntity());
        var st = ctx.state();
        st.bindSlots(VatStation.INGREDIENTS, storage(vat, 0, 6));
        st.bindSlots(VatStation.CONTAINER, storage(vat, 6, 1));
        st.bindSlots(VatStation.SERVED, storage(vat, 7, 1));
        st.bindSlots(VatStation.SERVINGS, new SlotStorage() {
            @Override public int size() { return 1; }
            @Override public ItemStack get(int i) {
                return vat == null ? ItemStack.EMPTY : vat.servings();
            }
            @Override public void set(int i, ItemStack s) {
                if (vat != null) vat.setServings(s);
            }
        });
    }

    /** A view of {@code n} vat slots starting at {@code base}. */
    private static SlotStorage storage(KitchenVat v, int base, int n) {
        return new SlotStorage() {
            @Override public int size() { return n; }
            @Override public ItemStack get(int i) {
                return v == null ? ItemStack.EMPTY : v.getItem(base + i);
            }
            @Override public void set(int i, ItemStack s) {
                if (v != null) v.setItem(base + i, s);
            }
        };
    }

    @Override
    public void onOpen(StationContext ctx, Player player) {
        // An idle vat lifts its lid on open.
        if (vat != null && vat.progress() == 0) setLid(ctx, true);
        // Server only: hand back a container the current ingredients do not call for.
        if (vat != null && !ctx.level().isClientSide()) giveBackContainers(player);
        // Republishes the gauges straight away, so the opener sees current values without waiting
        // for the next tick.
        if (vat != null) refresh(ctx);
    }

    @Override
    public void onClose(StationContext ctx, Player player) {
        // The lid comes down only when the last user leaves.
        if (vat != null && ctx.users().stream().allMatch(u -> u == player) && isOpen(ctx)) setLid(ctx, false);
    }

    @Override
    public void tick(StationContext ctx) {
        if (vat == null) return;
        if (!ctx.level().isClientSide()) {
            // Nobody looking: close the lid.
            if (ctx.users().isEmpty() && isOpen(ctx)) setLid(ctx, false);
            holdWhileOpen(ctx);
        }
        refresh(ctx);
    }

    /** Is the lid up? */
    public static boolean isOpen(StationContext ctx) {
        // The lid control has a single step between 0 and 1, so it reads either 0 or 1, and 0.5
        // separates the two.
        return ctx.state().getControl(VatStation.LID) > 0.5f;
    }

    private void setLid(StationContext ctx, boolean open) {
        // The control is always set first. The OPEN property is written only when the block has it
        // and its value differs, which avoids a block update on every call. Flag 3 updates
        // neighbours and sends the change to clients.
        ctx.state().setControl(VatStation.LID, open ? 1f : 0f);
        BlockState bs = ctx.level().getBlockState(ctx.pos());
        if (bs.hasProperty(BlockStateProperties.OPEN)
                && bs.getValue(BlockStateProperties.OPEN) != open) {
            ctx.level().setBlock(ctx.pos(), bs.setValue(BlockStateProperties.OPEN, open), 3);
        }
    }

    /**
     * While the lid is open, progress is held at the lowest value seen since it opened.
     */
    private void holdWhileOpen(StationContext ctx) {
        // Closing forgets the held value, so the next opening holds at whatever progress the vat
        // shows at that moment.
        if (!isOpen(ctx)) {
            heldAt = -1;
            return;
        }
        int t = vat.progress();
        // Example: if the lid opens at progress 40, heldAt becomes 40; when the vat advances to
        // 41, it is written back to 40. If progress drops to 10, 10 becomes the new hold.
        if (heldAt < 0 || t < heldAt) heldAt = t;   // keep the smallest
        if (t != heldAt) vat.setProgress(heldAt);
    }

    @Override
    public boolean mayPlace(StationContext ctx, Player player, SlotRef slot, ItemStack stack) {
        if (!isOpen(ctx)) return false;                       // a closed lid refuses
        var recipes = KitchenVat.recipes(ctx.level());
        // Nothing may be placed into the container group this way, and no container item may be
        // placed in any slot.
        return !slot.group().equals(VatStation.CONTAINER) && !KitchenVat.isContainer(recipes, stack);
    }

    @Override
    public boolean mayTake(StationContext ctx, Player player, SlotRef slot) {
        return isOpen(ctx);
    }

    @Override
    public void onTaken(StationContext ctx, Player player, SlotRef slot, ItemStack stack) {
        // Only the served result runs the item's crafted-by hook here; servings are handed out by
        // take, which calls the hook itself.
        if (slot.equals(VatStation.SERVED_SLOT)) stack.onCraftedBy(ctx.level(), player, stack.getCount());
    }

    @Override
    public void onCustomAction(StationContext ctx, Player player, String action, CompoundTag data) {
        if (vat == null) return;
        if (VatStation.ACTION_LID.equals(action)) {
            setLid(ctx, data.getBoolean(VatStation.OPEN));
        } else if (VatStation.ACTION_PUT.equals(action)) {
            // An idle vat opens its lid when something is put in.
            if (!isOpen(ctx) && vat.progress() == 0) setLid(ctx, true);
            // A vat that is mid-brew with its lid down is not opened, so the put is dropped.
            if (isOpen(ctx)) put(player, data.getInt(VatStation.FROM));
        } else if (VatStation.ACTION_FILL.equals(action)) {
            // An unparsable id gives null, which matches no recipe id, so the action then does
            // nothing.
            var id = ResourceLocation.tryParse(data.getString(VatStation.DISH));
            KitchenVat.recipes(ctx.level()).stream().filter(m -> m.id().equals(id)).findFirst()
                    .ifPresent(m -> { setLid(ctx, true); fill(player, m, data.getBoolean(VatStation.ALL) ? FILL_MOST : 1); giveBackContainers(player); });
        } else if (VatStation.ACTION_TAKE.equals(action) && isOpen(ctx)) {
            // A missing from key becomes -1, which take reads as the carried stack.
            take(ctx, player, data.getBoolean(VatStation.ALL), data.contains(VatStation.FROM) ? data.getInt(VatStation.FROM) : -1);
        }
    }

    /**
     * Take out one or all. Servings are poured into matching containers, from the given inventory
     * slot or, if {@code inWay} is outside 0-35, from the carried stack; otherwise the served slot
     * is handed out.
     */
    private void take(StationContext ctx, Player taker, boolean whole, int inWay) {
        var servings = vat.servings();
        if (!servings.isEmpty()) {
            var hit = KitchenVat.bottling(KitchenVat.recipes(ctx.level()), servings);
            var inv = taker.getInventory();
            // Indices 0–35 are the player's main inventory and hotbar; any other value means the
            // stack on the cursor.
            boolean carried = inWay < 0 || inWay >= 36;
            var bottles = carried ? taker.inventoryMenu.getCarried() : inv.getItem(inWay);
            // When there are servings that cannot be bottled into what is offered, take returns
            // here and never falls through to the served slot.
            if (hit.isEmpty() || bottles.isEmpty()) return;
            if (!hit.get().container().test(bottles)) return;
            // Example: with 5 servings, 3 matching bottles and a whole take, n is 3. The bottles
            // run out and 2 servings stay in the vat.
            int n = Math.min(whole ? servings.getCount() : 1, bottles.getCount());
            boolean usedUp = n == bottles.getCount();
            bottles.shrink(n);
            vat.setServings(servings.copyWithCount(servings.getCount() - n));
            var got = servings.copyWithCount(n);
            got.onCraftedBy(ctx.level(), taker, n);
            // If the carried stack was used up, the results replace it on the cursor. Otherwise
            // the remaining bottles stay carried and the results go to the inventory.
            if (carried && usedUp) {
                taker.inventoryMenu.setCarried(got);       // the whole carried stack was used: carry the result
            } else {
                if (carried) taker.inventoryMenu.setCarried(bottles.isEmpty() ? ItemStack.EMPTY : bottles);
                give(taker, got);
            }
            inv.setChanged();
            return;
        }
        var out = vat.getItem(7);
        if (out.isEmpty()) return;
        // Taking one leaves the rest in slot 7. Taking all leaves a zero-count stack, which reads
        // as empty.
        int n = whole ? out.getCount() : 1;
        var got = out.copyWithCount(n);
        vat.setItem(7, out.copyWithCount(out.getCount() - n));
        got.onCraftedBy(ctx.level(), taker, n);
        give(taker, got);
        taker.getInventory().setChanged();
    }

    /** Moves an inventory stack into the ingredient slots. */
    private void put(Player p, int from) {
        var inv = p.getInventory();
        // Only main-inventory indices are read; any other from value is ignored.
        if (from < 0 || from >= 36) return;
        var stack = inv.getItem(from);
        if (stack.isEmpty()) return;
        var recipes = KitchenVat.recipes(p.level());
        int into = -1;
        if (KitchenVat.isContainer(recipes, stack)) return;   // containers do not go among the ingredients
        for (int i = 0; i < 6 && into < 0; i++) {              // topping up a stack comes first...
            var have = vat.getItem(i);
            if (ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) into = i;
        }
        for (int i = 0; i < 6 && into < 0; i++) if (vat.getItem(i).isEmpty()) into = i;   // ...else an empty slot
        if (into < 0) return;                              // no room
        var there = vat.getItem(into);
        // Example: moving 20 onto a slot holding 50 of a 64-stack gives n = 14. The slot reaches
        // 64 and 6 remain in the inventory.
        int n = Math.min(stack.getCount(), stack.getMaxStackSize() - there.getCount());
        vat.setItem(into, there.isEmpty() ? stack.copyWithCount(n) : there.copyWithCount(there.getCount() + n));
        stack.shrink(n);
        inv.setChanged();
        // Rearranges the ingredients, then returns any container in slot 6 that the new layout no
        // longer calls for.
        arrange(p.level());
        giveBackContainers(p);
    }

    /**
     * Hands back the container slot's item when the matched recipe needs no container or a
     * different one.
     */
    private void giveBackContainers(Player who) {
        var holding = vat.getItem(6);
        if (holding.isEmpty()) return;
        var hit = KitchenVat.matchingPlaces(KitchenVat.recipes(who.level()), places());
        // If no recipe matches, the container is left in place. It is returned only when a recipe
        // matches and that recipe takes either no container or a different one.
        if (hit.isPresent() && (!hit.get().hasContainer() || !hit.get().container().test(holding))) {
            vat.setItem(6, ItemStack.EMPTY);
            give(who, holding);
        }
    }

    private static void give(Player p, ItemStack s) {
        // If the inventory does not accept the stack, it is dropped by the player instead.
        if (!p.getInventory().add(s)) p.drop(s, false);
    }

    @Override
    public void onSlotChanged(StationContext ctx, SlotRef slot) {
        if (vat == null || !slot.group().equals(VatStation.INGREDIENTS)) return;
        arrange(ctx.level());
    }

    /** The ingredient slots as a {@link SlotStorage} for {@link StationRecipes}. */
    private SlotStorage placesAsSlots() {
        // Reads go straight to the vat. Writes raise arranging first, so any slot-change notice
        // caused by the write hits arrange's guard and returns.
        return new SlotStorage() {
            @Override public int size() { return 6; }
            @Override public ItemStack get(int i) { return vat.getItem(i); }
            @Override public void set(int i, ItemStack s) {
                // Writing the arrangement must not trigger another arrange.
                arranging = true;
                try { vat.setItem(i, s); } finally { arranging = false; }
            }
        };
    }

    /**
     * Lays the ingredient slots out for the chosen recipe.
     */
    private void arrange(Level level) {
        if (arranging) return;
        var drawer = placesAsSlots();
        var kinds = StationRecipes.kinds(drawer);
        // With no ingredients there is nothing to lay out, so the remembered fill choice is
        // cleared.
        if (kinds.isEmpty()) { picked = null; return; }
        var recipes = KitchenVat.recipes(level);
        var hit = KitchenVat.matchingPlaces(recipes, places());
        // choose receives both the recipe the current layout matches and the last filled recipe.
        // If it returns null, the slots are left as they are.
        var showing = hit.map(KitchenVat.Aging::id).orElse(null);
        var choice = StationRecipes.choose(StationRecipes.candidates(recipes, KitchenVat.Aging::id, KitchenVat.Aging::ingredients), kinds, 6, picked, showing, false);
        if (choice != null) StationRecipes.lay(drawer, kinds, choice.parts());
    }

    private ItemStack[] places() {
        var a = new ItemStack[6];
        for (int i = 0; i < a.length; i++) a[i] = vat.getItem(i);
        return a;
    }

    /** Fills the ingredient slots from the inventory for up to {@code ladles} sets of the recipe,
     * limited by the room left for its result. */
    private void fill(Player p, KitchenVat.Aging made, int ladles) {
        var drawer = placesAsSlots();
        var kinds = StationRecipes.kinds(drawer);
        var gives = kinds.isEmpty() ? null : StationRecipes.parts(made.ingredients(), kinds);
        int feeds = gives == null ? 0 : StationRecipes.servings(kinds, gives);
        // Recipes with a container produce servings, so room is counted in the servings; other
        // recipes count room in the served slot 7.
        var held = made.hasContainer() ? vat.servings() : vat.getItem(7);
        int room = held.isEmpty() ? made.result().getMaxStackSize()
                : ItemStack.isSameItemSameComponents(held, made.result())
                    ? held.getMaxStackSize() - held.getCount() : 0;
        // Sets are capped by ladles and by how many results still fit, minus the sets already
        // laid. Example: empty output with a max stack of 64, result count 2, 3 sets already laid
        // and ladles 16 gives 64/2 = 32, minus 3 = 29, so most is 16.
        int most = Math.min(ladles, Math.max(1, room / Math.max(1, made.result().getCount())) - feeds);
        if (most <= 0) return;
        var c = StationRecipes.fill(p.getInventory(), made.ingredients(), kinds, 6, most);
        // picked changes only when StationRecipes.fill returned a layout, which is then written
        // into the ingredient slots.
        if (c != null) {
            picked = made.id();
            StationRecipes.lay(drawer, c.kinds(), c.parts());
            p.getInventory().setChanged();
        }
    }

    /**
     * Brew level: the servings' level plus each poured ingredient's worth, capped at {@link #BREW_MOST}.
     */
    static int brew(ItemStack[] slots, ItemStack served) {
        // Example: with a servings level of 0, one poured item whose crafting remainder is a
        // bucket and two that are not, the level is 45 + 2 × 14 = 73, capped to 60.
        int level = KitchenVat.servingsLevel(served);
        for (var s : slots) {
            if (s.isEmpty() || !KitchenTags.is(s, KitchenTags.POURED)) continue;
            // bucket-based items count more than bottle-based ones
            level += (s.getItem().getCraftingRemainingItem() == Items.BUCKET ? BREW_BUCKET : BREW_BOTTLE) * s.getCount();
        }
        return Math.min(BREW_MOST, level);
    }

    /** Updates the progress control, the brew tank and the time left. */
    private void refresh(StationContext ctx) {
        StationState st = ctx.state();
        int t = vat.progress();
        int total = vat.total();
        st.setControl(VatStation.PROGRESS,
                t > 0 && total > 0 ? Mth.clamp((float) t / total, 0f, 1f) : 0f);

        int brew = brew(places(), vat.servings());
        // Servings that are not a drink show as cream.
        var cream = !vat.servings().isEmpty() && !KitchenVat.isDrink(KitchenVat.recipes(ctx.level()), vat.servings());
        var liquid = cream ? CREAM_LIQUID : BREW_LIQUID;
        var need = brew > 0 ? TankContents.of(liquid, brew) : TankContents.EMPTY;
        // The tank under key brew is written only when its contents differ, and it is emptied when
        // the level is 0.
        if (!st.getTank("brew").equals(need)) st.setTank("brew", need);
        // Time left, rounded up to whole seconds; only written when it changes.
        var data = st.data().copy();
        // Example: progress 30 of 1200 leaves 1170 ticks, or 58.5 seconds, which rounds up to 59
        // and is stored as 1180 ticks.
        int left = t > 0 && total > 0 ? Mth.ceil((total - t) / 20f) * 20 : 0;
        if (data.getInt(VatStation.LEFT) != left) {
            data.putInt(VatStation.LEFT, left);
            st.setData(data);
        }
    }
}
