/*
 * Runs a vat station. Its ingredient, container, stage, served and servings storage is exposed as
 * named slot groups. A lid is kept either as a block on the cell above or as one item held aside.
 * Player actions (lid, put, fill, take, scoop) and open, close and tick events change the vat,
 * then refresh copies progress, lid state, tank level and recipe data into the shared station
 * state. The arranging flag and the picked recipe id are shared between fill, arrange and the slot
 * view, so ingredient slots can be laid out again without arrange calling itself.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * 항아리 스테이션 로직: 덮개, 재료 칸 배치, 채우기, 상태 동기화.
 * 항아리 자체의 저장소는 {@link KitchenEdVat}.
 */
public final class EdVatLogic implements StationLogic {

    /** "all" 채우기의 최대 세트 수. */
    private static final int FILL_MOST = 16;
    /** brew 탱크 눈금의 최대치. */
    private static final int BREW_MOST = 62;

    /** 그릇이 1개일 때의 눈금. */
    private static final int SERVINGS_FIRST = 40;
    /** 그릇이 1씩 늘 때마다 눈금 +2. */
    private static final int SERVINGS_MORE = 2;

    /**
     * May be null. Every entry point that touches it returns early or reads empty in that case.
     */
    private final KitchenEdVat vat;
    /**
     * True only while a write goes through placesAsSlots. arrange returns at once while it is set,
     * so a layout written by arrange or fill does not start another arrange.
     */
    private boolean arranging;
    /**
     * Recipe id last chosen by fill. It is passed to StationRecipes.choose as the preferred recipe
     * and cleared when the ingredient slots become empty.
     */
    private ResourceLocation picked;

    public EdVatLogic(StationContext station) {
        this.vat = KitchenEdVat.of(station.blockEntity());
        StationState state = station.state();
        // Vat item indices map as ingredients 0 to 5, container 6, stage 7 and served 10. Indices
        // 8 and 9 get no group here.
        state.bindSlots("ingredients", storage(vat, 0, 6));
        state.bindSlots("container", storage(vat, 6, 1));
        state.bindSlots("stage", storage(vat, 7, 1));
        state.bindSlots("served", storage(vat, 10, 1));
        // servings 는 아이템 칸이 아니라 항아리에 담긴 그릇 스택이다.
        state.bindSlots("servings", new SlotStorage() {
            public int size() { return 1; }
            public ItemStack get(int i) {
                return vat == null ? ItemStack.EMPTY : vat.handson$servings();
            }
            public void set(int i, ItemStack stack) {
                if (vat != null) vat.handson$setServings(stack);
            }
        });
    }

    /**
     * Index i of the returned view maps to vat index first + i. With a null vat it reads empty and
     * ignores writes.
     */
    private static SlotStorage storage(KitchenEdVat vat, int first, int count) {
        return new SlotStorage() {
            public int size() { return count; }
            public ItemStack get(int i) { return vat == null ? ItemStack.EMPTY : vat.handson$item(first + i); }
            public void set(int i, ItemStack stack) { if (vat != null) vat.handson$setItem(first + i, stack); }
        };
    }

    // ---- 덮개 (위쪽 칸의 실제 블록) ----

    /** 0 = 덮개 없음, 1 = 덮개 보관 중, 2 = 위 칸에 덮개가 얹혀 있음. */
    public static int lid(Level level, BlockPos pos, KitchenEdVat vat) {
        // A lid block above is checked first, so it reports 2 even when another lid item is also
        // held aside.
        if (KitchenEdVat.lidOn(level, pos)) return 2;
        return vat != null && !vat.handson$lidAside().isEmpty() ? 1 : 0;
    }

    private int lid(StationContext station) {
        return lid(station.level(), station.pos(), vat);
    }

    /** 위 칸의 덮개 블록을 걷어 아이템으로 보관한다. 이미 보관 중이면 플레이어에게 주거나 떨군다. */
    private void lift(StationContext station, Player player) {
        BlockPos above = station.pos().above();
        net.minecraft.world.level.block.state.BlockState lid =
                station.level().getBlockState(above);
        // Only a lid block is taken. Any other block above is left alone and nothing changes.
        if (!KitchenEdVat.isLid(lid)) return;
        ItemStack drop = asItem(lid);
        station.level().removeBlock(above, false);
        // Only one lid is held aside. A second lifted lid goes to the player, or is dropped at the
        // cell above when there is no player.
        if (vat.handson$lidAside().isEmpty()) vat.handson$setLidAside(drop);
        else if (player != null) give(player, drop);
        else net.minecraft.world.level.block.Block.popResource(station.level(), above, drop);
    }

    /** 덮개를 위 칸에 얹는다. 보관 중인 덮개가 있으면 그것을 쓰고, 없으면 {@code from >= 0} 은 그 칸,
     *  {@code -1} 은 손의 커서에서 가져오며, 그것이 덮개가 아니면(또는 {@code -2} 면) 인벤토리에서 찾는다. */
    private boolean cover(StationContext station, Player player, int from) {
        BlockPos above = station.pos().above();
        // Fails when a lid is already on or the block above cannot be replaced, so nothing is
        // overwritten.
        if (KitchenEdVat.lidOn(station.level(), station.pos())
                || !station.level().getBlockState(above).canBeReplaced()) return false;
        ItemStack lid = vat.handson$lidAside();
        boolean fromAside = !lid.isEmpty();
        ItemStack source = ItemStack.EMPTY;
        if (!fromAside) {
            if (player == null) return false;
            // from 0 to 35 reads that inventory slot and -1 reads the cursor. Any other value,
            // such as -2, reads empty, which forces the inventory search below.
            source = from >= 0 && from < 36 ? player.getInventory().getItem(from)
                    : from == -1 ? player.inventoryMenu.getCarried() : ItemStack.EMPTY;
            // 지정한 칸이 덮개가 아니면 인벤토리에서 덮개를 찾는다.
            if (!KitchenEdVat.isLid(source)) {
                int found = lidSlot(player.getInventory());
                source = found < 0 ? ItemStack.EMPTY : player.getInventory().getItem(found);
            }
            if (!KitchenEdVat.isLid(source)) return false;
            // Takes a single lid. copyWithCount keeps its components, so asBlock can restore the
            // block properties.
            lid = source.copyWithCount(1);
        }
        // Flag 3 notifies neighbours and sends the change to clients. The source is only consumed
        // after the block is placed.
        station.level().setBlock(above, asBlock(lid), 3);
        if (fromAside) vat.handson$setLidAside(ItemStack.EMPTY);
        else { source.shrink(1); player.getInventory().setChanged(); }
        return true;
    }

    /** 인벤토리에서 덮개가 있는 첫 칸을 돌려준다 (없음 = -1). */
    public static int lidSlot(net.minecraft.world.entity.player.Inventory inventory) {
        // Scans only slots 0 to 35, the main inventory and hotbar.
        for (int i = 0; i < 36; i++) {
            if (KitchenEdVat.isLid(inventory.getItem(i))) return i;
        }
        return -1;
    }

    /** 덮개 블록을 블록 상태 컴포넌트가 담긴 아이템으로 만든다. */
    private static ItemStack asItem(net.minecraft.world.level.block.state.BlockState lid) {
        // Copies every property of the lid state into the item's block-state component, so a lid
        // that is lifted and placed again keeps its properties.
        ItemStack stack = new ItemStack(lid.getBlock());
        net.minecraft.world.item.component.BlockItemStateProperties props =
                net.minecraft.world.item.component.BlockItemStateProperties.EMPTY;
        for (net.minecraft.world.level.block.state.properties.Property<?> property : lid.getProperties()) {
            props = with(props, property, lid);
        }
        stack.set(net.minecraft.core.component.DataComponents.BLOCK_STATE, props);
        return stack;
    }

    /**
     * Binds the property's value type T, so props.with accepts the value read from the state.
     */
    private static <T extends Comparable<T>> net.minecraft.world.item.component.BlockItemStateProperties with(
            net.minecraft.world.item.component.BlockItemStateProperties props,
            net.minecraft.world.level.block.state.properties.Property<T> property,
            net.minecraft.world.level.block.state.BlockState state) {
        return props.with(property, state.getValue(property));
    }

    /** 덮개 아이템의 블록 상태 컴포넌트로 덮개 블록 상태를 만든다. */
    public static net.minecraft.world.level.block.state.BlockState asBlock(ItemStack lid) {
        // A lid item without a block-state component becomes the default lid state.
        net.minecraft.world.level.block.state.BlockState block = KitchenEdVat.lid().defaultBlockState();
        var props = lid.get(net.minecraft.core.component.DataComponents.BLOCK_STATE);
        return props == null ? block : props.apply(block);
    }

    /** 지금 단계가 덮개를 원하면 true, 열어 두기를 원하면 false, 레시피·단계가 없으면 null. */
    public Boolean wantsLid(Level level) {
        // Gives null when there is no current recipe or the stage index has no stage in it.
        return current(level).flatMap(a -> a.stage(vat.handson$stage())).map(KitchenEdVat.Stage::lid).orElse(null);
    }

    /**
     * True only when a recipe matches, its current stage exists, the stage item in slot 7 fits it,
     * and "lid on above" equals what the stage wants. A lid held aside (1) counts as not on.
     */
    private boolean ages(StationContext station) {
        Optional<KitchenEdVat.Aging> current = current(station.level());
        if (current.isEmpty()) return false;
        Optional<KitchenEdVat.Stage> stage = current.get().stage(vat.handson$stage());
        return stage.isPresent() && stage.get().fits(vat.handson$item(7))
                && stage.get().lid() == (lid(station) == 2);
    }

    /** 지금 재료 칸과 담긴 액체에 맞는 레시피. */
    public Optional<KitchenEdVat.Aging> current(Level level) {
        if (vat == null) return Optional.empty();
        // making picks a recipe from the ingredient slots and the held fluid. The filter then
        // drops it unless it takes that fluid and amount.
        return KitchenEdVat.making(KitchenEdVat.recipes(level), places(), vat.handson$fluid(), vat.handson$amount())
                .filter(a -> a.takes(vat.handson$fluid(), vat.handson$amount()));
    }

    /** 덮개를 지금 단계가 원하는 상태로 맞추고, 보관 중인 덮개는 돌려준다. */
    private void settle(StationContext station, Player player) {
        // If no stage is known and a lid is aside, or the stage wants a lid and none is on, it
        // covers. If the stage wants it open and a lid is on, it lifts. After that, any lid still
        // aside goes back to the player or is dropped above. Example: stage wants open and the lid
        // is on, so lift puts it aside and the step below hands it to the player.
        Boolean wants = wantsLid(station.level());
        int lid = lid(station);
        if ((wants == null && lid == 1) || (Boolean.TRUE.equals(wants) && lid != 2)) {
            // -2 names no slot. cover uses the aside lid first, then searches the inventory.
            cover(station, player, -2);
        } else if (Boolean.FALSE.equals(wants) && lid == 2) {
            lift(station, player);
        }
        ItemStack aside = vat.handson$lidAside();
        if (!aside.isEmpty()) {
            vat.handson$setLidAside(ItemStack.EMPTY);
            if (player != null) give(player, aside);
            else net.minecraft.world.level.block.Block.popResource(station.level(), station.pos().above(), aside);
        }
    }

    @Override
    public void onOpen(StationContext station, Player player) {
        if (vat == null) return;
        // Lid and container changes happen only on the server side. refresh runs on both sides.
        if (!station.level().isClientSide()) {
            // 덮개가 얹혀 있어도 지금 숙성 조건에 맞지 않으면 걷어낸다.
            if (lid(station) == 2 && !ages(station)) lift(station, player);
            // Runs after the lid check, so containers that do not suit the matching recipe leave
            // the vat when the station is opened.
            giveBackContainers(station.level(), player);
        }
        refresh(station);
    }

    /**
     * Settles only when every remaining user is the closing player, so a station still open for
     * someone else keeps its lid state.
     */
    public void onClose(StationContext station, Player player) {
        if (vat != null && !station.level().isClientSide()
                && station.users().stream().allMatch(user -> user == player)) settle(station, player);
    }

    /**
     * With no users, settle gets a null player. cover then works only from the aside lid, and an
     * aside lid that is left over is dropped above the vat.
     */
    public void tick(StationContext station) {
        if (vat == null) return;
        // 사용자가 없는데 덮개가 보관 중이면 정리한다.
        if (!station.level().isClientSide() && station.users().isEmpty()
                && !vat.handson$lidAside().isEmpty()) {
            settle(station, null);
        }
        refresh(station);
    }

    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        // While a lid is on, every slot refuses items and mayTake refuses too.
        if (lid(station) == 2) return false;
        // Only the ingredients group accepts direct placement. Container, stage, served and
        // servings slots fill only through custom actions.
        if (!slot.group().equals("ingredients")) return false;
        // 용기, 단계 재료, 덮개, 액체는 재료 칸에 놓을 수 없다.
        List<KitchenEdVat.Aging> all = KitchenEdVat.recipes(station.level());
        return !KitchenEdVat.isContainer(all, stack) && !KitchenEdVat.isStageItem(all, stack)
                && !KitchenEdVat.isLid(stack) && !isLiquid(stack);
    }

    public boolean mayTake(StationContext station, Player player, SlotRef slot) {
        return lid(station) != 2;
    }

    public void onTaken(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        // Only the served slot fires the crafted callback. Servings taken through take fire it
        // there instead.
        if (slot.equals(EdVatStation.SERVED_SLOT)) {
            stack.onCraftedBy(player.level(), player, stack.getCount());
        }
    }

    private static boolean isLiquid(ItemStack stack) {
        KitchenEdVat.Access access = KitchenEdVat.access();
        return access != null && access.liquidOf(stack).isPresent();
    }

    public void onCustomAction(StationContext station, Player player, String action,
                               net.minecraft.nbt.CompoundTag data) {
        if (vat == null) return;
        // A missing "from" means the cursor stack (-1).
        int from = data.contains("from") ? data.getInt("from") : -1;
        switch (action) {
            case "lid" -> {
                // Toggles the lid: lifts it if it is on, otherwise covers from the given slot, the
                // aside lid or the inventory.
                if (lid(station) == 2) lift(station, player);
                else cover(station, player, from);
            }
            case "put" -> put(station, player, from, data.getBoolean("all"));
            case "fill" -> {
                // An unparsable id leaves want null, no recipe id equals null, and the action does
                // nothing.
                ResourceLocation want = ResourceLocation.tryParse(data.getString("dish"));
                // For a known recipe it first lifts the lid aside, then fills one set or up to
                // FILL_MOST sets, then returns containers that do not suit the now-matching
                // recipe.
                KitchenEdVat.recipes(station.level()).stream()
                        .filter(a -> a.id().equals(want)).findFirst()
                        .ifPresent(a -> { lift(station, player); fill(station, player, a,
                                data.getBoolean("all") ? FILL_MOST : 1);
                                           giveBackContainers(station.level(), player); });
            }
            // take and scoop are ignored while a lid is on.
            case "take" -> { if (lid(station) != 2) take(station, player, data.getBoolean("all"), from); }
            case "scoop" -> { if (lid(station) != 2) scoop(player, from); }
            default -> { }
        }
        // Runs after every action, unknown ones too, so the UI always shows the vat's current
        // state.
        refresh(station);
    }

    /**
     * Any from outside 0 to 35, -2 included, reads the cursor stack.
     */
    private static ItemStack source(Player player, int from) {
        return from >= 0 && from < 36 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
    }

    /**
     * Checks run in order: a lid goes to cover, a container is ignored, and anything else lifts
     * the lid first. A liquid is then poured, a stage item is swapped into slot 7, and an
     * ingredient of any recipe goes to putInPlaces. Other items only lift the lid.
     */
    private void put(StationContext station, Player player, int from, boolean all) {
        ItemStack stack = source(player, from);
        if (stack.isEmpty()) return;
        if (KitchenEdVat.isLid(stack)) { cover(station, player, from); return; }
        List<KitchenEdVat.Aging> recipes = KitchenEdVat.recipes(station.level());
        if (KitchenEdVat.isContainer(recipes, stack)) return;
        lift(station, player); // 놓기 전에 덮개를 걷어낸다
        KitchenEdVat.Access access = KitchenEdVat.access();
        if (access != null && access.liquidOf(stack).isPresent()) {
            // all 이면 스택 전체를 하나씩 붓는다.
            int times = all ? stack.getCount() : 1;
            // Stops when the stack runs out or pour returns null because the vat refuses. Each
            // accepted pour uses one item and gives back any leftover, such as an emptied
            // container.
            for (int i = 0; i < times && !stack.isEmpty(); i++) {
                ItemStack leftover = vat.handson$pour(stack);
                if (leftover == null) break;
                stack.shrink(1);
                if (!leftover.isEmpty()) give(player, leftover);
            }
        } else if (KitchenEdVat.isStageItem(recipes, stack)) {
            ItemStack stored = vat.handson$item(7);
            // An identical stage item already stored means no swap, so nothing is used up.
            if (ItemStack.isSameItemSameComponents(stored, stack)) return;
            // Takes one item from the stack. The stage item it replaces goes back to the player.
            vat.handson$setItem(7, stack.split(1));
            if (!stored.isEmpty()) give(player, stored);
        } else if (recipes.stream().anyMatch(a -> a.ingredients().stream().anyMatch(i -> i.test(stack)))) {
            putInPlaces(station.level(), stack, all);
        }
        player.getInventory().setChanged();
        // The cursor is written back for from == -1, so an emptied stack shows as EMPTY on the
        // cursor.
        if (from == -1) player.inventoryMenu.setCarried(stack.isEmpty() ? ItemStack.EMPTY : stack);
    }

    /**
     * First looks for a slot holding the same item and components with room, then for the first
     * empty slot. If neither exists, nothing moves. Example: all with 10 in hand and 60 of 64
     * stored gives room 4, so 4 move and 6 stay in the hand.
     */
    private void putInPlaces(Level level, ItemStack stack, boolean all) {
        int target = -1;
        for (int i = 0; i < 6 && target < 0; i++) {
            ItemStack stored = vat.handson$item(i);
            if (ItemStack.isSameItemSameComponents(stored, stack) && stored.getCount() < stored.getMaxStackSize()) {
                target = i;
            }
        }
        for (int i = 0; i < 6 && target < 0; i++) {
            if (vat.handson$item(i).isEmpty()) target = i;
        }
        if (target < 0) return;
        ItemStack stored = vat.handson$item(target);
        int room = stack.getMaxStackSize() - stored.getCount();
        int move = Math.min(all ? stack.getCount() : 1, room);
        vat.handson$setItem(target, stored.isEmpty() ? stack.copyWithCount(move)
                : stored.copyWithCount(stored.getCount() + move));
        stack.shrink(move);
        // A slot written here goes through the vat directly, so arrange is called to lay the
        // ingredients out again.
        arrange(level);
    }

    /** 완성된 것을 꺼낸다 — servings 가 있으면 용기(커서 또는 {@code from} 칸)로 떠 가고,
     *  없으면 완성 칸에서 꺼낸다. */
    private void take(StationContext station, Player player, boolean all, int from) {
        // With servings present, the hand must hold a container that can draw them. Example:
        // servings 5, all, 3 bowls on the cursor gives take 3. whole is true, so the cursor
        // becomes 3 servings. With 8 bowls, 5 are taken, 3 bowls stay on the cursor and the 5
        // servings go to the inventory.
        ItemStack servings = vat.handson$servings();
        if (!servings.isEmpty()) {
            boolean carried = from < 0 || from >= 36;
            ItemStack hand = carried ? player.inventoryMenu.getCarried() : player.getInventory().getItem(from);
            if (!KitchenEdVat.draws(KitchenEdVat.recipes(station.level()), servings, hand)) return;
            int take = Math.min(all ? servings.getCount() : 1, hand.getCount());
            boolean whole = take == hand.getCount();
            hand.shrink(take);
            vat.handson$setServings(servings.copyWithCount(servings.getCount() - take));
            ItemStack serving = servings.copyWithCount(take);
            serving.onCraftedBy(player.level(), player, take);
            if (carried && whole) player.inventoryMenu.setCarried(serving);
            else {
                if (carried) player.inventoryMenu.setCarried(hand.isEmpty() ? ItemStack.EMPTY : hand);
                give(player, serving);
            }
            player.getInventory().setChanged();
            return;
        }
        // With no servings, it takes from the served slot (10), one item or the whole stack when
        // all is set.
        ItemStack stored = vat.handson$item(10);
        if (stored.isEmpty()) return;
        int take = all ? stored.getCount() : 1;
        ItemStack give = stored.copyWithCount(take);
        vat.handson$setItem(10, stored.copyWithCount(stored.getCount() - take));
        give.onCraftedBy(player.level(), player, take);
        give(player, give);
        player.getInventory().setChanged();
    }

    /** 빈 용기 하나로 항아리 내용물을 떠낸다. */
    private void scoop(Player player, int from) {
        // draw returns null when this container cannot take anything. Otherwise exactly one
        // container is used.
        ItemStack hand = source(player, from);
        if (hand.isEmpty()) return;
        ItemStack bowl = vat.handson$draw(hand);
        if (bowl == null) return;
        hand.shrink(1);
        // Only when the cursor stack becomes empty does the result replace it. Otherwise the
        // result goes to the inventory or is dropped.
        if (from < 0 && hand.isEmpty()) player.inventoryMenu.setCarried(bowl);
        else give(player, bowl);
        player.getInventory().setChanged();
    }

    /** 재료에 맞는 레시피가 있는데 용기 칸이 그 레시피의 용기를 채우지 못하면 용기를 돌려준다. */
    private void giveBackContainers(Level level, Player player) {
        // Returns the container only when a recipe matches the ingredient slots and the slot is
        // not the recipe's container in at least its count. Example: a recipe needs 4 bowls and
        // the slot holds 2, so the bowls are returned. With no matching recipe the container
        // stays.
        ItemStack container = vat.handson$item(6);
        if (container.isEmpty()) return;
        Optional<KitchenEdVat.Aging> current = KitchenEdVat.matchingPlaces(KitchenEdVat.recipes(level), places());
        boolean filled = current.isPresent() && ItemStack.isSameItem(current.get().container(), container)
                && container.getCount() >= current.get().container().getCount();
        if (current.isPresent() && !filled) {
            vat.handson$setItem(6, ItemStack.EMPTY);
            give(player, container);
        }
    }

    private static void give(Player player, ItemStack stack) {
        // If the inventory cannot take the stack, it is dropped at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    public void onSlotChanged(StationContext station, SlotRef slot) {
        // Changes to other groups do not trigger a new layout.
        if (vat == null || !slot.group().equals("ingredients")) return;
        // After the layout, the server sends the vat back to its first stage once no ingredient
        // kinds remain.
        arrange(station.level());
        // 재료가 모두 빠지면 진행 단계를 처음으로 돌린다.
        if (!station.level().isClientSide()
                && StationRecipes.kinds(placesAsSlots()).isEmpty() && vat.handson$stage() > 0) vat.handson$restart();
    }

    // ---- 재료 칸을 다른 스테이션과 같은 슬롯 모양으로 보기 ----

    private SlotStorage placesAsSlots() {
        // Writes set arranging, so setItem calls made by a layout do not start another arrange.
        return new SlotStorage() {
            public int size() { return 6; }
            public ItemStack get(int i) { return vat.handson$item(i); }
            public void set(int i, ItemStack stack) {
                arranging = true;
                try { vat.handson$setItem(i, stack); } finally { arranging = false; }
            }
        };
    }

    /** 재료 칸이 바뀌면 고른 레시피(또는 맞는 레시피)에 맞춰 재료를 다시 놓는다. */
    private void arrange(Level level) {
        // Guard against re-entry while a layout is being written.
        if (arranging) return;
        SlotStorage slots = placesAsSlots();
        List<ItemStack> kinds = StationRecipes.kinds(slots);
        // Empty slots forget the picked recipe, so the next layout starts without a preference.
        if (kinds.isEmpty()) { picked = null; return; }
        List<KitchenEdVat.Aging> all = KitchenEdVat.recipes(level);
        // showing is the recipe the slots match now. choose weighs it against picked over 6 slots,
        // and lay writes the chosen split. A null choice leaves the slots as they are.
        ResourceLocation showing = KitchenEdVat.matchingPlaces(all, places()).map(KitchenEdVat.Aging::id).orElse(null);
        var choice = StationRecipes.choose(StationRecipes.candidates(all, KitchenEdVat.Aging::id,
                KitchenEdVat.Aging::ingredients), kinds, 6, picked, showing, false);
        if (choice != null) StationRecipes.lay(slots, kinds, choice.parts());
    }

    /**
     * Fresh array of the six ingredient stacks, in the form that making and matchingPlaces read.
     */
    private ItemStack[] places() {
        ItemStack[] out = new ItemStack[6];
        for (int i = 0; i < out.length; i++) out[i] = vat.handson$item(i);
        return out;
    }

    // ---- 인벤토리에서 채우기 ----

    /** 인벤토리 재료로 재료 칸을 채우고, 필요한 만큼 액체를 붓고, 단계 재료를 넣는다. */
    private void fill(StationContext station, Player player, KitchenEdVat.Aging recipe, int sets) {
        // Caps the sets. Example: amount 250 allows 1000/250 = 4, so 16 requested becomes 4. A
        // result of 2 with the dish at 60 of 64 leaves room 4, so 4/2 = 2 sets. A different dish
        // gives room 0, but max(1, ...) keeps at least one set.
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // 세트 수는 1000mB 에 담기는 분량까지로 묶는다.
        int most = Math.max(1, Math.min(sets, 1000 / Math.max(1, recipe.amount())));
        // 완성품이 받을 수 있는 남은 자리만큼으로 줄인다.
        ItemStack dish = vat.handson$servings().isEmpty() ? vat.handson$item(10)
                : vat.handson$servings();
        int room = dish.isEmpty() ? recipe.result().getMaxStackSize()
                : ItemStack.isSameItemSameComponents(dish, recipe.result())
                        ? dish.getMaxStackSize() - dish.getCount() : 0;
        most = Math.min(most, Math.max(1, room / Math.max(1, recipe.result().getCount())));
        SlotStorage slots = placesAsSlots();
        List<ItemStack> kinds = StationRecipes.kinds(slots);
        // 이미 놓인 세트 수를 센다.
        int[] parts = kinds.isEmpty() ? null : StationRecipes.parts(recipe.ingredients(), kinds);
        // have is the number of full sets already in the slots, or 0 if they do not fit this
        // recipe.
        int have = parts == null ? 0 : StationRecipes.servings(kinds, parts);
        // Liquid covers the larger of the target and the sets present. Example: amount 250, most
        // 2, have 3 pours up to 750 mB.
        pourFor(player, recipe, recipe.amount() * Math.max(most, have));
        // 모자란 세트만 인벤토리에서 채운다.
        int extra = most - have;
        // Only missing sets are taken from the inventory. Setting picked makes later layouts
        // prefer this recipe.
        if (extra > 0) {
            StationRecipes.Filled filled = StationRecipes.fill(inv, recipe.ingredients(), kinds, 6, extra);
            if (filled != null) { picked = recipe.id(); StationRecipes.lay(slots, filled.kinds(), filled.parts()); }
        }
        // 단계 재료 칸이 비었으면 지금 단계가 원하는 재료 하나를 인벤토리에서 넣는다.
        if (vat.handson$item(7).isEmpty()) {
            // A stage index past the recipe's stages falls back to stage 0.
            int stage = vat.handson$stage() < recipe.stages().size() ? vat.handson$stage() : 0;
            // Only a stage that wants an item gets one, and the first matching stack in slots 0 to
            // 35 gives one item.
            recipe.stage(stage).filter(KitchenEdVat.Stage::wantsItem).ifPresent(s -> {
                for (int i = 0; i < 36; i++) {
                    ItemStack stack = inv.getItem(i);
                    if (!stack.isEmpty() && s.ingredient().test(stack)) {
                        vat.handson$setItem(7, stack.split(1));
                        break;
                    }
                }
            });
        }
        inv.setChanged();
    }

    /** 레시피가 받는 액체를 인벤토리에서 {@code wanted} mB(최대 1000) 까지 붓는다.
     *  항아리가 비었거나 이미 레시피가 받는 액체가 담겨 있을 때만 붓는다. */
    private void pourFor(Player player, KitchenEdVat.Aging recipe, int wanted) {
        // Does nothing without liquid access, or when the vat holds a fluid the recipe does not
        // accept.
        KitchenEdVat.Access access = KitchenEdVat.access();
        Fluid held = vat.handson$fluid();
        if (access == null
                || (held != Fluids.EMPTY && recipe.fluids().stream().noneMatch(f -> f.isSame(held)))) return;
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // 남은 양 안에 드는 통 중 가장 큰 것을, 없으면 남은 양을 넘는 통 중 가장 작은 것을 고른다.
        wanted = Math.min(1000, wanted);
        boolean moved = true;
        // Repeats until the target is reached or a pass pours nothing.
        while (vat.handson$amount() < wanted && moved) {
            moved = false;
            int liters = wanted - vat.handson$amount();
            int drawer = -1;
            int drawerAmount = 0;
            for (int i = 0; i < 36; i++) {
                ItemStack stack = inv.getItem(i);
                Optional<KitchenEdVat.Liquid> liquid = access.liquidOf(stack);
                if (liquid.isEmpty() || recipe.fluids().stream().noneMatch(f -> f.isSame(liquid.get().fluid()))) continue;
                int amount = liquid.get().amount();
                // Example with 600 left and containers of 1000, 250 and 500: 1000 is picked first,
                // 250 replaces it because it fits while 1000 overshoots, and 500 replaces that as
                // a larger fit. With only 1000 and 800 and 100 left, 800 is picked as the smallest
                // overshoot.
                boolean better = drawer < 0
                        || (amount <= liters && (drawerAmount > liters || amount > drawerAmount))
                        || (amount > liters && drawerAmount > liters && amount < drawerAmount);
                if (better) { drawer = i; drawerAmount = amount; }
            }
            if (drawer < 0) break;
            ItemStack stack = inv.getItem(drawer);
            // A null result means the vat refused. moved stays false and the loop ends.
            ItemStack leftover = vat.handson$pour(stack);
            if (leftover != null) {
                stack.shrink(1);
                if (!leftover.isEmpty()) give(player, leftover);
                moved = true;
            }
        }
    }

    // ---- 상태 ↔ UI ----

    /**
     * {@code brew} 탱크의 눈금. 액체 양(0..1000mB 를 0..{@link #BREW_MOST} 로)과
     * 담긴 그릇 수에 따른 눈금 중 큰 쪽이다.
     */
    static int brew(int amount, ItemStack servings) {
        // Example: 500 mB gives round(62 * 0.5) = 31. Three servings give 40 + 2 * 2 = 44, so the
        // gauge shows 44. Twelve servings give 62, the cap.
        int byVolume = Math.round(BREW_MOST * Mth.clamp(amount, 0, 1000) / 1000.0F);
        int pooled = servings.isEmpty() ? 0
                : Math.min(BREW_MOST, SERVINGS_FIRST + SERVINGS_MORE * (servings.getCount() - 1));
        return Math.max(byVolume, pooled);
    }

    /**
     * Progress, lid and tank are written every call. The tank and data are only set when they
     * differ, and data is built from a copy so unrelated keys are kept.
     */
    private void refresh(StationContext station) {
        StationState state = station.state();
        int time = vat.handson$time();
        int total = vat.handson$timeTotal();
        // A total of 0 means nothing is aging, and progress shows 0.
        state.setControl("progress", total > 0 ? Mth.clamp(time / (float) total, 0.0F, 1.0F) : 0F);
        state.setControl("lid", lid(station));
        int level = brew(vat.handson$amount(), vat.handson$servings());
        com.galtaria.diegesis.api.state.TankContents want = level > 0
                ? com.galtaria.diegesis.api.state.TankContents.of(VatLogic.BREW_LIQUID, level)
                : com.galtaria.diegesis.api.state.TankContents.EMPTY;
        if (!state.getTank("brew").equals(want)) state.setTank("brew", want);
        Optional<KitchenEdVat.Aging> current = current(station.level());
        net.minecraft.nbt.CompoundTag desired = state.data().copy();
        desired.putInt("stage", vat.handson$stage());
        desired.putInt("stages", current.map(a -> a.stages().size()).orElse(0));
        // 남은 틱을 초 단위로 올림해 싣는다.
        desired.putInt("left", total > 0 ? Mth.ceil(Math.max(0, total - time) / 20F) * 20 : 0);
        Fluid held = vat.handson$fluid();
        // An empty vat stores an empty string for the fluid.
        desired.putString("fluid", held == Fluids.EMPTY ? "" : BuiltInRegistries.FLUID.getKey(held).toString());
        desired.putInt("amount", vat.handson$amount());
        // The making key holds the current recipe id, or an empty string when no recipe matches.
        desired.putString("making", current.map(a -> a.id().toString()).orElse(""));
        if (!desired.equals(state.data())) state.setData(desired);
    }

}
