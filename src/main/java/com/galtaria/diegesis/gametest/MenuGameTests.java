/*
 * Drives vanilla crafting-table and furnace menus on a real test level and checks the results in
 * slots, cursor and inventory. Each test turns StationAction values into slot clicks through
 * MenuClicks and replays them with menu.clicked. It builds a fresh player, places the block, makes
 * its menu the player's open container, seeds inventory items and acts step by step, so every
 * click starts from the cursor and slot state the previous one left. The two MenuBinding constants
 * map station slot names onto menu slots, and act uses the table one unless a binding is passed. A
 * last test checks that a station type refuses a binding whose grid size differs from its schema,
 * and that CameraRig reads interactive_at.
 */
package com.galtaria.diegesis.gametest;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.galtaria.diegesis.api.scene.CameraRig;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.api.station.MenuBinding;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.menu.MenuClicks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that turn station actions into clicks on real vanilla crafting and furnace menus
 * and check the outcome.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("diegesis")
public final class MenuGameTests {

    // ============== The crafting table ================================================

    @GameTest(template = "box")
    public static void menuClicksCraftAPickaxe(GameTestHelper helper) {
        // Three planks in inventory index 0 and two sticks in index 1 are exactly what the pickaxe
        // shape uses, so nothing is left over at the end.
        var player = mockPlayer(helper);
        var menu = table(helper, player);
        var inv = player.getInventory();
        inv.setItem(0, new ItemStack(Items.OAK_PLANKS, 3));
        inv.setItem(1, new ItemStack(Items.STICK, 2));

        // The left pickup lifts all three planks onto the cursor. Each right click then lays a
        // single plank, filling grid cells 0, 1 and 2, the top row.
        act(menu, player, click(inv(0), 0, StationAction.ClickKind.PICKUP));
        for (int i = 0; i < 3; i++)
            act(menu, player, click(grid(i), 1, StationAction.ClickKind.PICKUP));
        act(menu, player, click(inv(1), 0, StationAction.ClickKind.PICKUP));
        // Cells 4 and 7 are the middle column under the top row, and one stick in each completes
        // the pickaxe shape.
        act(menu, player, click(grid(4), 1, StationAction.ClickKind.PICKUP));
        act(menu, player, click(grid(7), 1, StationAction.ClickKind.PICKUP));

        // Menu slot 0 is the result slot, as the TABLE binding's output declares.
        check(helper, menu.getSlot(0).getItem().is(Items.WOODEN_PICKAXE), "the result is a pickaxe");
        act(menu, player, click(new StationAction.Target.Output("result"), 0,
                StationAction.ClickKind.QUICK_MOVE));
        check(helper, count(inv, Items.WOODEN_PICKAXE) == 1, "the pickaxe went to the inventory");
        // Taking the result uses one item from each filled cell, and every cell held exactly one,
        // so the grid ends empty.
        check(helper, gridEmpty(menu) && menu.getCarried().isEmpty(), "nothing left in the grid or the hand");
        helper.succeed();
    }

    @GameTest(template = "box")
    public static void menuClicksBulkCraftAndSpread(GameTestHelper helper) {
        var player = mockPlayer(helper);
        var menu = table(helper, player);
        var inv = player.getInventory();
        inv.setItem(9, new ItemStack(Items.OAK_LOG, 16));

        // the log goes to the cell, the hyper-craft is vanilla's own
        act(menu, player, click(inv(9), 0, StationAction.ClickKind.QUICK_MOVE));
        // Menu slot 1 is grid cell 0.
        check(helper, menu.getSlot(1).getItem().getCount() == 16, "the logs went to the grid");
        act(menu, player, click(new StationAction.Target.Output("result"), 0,
                StationAction.ClickKind.QUICK_MOVE));
        // Each log makes four planks, and quick-moving the result repeats the craft until the logs
        // run out: 16 logs times 4 gives 64, one full stack.
        check(helper,
                count(inv, Items.OAK_PLANKS) == 64 && gridEmpty(menu),
                "64 planks, the grid empty");

        // a key spreads the 64 over three of nine cells, and one goes to the cursor
        int planks = MenuClicks.inventorySlot(menu, inv, slotOf(inv, Items.OAK_PLANKS));
        menu.clicked(planks, 0, ClickType.PICKUP, player);
        // A left-button spread shares the cursor evenly: 64 over three cells is 21 each with 1
        // left on the cursor. Menu slots 1 and 3 are grid cells 0 and 2.
        act(menu, player, new StationAction.Spread(List.of(grid(0), grid(1), grid(2)), 0));
        check(helper,
                menu.getSlot(1).getItem().getCount() == 21 && menu.getSlot(3).getItem().getCount() == 21
                        && menu.getCarried().getCount() == 1,
                "64 shared over three cells, one left in the hand");

        // and with the right of the row over the three others: one on each
        act(menu, player, click(grid(0), 0, StationAction.ClickKind.PICKUP));
        act(menu, player, click(grid(1), 0, StationAction.ClickKind.PICKUP));
        // A right-button spread lays one item per cell, so the 21 in hand become one plank each in
        // cells 3, 4 and 5 (menu slots 4 to 6) and 18 stay on the cursor.
        act(menu, player, new StationAction.Spread(List.of(grid(3), grid(4), grid(5)), 1));
        check(helper,
                menu.getSlot(4).getItem().getCount() == 1 && menu.getSlot(6).getItem().getCount() == 1
                        && menu.getCarried().getCount() == 18 && menu.getSlot(1).getItem().getCount() == 22,
                "one into each of three cells");

        // the count that remains to us is the entire set
        check(helper, total(menu, player, Items.OAK_PLANKS) == 64, "no plank made or lost");
        helper.succeed();
    }

    @GameTest(template = "box")
    public static void menuKeysSwapThrowAndPutAway(GameTestHelper helper) {
        var player = mockPlayer(helper);
        var menu = table(helper, player);
        var inv = player.getInventory();
        inv.setItem(10, new ItemStack(Items.COBBLESTONE, 10));

        // shift-moved into the grid, then kept with the number key 4
        act(menu, player, click(inv(10), 0, StationAction.ClickKind.QUICK_MOVE));
        // Grid cell 0 must resolve to menu slot 1, the first grid slot under TABLE.
        int cell = MenuClicks.slotOf(menu, TABLE, inv, grid(0));
        check(helper, cell == 1 && menu.getSlot(1).getItem().getCount() == 10,
                "shift moved the stack to the first cell");
        // A SWAP click takes the hotbar index as its button, so button 3 exchanges the cell with
        // hotbar index 3, the fourth key.
        menu.clicked(cell, 3, ClickType.SWAP, player);
        check(helper, inv.getItem(3).getCount() == 10 && menu.getSlot(1).getItem().isEmpty(),
                "swapped to hotbar 4");

        // then thrown out, and the rest put back into place with the pickup keys
        int hotbar = MenuClicks.inventorySlot(menu, inv, 3);
        check(helper, hotbar == 40, "hotbar slot 4 is menu slot 40");
        // THROW with button 0 drops a single item from the slot, leaving nine.
        menu.clicked(hotbar, 0, ClickType.THROW, player);
        check(helper, inv.getItem(3).getCount() == 9, "one thrown");

        // The nine are lifted onto the cursor. putAway then yields the clicks that return the
        // cursor stack to the inventory, and these are replayed in the order given.
        menu.clicked(hotbar, 0, ClickType.PICKUP, player);
        for (MenuClicks.Click click : MenuClicks.putAway(menu, inv))
            menu.clicked(click.slot(), click.button(), click.type(), player);
        check(helper, menu.getCarried().isEmpty() && count(inv, Items.COBBLESTONE) == 9, "put away");

        // and the rest of the stack is let go into the world with the left click from outside
        menu.clicked(MenuClicks.inventorySlot(menu, inv, 0), 0, ClickType.PICKUP, player);
        menu.clicked(-999, 0, ClickType.PICKUP, player);
        check(helper, menu.getCarried().isEmpty() && count(inv, Items.COBBLESTONE) == 0, "dropped");
        // Counting waits two ticks, then sums every item entity within four blocks of the player:
        // one thrown plus nine dropped gives ten.
        helper.runAfterDelay(2, () -> {
            int thrown = helper.getLevel()
                    .getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(4))
                    .stream().mapToInt(item -> item.getItem().getCount()).sum();
            check(helper, thrown == 10, "ten cobblestone lie on the ground, " + thrown);
            helper.succeed();
        });
    }

    @GameTest(template = "box")
    public static void theOffHandMovesThroughVanillaSwaps(GameTestHelper helper) {
        var player = mockPlayer(helper);
        var menu = table(helper, player);
        var inv = player.getInventory();
        inv.setItem(40, new ItemStack(Items.TORCH, 5));
        inv.setItem(0, new ItemStack(Items.STICK, 3));
        // Inventory index 40 is the off hand, which has no slot of its own in vanilla's crafting
        // menu. These checks fix what MenuClicks makes of clicks on it.
        var offhand = inv(40);

        // With an empty cursor, the click lifts all five torches out of the off hand.
        act(menu, player, click(offhand, 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getCarried().is(Items.TORCH) && menu.getCarried().getCount() == 5
                && inv.getItem(40).isEmpty(), "the torches are in the hand");

        act(menu, player, click(offhand, 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getCarried().isEmpty() && inv.getItem(40).getCount() == 5, "put back");

        // The three sticks from index 0 go onto the cursor first, so the next off-hand click must
        // exchange them with the torches instead of lifting.
        menu.clicked(MenuClicks.inventorySlot(menu, inv, 0), 0, ClickType.PICKUP, player);
        act(menu, player, click(offhand, 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getCarried().is(Items.TORCH) && inv.getItem(40).is(Items.STICK),
                "sticks and torches changed places");
        act(menu, player, click(offhand, 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getCarried().is(Items.STICK) && inv.getItem(40).getCount() == 5, "swapped back");

        // matching stacks merge
        inv.setItem(40, new ItemStack(Items.STICK, 2));
        act(menu, player, click(offhand, 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getCarried().isEmpty() && inv.getItem(40).getCount() == 5, "merged");

        // shift-click with the off hand full
        act(menu, player, click(offhand, 0, StationAction.ClickKind.QUICK_MOVE));
        // The shift-click sends all five sticks to the first grid cell, menu slot 1.
        check(helper, menu.getSlot(1).getItem().getCount() == 5 && inv.getItem(40).isEmpty(),
                "the off hand's sticks went to the grid");
        helper.succeed();
    }

    // ============== The furnace ================================================

    @GameTest(template = "box")
    public static void furnaceShiftClicksRouteAsVanilla(GameTestHelper helper) {
        var player = mockPlayer(helper);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState());
        player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() - 1.0);
        var furnace = (FurnaceBlockEntity) helper.getLevel().getBlockEntity(pos);
        // The menu comes from the furnace block entity, so its slots 0 to 2 show the furnace's own
        // items. That is why furnace.setItem(2, ...) appears later in menu slot 2.
        var menu = furnace.createMenu(9, player.getInventory(), player);
        player.containerMenu = menu;
        var inv = player.getInventory();

        inv.setItem(0, new ItemStack(Items.RAW_IRON, 5));
        inv.setItem(1, new ItemStack(Items.COAL, 3));
        inv.setItem(2, new ItemStack(Items.OAK_LOG, 4));
        inv.setItem(3, new ItemStack(Items.APPLE, 2));

        // ore to the input, coal to the fuel, the log to neither, the apple to the inventory
        act(menu, player, FURNACE, click(inv(0), 0, StationAction.ClickKind.QUICK_MOVE));
        act(menu, player, FURNACE, click(inv(1), 0, StationAction.ClickKind.QUICK_MOVE));
        check(helper, menu.getSlot(0).getItem().is(Items.RAW_IRON) && menu.getSlot(0).getItem().getCount() == 5,
                "ore in the input");
        check(helper, menu.getSlot(1).getItem().is(Items.COAL) && menu.getSlot(1).getItem().getCount() == 3,
                "coal in the fuel");
        // Raw iron fills the input and coal fills the fuel slot, so the logs cannot stack into
        // either. All four stay in the inventory and the fuel still holds coal.
        act(menu, player, FURNACE, click(inv(2), 0, StationAction.ClickKind.QUICK_MOVE));
        check(helper, count(inv, Items.OAK_LOG) == 4 && menu.getSlot(1).getItem().is(Items.COAL),
                "the log is not burnt as fuel");
        // Index 3 is a hotbar slot. An apple fits neither furnace slot, so the shift-click moves
        // it from the hotbar up into the main inventory: index 3 empties and the count stays 2.
        act(menu, player, FURNACE, click(inv(3), 0, StationAction.ClickKind.QUICK_MOVE));
        check(helper, inv.getItem(3).isEmpty() && count(inv, Items.APPLE) == 2, "the apple went up to the inventory");

        // the result out is shift-moved wholesale
        furnace.setItem(2, new ItemStack(Items.IRON_INGOT, 3));
        act(menu, player, FURNACE,
                click(new StationAction.Target.Output("result"), 0, StationAction.ClickKind.QUICK_MOVE));
        check(helper, count(inv, Items.IRON_INGOT) == 3 && menu.getSlot(2).getItem().isEmpty(),
                "three ingots taken");

        // and with the left click onto the cursor, then handed over with the next one
        furnace.setItem(2, new ItemStack(Items.IRON_INGOT, 2));
        act(menu, player, FURNACE,
                click(new StationAction.Target.Output("result"), 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getCarried().is(Items.IRON_INGOT) && menu.getCarried().getCount() == 2,
                "ingots on the cursor");
        // Inventory index 5 is empty, so the left click puts both ingots down there and frees the
        // cursor.
        act(menu, player, FURNACE, click(inv(5), 0, StationAction.ClickKind.PICKUP));
        inv.setItem(6, new ItemStack(Items.COAL, 2));
        act(menu, player, FURNACE, click(inv(6), 0, StationAction.ClickKind.PICKUP));
        // The two coal on the cursor merge with the three already in fuel cell 0, giving 3 + 2 =
        // 5.
        act(menu, player, FURNACE,
                click(new StationAction.Target.Station(SlotRef.of("fuel", 0)), 0, StationAction.ClickKind.PICKUP));
        check(helper, menu.getSlot(1).getItem().getCount() == 5 && menu.getCarried().isEmpty(),
                "coal topped up to five");
        helper.succeed();
    }

    // ============================================================ Binding ================================================

    @GameTest(template = "empty")
    public static void menuStationsCheckTheirBinding(GameTestHelper helper) {
        // Nine grid cells and one output, matching the nine grid slots in TABLE.
        var schema = StationSchema.builder().slots("grid", 9).output("result").build();
        var type = StationType.builder(ResourceLocation.fromNamespaceAndPath("diegesis", "test_menu_table"))
                .blocks(Blocks.CRAFTING_TABLE).schema(schema).menu(TABLE).build();
        // Giving a menu binding sets the station's authority to MENU. The binding is compared by
        // reference, so the same instance must be kept.
        check(helper, type.authority() == Authority.MENU && type.menuBinding() == TABLE, "a menu station");

        // the binding is checked against the grid provided
        boolean refused;
        // A builder that returns null and one that throws IllegalStateException both count as a
        // refusal. Any other exception escapes and fails the test.
        try {
            var wrong = StationType.builder(ResourceLocation.fromNamespaceAndPath("diegesis", "test_menu_wrong"))
                    .blocks(Blocks.CRAFTING_TABLE)
                    .schema(StationSchema.builder().slots("grid", 4).output("result").build())
                    .menu(TABLE).build();
            refused = wrong == null;
        } catch (IllegalStateException e) {
            refused = true;
        }
        check(helper, refused, "a grid of 4 against a binding of 9 is refused");

        // getOrThrow makes a failed parse throw and fail the test. The given 0.6 must read back as
        // 0.6f, and the empty object must give the default of 1.
        var early = CameraRig.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"interactive_at\": 0.6}")).getOrThrow();
        var plain = CameraRig.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{}")).getOrThrow();
        check(helper, early.interactiveAt() == 0.6f && plain.interactiveAt() == 1f,
                "interactive_at reads, 1 by default");
        helper.succeed();
    }

    // ============================================================ Helpers ================================================

    private static final MenuBinding TABLE = MenuBinding.of(MenuType.CRAFTING)
            .output("result", 0).slots("grid", 1, 9).build();
    /**
     * Input at menu slot 0 and fuel at slot 1, one slot each, with the result at slot 2, in the
     * furnace menu's own order.
     */
    private static final MenuBinding FURNACE = MenuBinding.of(MenuType.FURNACE)
            .slots("input", 0, 1).slots("fuel", 1, 1).output("result", 2).build();

    /**
     * Every table test places the crafting table at relative (1, 1, 1) and stands the player just
     * beside it before the menu is built. The menu's level access is tied to that position, and
     * the menu is made the player's open container.
     */
    private static CraftingMenu table(GameTestHelper helper, ServerPlayer player) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos, Blocks.CRAFTING_TABLE.defaultBlockState());
        player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() - 1.0);
        CraftingMenu menu = new CraftingMenu(7, player.getInventory(),
                ContainerLevelAccess.create(helper.getLevel(), pos));
        player.containerMenu = menu;
        return menu;
    }

    /** Turns the action into clicks on the crafting table binding and performs them. */
    private static void act(AbstractContainerMenu menu, ServerPlayer player, StationAction action) {
        act(menu, player, TABLE, action);
    }

    /**
     * Clicks are replayed in list order because each one works on the cursor and slot state the
     * one before left. An action that yields no clicks changes nothing.
     */
    private static void act(AbstractContainerMenu menu, ServerPlayer player, MenuBinding binding, StationAction action) {
        for (MenuClicks.Click click : MenuClicks.of(menu, binding, player.getInventory(), action))
            menu.clicked(click.slot(), click.button(), click.type(), player);
    }

    private static StationAction click(StationAction.Target target, int button, StationAction.ClickKind kind) {
        return new StationAction.Click(target, button, kind);
    }

    private static StationAction.Target grid(int i) {
        return new StationAction.Target.Station(SlotRef.of("grid", i));
    }

    private static StationAction.Target inv(int slot) {
        return new StationAction.Target.Inventory(slot);
    }

    /**
     * Scans menu slots 1 to 9, the grid under TABLE, and leaves out the result slot 0.
     */
    private static boolean gridEmpty(CraftingMenu menu) {
        for (int i = 1; i <= 9; i++)
            if (!menu.getSlot(i).getItem().isEmpty()) return false;
        return true;
    }

    /**
     * Sums every index of the inventory container, not only the 36 storage slots, so the off hand
     * and armour count as well.
     */
    private static int count(Inventory inv, Item item) {
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(item)) total += inv.getItem(i).getCount();
        return total;
    }

    /**
     * Searches only the hotbar and main storage, indices 0 to 35. It returns the first match, or
     * -1 when there is none.
     */
    private static int slotOf(Inventory inv, Item item) {
        for (int i = 0; i < 36; i++)
            if (inv.getItem(i).is(item)) return i;
        return -1;
    }

    /** The item count in the inventory, the hand and the grid together. */
    private static int total(CraftingMenu menu, ServerPlayer player, Item item) {
        // The result slot is not counted, so a recipe preview of the grid's contents never adds to
        // the sum.
        int total = count(player.getInventory(), item)
                + (menu.getCarried().is(item) ? menu.getCarried().getCount() : 0);
        for (int i = 1; i <= 9; i++)
            if (menu.getSlot(i).getItem().is(item)) total += menu.getSlot(i).getItem().getCount();
        return total;
    }

    /**
     * helper.fail throws, so the first false check ends the test with its message and no later
     * step runs.
     */
    private static void check(GameTestHelper helper, boolean condition, String what) {
        if (!condition) helper.fail(what);
    }

    /**
     * Each call makes a new player with a random UUID and a fixed name, and isSpectator always
     * answers false.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper) {
        var profile = new GameProfile(UUID.randomUUID(), "diegesis-test");
        var player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(), profile,
                ClientInformation.createDefault()) {
            @Override
            public boolean isSpectator() {
                return false;
            }
        };
        // The listener is built only for its effect on the player, to which it attaches itself as
        // the connection. The reference is not kept.
        new ServerGamePacketListenerImpl(helper.getLevel().getServer(),
                new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    /**
     * The class holds only static tests and helpers and is never instantiated.
     */
    private MenuGameTests() {
    }
}
