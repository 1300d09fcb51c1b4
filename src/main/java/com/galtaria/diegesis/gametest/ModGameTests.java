/*
 * Game tests for the station framework's contract: item clicks, slot rules, bound storage, outputs
 * from logic, control ranges, tanks, placed poses, save and network sync, seats, packets, scene
 * and template parsing, liquid geometry, sessions and load. Most tests build a TestContext, which
 * is a station with no block or manager that holds a fresh StationState of the shared SCHEMA, and
 * push actions straight through ActionHandler.apply. Other tests place a real block, call the lazy
 * type accessor first so the block maps to a registered type, and drive StationManager with mock
 * ServerPlayers standing next to it. Every assertion goes through check, which fails the helper at
 * the first broken condition, so a test reaches succeed only when all its checks pass.
 */
package com.galtaria.diegesis.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.Seat;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.action.ActionHandler;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.network.Presence;
import com.galtaria.diegesis.impl.scene.NodeTemplates;
import com.galtaria.diegesis.impl.server.StationManager;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Quaternionf;

/**
 * In-game tests for stations: clicks, controls, tanks, seats, scenes, networking and saving.
 */
@GameTestHolder("diegesis")
@PrefixGameTestTemplate(false)
public final class ModGameTests {

    /**
     * Group and control names shared by SCHEMA, the SlotRef targets and the checks. If only one
     * side were renamed, actions would point at a group the schema lacks, and the handler refuses
     * such targets.
     */
    private static final String GRID = "grid";
    private static final String FUEL = "fuel";
    private static final String RESULT = "result";
    private static final String DIAL = "dial";
    private static final String LEVER = "lever";
    private static final String BELL = "bell";
    private static final String STATUS = "status";
    private static final String SHELF = "shelf";

    /**
     * Liquid ids for the tanks. The beaker accepts WATER and OIL, so ACID is the one liquid here
     * that it turns away.
     */
    private static final ResourceLocation WATER = ResourceLocation.withDefaultNamespace("water");
    private static final ResourceLocation OIL = ResourceLocation.fromNamespaceAndPath("diegesis", "test_oil");
    private static final ResourceLocation ACID = ResourceLocation.fromNamespaceAndPath("diegesis", "test_acid");

    /**
     * One schema is shared by the registered test station, every TestContext and each StationState
     * built for save, load and sync checks, so both ends of a round trip agree on groups. The
     * tests rely on these numbers: fuel takes only coal and holds 16, shelf slots hold one placed
     * item, the dial ends at 10 and snaps to steps of 2, the vial starts with 80 water in room for
     * 100, the beaker holds 50, the pot 500, and the drum starts full at 1000 with a pour rate of
     * 100.
     */
    static final StationSchema SCHEMA = StationSchema.builder()
            .slots(GRID, 4)
            .slots(FUEL, 1, SlotRules.DEFAULT.maxStack(16).accepts(stack -> stack.is(Items.COAL)))
            .slots(SHELF, 4, SlotRules.DEFAULT.maxStack(1).placed())
            .output(RESULT)
            .control(DIAL, ControlSpec.stepped(0, 10, 5, 2))
            .control(LEVER, ControlSpec.toggle(false))
            .control(BELL, ControlSpec.button())
            .control(STATUS, ControlSpec.toggle(false).locked())
            .tank("vial", TankSpec.of(100).filledWith(WATER, 80).pourRate(200))
            .tank("beaker", TankSpec.of(50).accepts(liquid ->
                    liquid.equals(WATER) || liquid.equals(OIL)))
            .tank("pot", TankSpec.of(500))
            .tank("drum", TankSpec.of(1000).filledWith(WATER, 1000).pourRate(100))
            .build();

    /**
     * Each type is registered at most once, on the first call to its accessor, and these fields
     * stay null until then.
     */
    private static StationType testStation;
    private static StationType seatStation;

    /**
     * Only static tests and helpers live here, so no instance is ever made.
     */
    private ModGameTests() {
    }

    /**
     * Registers a type with fixed orientation and two seats. "front", made with Seat.at, leaves
     * the player standing. "back", made with Seat.sitting, mounts the player, which the seat test
     * checks through getVehicle. With the station facing north, the seat test expects "back" to be
     * the nearer seat for players standing south of the block.
     */
    static synchronized StationType seatStation() {
        // The synchronized accessor and this null check make registration idempotent: later calls
        // return the type built the first time instead of registering the id again.
        if (seatStation == null) {
            seatStation = Diegesis.station(DiegesisMod.id("seat_station"))
                    .blocks(Blocks.SMOOTH_BASALT)
                    .orientation(StationType.Orientation.FIXED)
                    .seat(Seat.at("front", 8, 0, -8))
                    .seat(Seat.sitting("back", 8, 8, 24))
                    .register();
        }
        return seatStation;
    }

    /**
     * Lazily registers the lodestone station with SCHEMA and no orientation call, so, as the
     * session test checks, it turns to face the player who opens it. The logic factory makes a new
     * TestLogic per station, but TestLogic has no fields, so every instance behaves the same.
     */
    static synchronized StationType testStation() {
        if (testStation == null) {
            testStation = Diegesis.station(DiegesisMod.id("test_station"))
                    .blocks(Blocks.LODESTONE)
                    .schema(SCHEMA)
                    .logic(station -> new TestLogic())
                    .register();
        }
        return testStation;
    }

    // ------------------------------------------------------------------
    //  Registration
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void modLoads(GameTestHelper helper) {
        // Has no checks. It passes as long as the holder's tests are found and run in the "empty"
        // template.
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Clicks - the heart of the contract
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void clicksMoveStacksLikeVanilla(GameTestHelper helper) {
        // Mirrors vanilla container clicks, with the cursor stack held in carried. Trace: button 0
        // lifts all 5 sticks, and button 0 again drops them in grid[0]. Button 1 on the 5 takes
        // the larger half, 3, and leaves 2. Button 1 on the empty grid[1] drops one, leaving 2
        // carried. Button 0 with matching sticks merges them, 1 + 2 = 3. Button 0 with a different
        // item swaps the flint and the sticks.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getInventory().setItem(0, new ItemStack(Items.STICK, 5));

        check(helper, click(station, player, inv(0), 0), "pick up from the inventory");
        check(helper, carried(player).getCount() == 5 && player.getInventory().getItem(0).isEmpty(),
                "five on the cursor");

        check(helper, click(station, player, grid(0), 0), "put down on the station");
        check(helper, count(station, 0) == 5 && carried(player).isEmpty(), "five sticks in the grid");

        check(helper, click(station, player, grid(0), 1), "take half");
        check(helper, carried(player).getCount() == 3 && count(station, 0) == 2, "3 carried, 2 left");

        check(helper, click(station, player, grid(1), 1), "put one");
        check(helper, carried(player).getCount() == 2 && count(station, 1) == 1, "one placed");

        // The flint sits in inventory slot 5 and is picked up only later, so it does not affect
        // the merge that follows.
        player.getInventory().setItem(5, new ItemStack(Items.FLINT, 4));
        check(helper, click(station, player, grid(1), 0), "merge back onto the stick");
        check(helper, count(station, 1) == 3 && carried(player).isEmpty(), "merged");

        check(helper, click(station, player, inv(5), 0), "pick flint");
        check(helper, click(station, player, grid(1), 0), "swap flint with sticks");
        check(helper, station.state.getItem(SlotRef.of(GRID, 1)).is(Items.FLINT)
                && carried(player).is(Items.STICK) && carried(player).getCount() == 3, "swapped");

        // Conservation check: the sticks are now 2 in grid[0] plus 3 on the cursor, and the flint
        // is 4 in grid[1], matching what was handed out.
        check(helper, total(station, player, Items.STICK) == 5
                && total(station, player, Items.FLINT) == 4, "counts kept");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void aRightClickPutsTheHandAway(GameTestHelper helper) {
        // A PUT_AWAY click returns the cursor stack to the inventory. The action names inv(0), yet
        // the shears come back to slot 7, so the handler picks the destination itself. It prefers
        // the slot the stack was taken from and falls back to another slot when that one is
        // filled.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getInventory().setItem(7, new ItemStack(Items.SHEARS));

        check(helper, click(station, player, inv(7), 0), "take the shears");
        check(helper, putAway(station, player), "put away");
        check(helper, carried(player).isEmpty()
                && player.getInventory().getItem(7).is(Items.SHEARS), "back in their slot");

        check(helper, click(station, player, inv(7), 0), "take them again");
        // Overwrites slot 7 while the shears are on the cursor, so their original place is taken
        // when they are put away.
        player.getInventory().setItem(7, new ItemStack(Items.FLINT));
        check(helper, putAway(station, player), "put away with the slot taken");
        check(helper, carried(player).isEmpty()
                && total(station, player, Items.SHEARS) == 1
                && !player.getInventory().getItem(7).is(Items.SHEARS), "somewhere else");

        // With an empty cursor there is nothing to move, and apply reports false.
        check(helper, !putAway(station, player), "nothing to put away");
        helper.succeed();
    }

    /**
     * Sends a PUT_AWAY click with a fixed target and button. As the test shows, the stack's
     * destination does not follow the target.
     */
    private static boolean putAway(TestContext station, Player player) {
        return ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Click(inv(0), 1, StationAction.ClickKind.PUT_AWAY));
    }

    @GameTest(template = "empty")
    public static void boundSlotsAreAWindowOnTheirStorage(GameTestHelper helper) {
        // Binds GRID to a six-slot chest through SlotStorage.of(chest, 2, 4). The checks show grid
        // index i maps to chest slot 2 + i: grid[0] reads the flint in chest slot 2, and grid[1]
        // writes into chest slot 3.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        SimpleContainer chest = new SimpleContainer(6);
        chest.setItem(2, new ItemStack(Items.FLINT, 3));
        station.state.bindSlots(GRID, SlotStorage.of(chest, 2, 4));

        check(helper, station.state.getItem(SlotRef.of(GRID, 0)).is(Items.FLINT)
                && station.state.isBound(GRID), "reads through");

        // Clears pending changes, so the next takeChanges reports only what happens after this
        // point.
        station.state.takeChanges();
        player.getInventory().setItem(0, new ItemStack(Items.STICK, 5));
        click(station, player, inv(0), 0);
        click(station, player, grid(1), 0);
        check(helper, chest.getItem(3).is(Items.STICK) && chest.getItem(3).getCount() == 5,
                "writes through");

        station.state.takeChanges();
        // Shrinking the chest's stack from 5 sticks to 3 goes around the station state. No change
        // is recorded until pollStorages looks at the storage.
        chest.getItem(3).shrink(2);
        station.state.pollStorages();
        check(helper, station.state.takeChanges().slots().contains(SlotRef.of(GRID, 1)),
                "a change in the storage is noticed");
        // The second poll finds nothing new because the first one already recorded and reported
        // the difference. A change is reported once, not on every poll.
        station.state.pollStorages();
        check(helper, station.state.takeChanges().isEmpty(), "and only once");

        // Bound groups are left out of the saved "slots" tag. The chest holds those items, so the
        // station does not store them a second time.
        check(helper, !station.state.save(registries(helper)).getCompound("slots").contains(GRID),
                "the owner saves bound slots");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void clicksRespectSlotRules(GameTestHelper helper) {
        // Checks the accept filter and stack limit of fuel, and checks that malformed targets and
        // buttons are refused with nothing moved. Worked numbers: with 64 coal on the cursor, fuel
        // takes its limit of 16 and 48 stay carried.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getInventory().setItem(0, new ItemStack(Items.STICK, 8));
        player.getInventory().setItem(1, new ItemStack(Items.COAL, 64));

        click(station, player, inv(0), 0);
        // The sticks stay on the cursor after the refused click. That is why the next click
        // returns them to inventory slot 0.
        check(helper, !click(station, player, fuel(), 0), "sticks are not fuel");

        click(station, player, inv(0), 0);            // take the sticks back
        click(station, player, inv(1), 0);            // coal
        check(helper, click(station, player, fuel(), 0), "coal is fuel");
        check(helper, station.state.getItem(SlotRef.of(FUEL)).getCount() == 16
                && carried(player).getCount() == 48, "fuel slot holds at most 16, the rest stays on the cursor");

        // The four grid slots are 0 to 3, so index 9 is out of range.
        check(helper, !click(station, player, new StationAction.Target.Station(SlotRef.of(GRID, 9)), 0), "no slot grid[9]");
        check(helper, !click(station, player, new StationAction.Target.Station(SlotRef.of("nope")), 0), "no slot group nope");
        // The test expects the handler's range of inventory targets to stop below index 40.
        check(helper, !click(station, player, inv(40), 0), "no inventory slot 40 here");
        // Other tests use PICKUP with buttons 0 and 1; button 7 is refused.
        check(helper, !ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Click(grid(0), 7, StationAction.ClickKind.PICKUP)), "no mouse button 7");

        // total counts inventory, cursor, grid and fuel, so 16 in fuel plus 48 carried make the 64
        // handed out.
        check(helper, total(station, player, Items.COAL) == 64, "coal kept");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void shiftDoubleClickAndSpread(GameTestHelper helper) {
        // Covers quick move, drag spreading and double-click gathering. Ten ingots spread over
        // three slots give 10 / 3 = 3 each, and the remaining 1 stays on the cursor. PICKUP_ALL
        // then gathers the 9 back onto that 1.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 10));

        // All ten ingots land together in grid[0]. Fuel cannot take them, since its filter accepts
        // only coal.
        check(helper, quick(station, player, inv(0)), "shift into the station");
        check(helper, count(station, 0) == 10 && player.getInventory().getItem(0).isEmpty(),
                "all ten in grid[0]");

        click(station, player, grid(0), 0);           // pick them up again
        check(helper, ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Spread(List.of(grid(1), grid(2), grid(3)), 0)), "spread");
        check(helper, count(station, 1) == 3 && count(station, 2) == 3 && count(station, 3) == 3
                && carried(player).getCount() == 1, "3 + 3 + 3, one carried");

        // PICKUP_ALL on grid[1], with 1 carried, collects the matching stacks from the grid until
        // all ten are back, leaving the station empty.
        check(helper, ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Click(grid(1), 0, StationAction.ClickKind.PICKUP_ALL)), "gather");
        check(helper, carried(player).getCount() == 10 && station.state.isEmpty(), "all ten gathered");

        click(station, player, grid(2), 0);           // put all ten down
        // A quick move from a station slot goes the other way, into the player's inventory.
        check(helper, quick(station, player, grid(2)), "shift back to the inventory");
        check(helper, station.state.getItem(SlotRef.of(GRID, 2)).isEmpty()
                        && player.getInventory().countItem(Items.IRON_INGOT) == 10,
                "back in the inventory");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Outputs, controls, stations
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void outputsComeFromTheLogic(GameTestHelper helper) {
        // A TestLogic instance is passed straight to apply, and the output appears right after a
        // click, so the handler refreshes outputs through that logic. Trace: 5 diamonds in grid[0]
        // offer 1. Taking it leaves 3 and one carried. Taking again stacks 2 on the cursor and
        // leaves 1, which is under 2, so the output clears.
        TestContext station = new TestContext(helper.getLevel());
        TestLogic logic = new TestLogic();
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        ActionHandler.apply(station, logic, player,
                new StationAction.Click(inv(0), 0, StationAction.ClickKind.PICKUP));
        ActionHandler.apply(station, logic, player,
                new StationAction.Click(grid(0), 0, StationAction.ClickKind.PICKUP));
        check(helper, station.state.getOutput(RESULT).is(Items.DIAMOND), "output offered");

        StationAction.Target output = new StationAction.Target.Output(RESULT);
        check(helper, ActionHandler.apply(station, logic, player,
                new StationAction.Click(output, 0, StationAction.ClickKind.PICKUP)), "output taken");
        check(helper, count(station, 0) == 3 && carried(player).getCount() == 1,
                "two used, one on the cursor");

        check(helper, ActionHandler.apply(station, logic, player,
                new StationAction.Click(output, 0, StationAction.ClickKind.PICKUP)), "stacks on it");
        check(helper, carried(player).getCount() == 2 && count(station, 0) == 1, "two carried");
        check(helper, station.state.getOutput(RESULT).isEmpty(), "output gone once the input is short");
        // With grid[0] down to one diamond, TestLogic has nothing to give, and the quick move
        // reports false.
        check(helper, !ActionHandler.apply(station, logic, player,
                new StationAction.Click(output, 0, StationAction.ClickKind.QUICK_MOVE)), "nothing to take");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void controlsStayInRange(GameTestHelper helper) {
        // The dial snaps 7.3 to the nearest step of 2: 7.3 / 2 = 3.65 rounds to 4, giving 8.
        // Values past the end clamp to 10. NaN, a value sent to a button and a press sent to a
        // dial are all refused. A player can never set STATUS, because it is locked.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        ActionHandler.apply(station, StationLogic.NONE, player, new StationAction.SetControl(DIAL, 7.3f));
        check(helper, station.state.getControl(DIAL) == 8.0f,
                "snapped to a step of 2: " + station.state.getControl(DIAL));

        ActionHandler.apply(station, StationLogic.NONE, player, new StationAction.SetControl(DIAL, 1000f));
        check(helper, station.state.getControl(DIAL) == 10.0f, "clamped to the maximum");

        check(helper, !ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.SetControl(DIAL, Float.NaN)), "NaN rejected");
        check(helper, !ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.SetControl(BELL, 1f)), "a button has no value");
        check(helper, !ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Press(DIAL)), "a dial is not a button");
        check(helper, ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Press(BELL)), "a button is pressed");

        // STATUS is a toggle that starts false, which reads as 0, and the refused write must leave
        // it at 0.
        check(helper, !ActionHandler.apply(station, StationLogic.NONE, player,
                        new StationAction.SetControl(STATUS, 1f))
                && station.state.getControl(STATUS) == 0f, "only the logic sets a locked control");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Multiblocks open at their main block
    // ------------------------------------------------------------------

    static synchronized StationType tallStation() {
        // The anchor maps a clicked position to the station's main block. If the block below is
        // also a target block, the main block is the one below; otherwise it is the clicked
        // position itself. For the two stacked targets in the test, the upper one anchors to the
        // lower one, and the lower one to itself.
        if (tallStation == null) {
            tallStation = Diegesis.station(DiegesisMod.id("test_tall"))
                    .block(() -> Blocks.TARGET)
                    .anchor((level, pos, state) ->
                            level.getBlockState(pos.below()).is(Blocks.TARGET) ? pos.below() : pos)
                    .register();
        }
        return tallStation;
    }

    /**
     * Set on the first call to tallStation and reused after that.
     */
    private static StationType tallStation;

    @GameTest(template = "box")
    public static void multiblocksOpenAtTheirMainBlock(GameTestHelper helper) {
        // Registration has to come first so that the target blocks placed next resolve to this
        // type.
        tallStation();
        BlockPos lower = new BlockPos(3, 1, 3);
        helper.setBlock(lower, Blocks.TARGET);
        helper.setBlock(lower.above(), Blocks.TARGET);

        // The type is known from its blocks.
        check(helper, Diegesis.stationFor(helper.getLevel().getBlockState(helper.absolutePos(lower.above())))
                .isPresent(), "a block given through a supplier is found");

        // Opening needs a player next to the block. mockPlayer builds one, and it is moved to the
        // north side of the lower target.
        ServerPlayer player = mockPlayer(helper);
        Vec3 standing = Vec3.atBottomCenterOf(helper.absolutePos(lower.north()));
        player.teleportTo(standing.x, standing.y, standing.z);

        StationManager manager = StationManager.get(helper.getLevel().getServer());
        // Opening at the upper block is refused even though its anchor is the lower one, so the
        // manager opens only at the main block itself.
        check(helper, !manager.openWithoutChannelCheck(player, helper.absolutePos(lower.above())),
                "not at the upper part");
        check(helper, manager.openWithoutChannelCheck(player, helper.absolutePos(lower)), "at the main block");
        // close ends the session this test opened, so it does not stay active in the server-wide
        // manager.
        manager.close(player, false);
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Tanks - liquid is conserved
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void pouringKeepsTheVolume(GameTestHelper helper) {
        // Pours through the handler alone. Trace: the vial's 80 water poured into the 50-unit
        // beaker with 100 asked moves only 50, leaving 30. A mix of 60 water and 20 acid is split
        // in proportion: pouring 40 gives 40 × 60/80 = 30 water and 40 × 20/80 = 10 acid, and 40 +
        // 40 = 80 remain in total.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        check(helper, pour(station, player, "vial", "beaker", 100), "pour");
        check(helper, station.state.getTank("beaker").amount() == 50
                && station.state.getTank("vial").amount() == 30, "only what fits: 50 in the beaker, 30 left");

        // A pour that would move nothing is reported false. So are pours into the same tank and
        // pours to a tank id the schema lacks.
        check(helper, !pour(station, player, "vial", "beaker", 10), "a full beaker takes nothing");
        check(helper, !pour(station, player, "vial", "vial", 10), "not into itself");
        check(helper, !pour(station, player, "vial", "nowhere", 10), "no such tank");

        // setTank replaces the contents outright, without the accept filter that the next pour
        // then applies.
        station.state.setTank("vial", TankContents.of(ACID, 40));
        station.state.setTank("beaker", TankContents.EMPTY);
        check(helper, !pour(station, player, "vial", "beaker", 10), "the beaker refuses acid");

        // A mixture keeps its proportions.
        station.state.setTank("vial", TankContents.of(WATER, 60).plus(TankContents.of(ACID, 20)));
        check(helper, pour(station, player, "vial", "pot", 40), "pour a mixture");
        TankContents pot = station.state.getTank("pot");
        check(helper, pot.amountOf(WATER) == 30 && pot.amountOf(ACID) == 10,
                "3:1 kept: " + pot);
        check(helper, station.state.getTank("vial").amount() + pot.amount() == 80,
                "nothing made or lost");

        // A new state of the same schema reads the saved tag. The tank contents, mixture included,
        // must compare equal after the round trip.
        StationState loaded = new StationState(SCHEMA);
        loaded.load(station.state.save(registries(helper)), registries(helper));
        check(helper, loaded.getTank("pot").equals(pot), "tank saved and loaded");
        helper.succeed();
    }

    @GameTest(template = "box")
    public static void theServerPacesPouring(GameTestHelper helper) {
        // This test goes through StationManager. Ten requests of 300 each from the full drum
        // arrive in one tick, 3000 asked in total, yet the check allows at most 100, the drum's
        // pour rate, to reach the pot.
        testStation();
        BlockPos pos = new BlockPos(3, 1, 3);
        helper.setBlock(pos, Blocks.LODESTONE);
        ServerPlayer player = mockPlayer(helper);
        Vec3 standing = Vec3.atBottomCenterOf(helper.absolutePos(pos.north()));
        player.teleportTo(standing.x, standing.y, standing.z);

        StationManager manager = StationManager.get(helper.getLevel().getServer());
        check(helper, manager.openWithoutChannelCheck(player, helper.absolutePos(pos)), "opened");
        com.galtaria.diegesis.api.station.StationContext station =
                com.galtaria.diegesis.api.Diegesis.activeStation(helper.getLevel(), helper.absolutePos(pos)).orElseThrow();

        // Ten pours in one tick stand in for ten frames.
        for (int i = 0; i < 10; i++) {
            manager.handle(player, new com.galtaria.diegesis.impl.network.Packets.Action(
                    helper.absolutePos(pos), new StationAction.Pour("drum", "pot", 300)));
        }
        // station.state() is read after all ten handle calls in the same tick, so the amount
        // reflects the whole burst.
        int poured = station.state().getTank("pot").amount();
        check(helper, poured > 0 && poured <= 100, "at most a second's worth at once: " + poured);
        manager.close(player, false);
        helper.succeed();
    }

    /**
     * Pours between two tanks of a TestContext, with no logic.
     */
    private static boolean pour(TestContext station, Player player, String from, String to, int amount) {
        return ActionHandler.apply(station, StationLogic.NONE, player, new StationAction.Pour(from, to, amount));
    }

    // ------------------------------------------------------------------
    //  Placed slots - where an item stands is part of what it means
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void placedItemsStandWhereTheyArePut(GameTestHelper helper) {
        // A place action puts one item into a shelf slot along with an ItemPose. The pose's on
        // value tells what the item rests on: -1 for the surface, or the index of the shelf slot
        // beneath. The three books form a tower: low on the surface, middle at low.top() resting
        // on slot 0, high at middle.top() resting on slot 1.
        TestContext station = new TestContext(helper.getLevel());
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        player.getInventory().setItem(0, new ItemStack(Items.BOOK, 3));
        check(helper, click(station, player, inv(0), 0), "take the books");

        Quaternionf turned = new Quaternionf().rotateY(1f);
        com.galtaria.diegesis.api.state.ItemPose low =
                new com.galtaria.diegesis.api.state.ItemPose(5f, 12f, 8f, 2f, turned, 1f, -1);
        com.galtaria.diegesis.api.state.ItemPose middle =
                new com.galtaria.diegesis.api.state.ItemPose(5f, low.top(), 8f, 1f, turned, 0.5f, 0);
        com.galtaria.diegesis.api.state.ItemPose high =
                new com.galtaria.diegesis.api.state.ItemPose(5f, middle.top(), 8f, 1f, turned, 0.5f, 1);
        com.galtaria.diegesis.api.state.SlotRef first = com.galtaria.diegesis.api.state.SlotRef.of("shelf", 0);
        com.galtaria.diegesis.api.state.SlotRef second = com.galtaria.diegesis.api.state.SlotRef.of("shelf", 1);
        com.galtaria.diegesis.api.state.SlotRef third = com.galtaria.diegesis.api.state.SlotRef.of("shelf", 2);

        // Shelf slots hold one item each, so a place moves one book and leaves 2 of the 3 carried.
        check(helper, place(station, player, first, low), "put one down");
        check(helper, carried(player).getCount() == 2
                && station.state.getItem(first).getCount() == 1, "one at a time, the rest stays in the hand");
        check(helper, low.equals(station.state.getPose(first)), "it stands as it was put");

        check(helper, !place(station, player, first, middle), "a taken place is taken");
        check(helper, !place(station, player, com.galtaria.diegesis.api.state.SlotRef.of(GRID, 0), middle),
                "only placed groups");
        // A pose with NaN among its numbers is refused.
        check(helper, !place(station, player, second,
                new com.galtaria.diegesis.api.state.ItemPose(Float.NaN, 0, 0, 0, turned, 1f, -1)), "no nonsense numbers");

        check(helper, place(station, player, second, middle) && place(station, player, third, high), "a tower");
        com.galtaria.diegesis.api.state.ItemPose tilted =
                new com.galtaria.diegesis.api.state.ItemPose(5f, 12f, 8f, 3f, new Quaternionf().rotateX(0.5f), 1.5f, -1);
        // Pose replaces the pose of the book already in slot 0 with tilted, which stands at y 12.
        // Shelf slot 3 is empty, so posing it is refused.
        check(helper, ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Pose(first, tilted)), "turn it");
        check(helper, !ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Pose(com.galtaria.diegesis.api.state.SlotRef.of("shelf", 3), tilted)), "nothing to turn");

        // Taking the bottom one lowers what stood on it.
        com.galtaria.diegesis.api.state.ItemPose before = station.state.getPose(third);
        // fall is how far the middle book must drop, from its old y to the height 12 that tilted
        // now holds. Taking the bottom book lets the middle one land at 12 with on = -1. The top
        // book must drop by the same fall and still rest on slot 1.
        float fall = middle.y() - tilted.y();
        check(helper, click(station, player, new StationAction.Target.Station(first), 0)
                && carried(player).is(Items.BOOK), "take the lowest");
        // A slot that no longer holds an item has no pose, and getPose returns null.
        check(helper, station.state.getPose(first) == null, "its pose is gone");
        com.galtaria.diegesis.api.state.ItemPose landed = station.state.getPose(second);
        check(helper, landed.y() == tilted.y() && landed.on() == -1, "the next one stands on the surface");
        check(helper, station.state.getPose(third).y() == before.y() - fall
                && station.state.getPose(third).on() == 1, "and the top one on it");

        // Shift-clicks from the inventory do not place.
        player.getInventory().setItem(1, new ItemStack(Items.BOOK, 2));
        // A quick move from the inventory fills the grid and never the shelf, so shelf slot 3
        // stays empty.
        check(helper, quick(station, player, inv(1)), "shift-click goes to the grid");
        check(helper, station.state.getItem(com.galtaria.diegesis.api.state.SlotRef.of("shelf", 3)).isEmpty(),
                "not to the shelf");

        // Poses survive save and load. The check uses the top book, whose pose changed when the
        // tower settled.
        StationState loaded = new StationState(SCHEMA);
        loaded.load(station.state.save(registries(helper)), registries(helper));
        check(helper, station.state.getPose(third).equals(loaded.getPose(third)), "poses are saved");

        // A full write into a buffer, read into a fresh mirror, stands for the sync to clients.
        // The second book's pose must arrive unchanged.
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), registries(helper));
        station.state.writeChanges(buf, true);
        StationState mirror = new StationState(SCHEMA);
        mirror.readChanges(buf);
        check(helper, station.state.getPose(second).equals(mirror.getPose(second)), "poses reach the clients");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void strokesAreForNodesWithoutARole(GameTestHelper helper) {
        // A node with strokes and no role builds. Giving the same node a slot binding must make
        // the builder chain throw a RuntimeException, which is caught here to set refused.
        check(helper, com.galtaria.diegesis.api.scene.NodeDefinition.builder("zone").strokes().build().strokes(),
                "a role-less node takes strokes");
        boolean refused = false;
        try {
            com.galtaria.diegesis.api.scene.NodeDefinition.builder("zone").strokes()
                    .slot(com.galtaria.diegesis.api.scene.SlotBinding.of(
                            com.galtaria.diegesis.api.state.SlotRef.of("grid", 0))).build();
        } catch (RuntimeException e) {
            refused = true;
        }
        check(helper, refused, "a slot does not");
        helper.succeed();
    }

    /**
     * Sends a Place action. It succeeds only for an empty slot of a placed group with a pose whose
     * numbers are usable.
     */
    private static boolean place(TestContext station, Player player,
                                 com.galtaria.diegesis.api.state.SlotRef slot, com.galtaria.diegesis.api.state.ItemPose pose) {
        return ActionHandler.apply(station, StationLogic.NONE, player, new StationAction.Place(slot, pose));
    }

    @GameTest(template = "empty")
    public static void stateSavesAndSyncs(GameTestHelper helper) {
        // Save and load keep slots and controls, and a full write brings a mirror level with the
        // state. A delta written with full set to false must then carry only what changed since.
        // For it to hold just the dial, nothing else may be pending in state at that point.
        StationState state = new StationState(SCHEMA);
        state.setItem(SlotRef.of(GRID, 3), new ItemStack(Items.BOOK, 2));
        state.setControl(DIAL, 6f);
        state.setControl(LEVER, 1f);

        StationState loaded = new StationState(SCHEMA);
        loaded.load(state.save(registries(helper)), registries(helper));
        check(helper, loaded.getItem(SlotRef.of(GRID, 3)).getCount() == 2
                && loaded.getControl(DIAL) == 6f && loaded.getControl(LEVER) == 1f, "save and load");

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries(helper));
        // Passing true asks for a full write of everything, not only pending changes, which is
        // what a fresh mirror needs.
        state.writeChanges(buf, true);
        StationState mirror = new StationState(SCHEMA);
        mirror.readChanges(buf);
        check(helper, ItemStack.matches(mirror.getItem(SlotRef.of(GRID, 3)),
                state.getItem(SlotRef.of(GRID, 3))), "full sync");

        // A delta carries only what changed.
        state.setControl(DIAL, 4f);
        RegistryFriendlyByteBuf delta = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries(helper));
        state.writeChanges(delta, false);
        // Clears the changes the mirror recorded while reading the full write, so deltaChanges
        // reflects only the delta.
        mirror.takeChanges();
        mirror.readChanges(delta);
        StationState.Changes deltaChanges = mirror.takeChanges();
        check(helper, mirror.getControl(DIAL) == 4f
                && deltaChanges.controls().equals(Set.of(DIAL))
                && deltaChanges.slots().isEmpty(), "a delta carries only the change");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void stationDataSavesAndSyncs(GameTestHelper helper) {
        // The data tag is a free-form CompoundTag kept in the station state. It survives save and
        // load and travels in a full write. A control's delta leaves it out. Setting an equal tag
        // marks nothing dirty, and an edited tag arrives in the next delta.
        StationState state = new StationState(SCHEMA);
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        // The check made after the later overwrite only needs the stored tag to keep the first
        // characters of this value.
        data.putString("fen", "8/8/8/8/8/8/8/8");
        state.setData(data);
        // Copied in, so no one changes it afterwards behind the station's back.
        data.putString("fen", "changed afterwards");
        check(helper, state.data().getString("fen").startsWith("8/"), "setData keeps its own copy");

        StationState loaded = new StationState(SCHEMA);
        loaded.load(state.save(registries(helper)), registries(helper));
        check(helper, loaded.data().equals(state.data()), "saved and loaded");

        net.minecraft.network.RegistryFriendlyByteBuf full = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), registries(helper));
        state.writeChanges(full, true);
        StationState mirror = new StationState(SCHEMA);
        mirror.readChanges(full);
        check(helper, mirror.data().equals(state.data()) && mirror.takeChanges().data(), "a full sync carries the data");

        // One control changing does not send the whole tag along.
        state.setControl(DIAL, 4f);
        net.minecraft.network.RegistryFriendlyByteBuf control = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), registries(helper));
        state.writeChanges(control, false);
        mirror.readChanges(control);
        check(helper, !mirror.takeChanges().data(), "a control's delta does not");

        // The state must not be dirty here, so the dial delta written just above must have left
        // nothing pending. Passing back an equal tag must not make it dirty again.
        net.minecraft.nbt.CompoundTag same = state.data();
        state.setData(same);
        check(helper, !state.isDirty(), "the same data again changes nothing");
        // Editing the tag returned by data() and passing it back counts as new data, and the next
        // delta carries the new key to the mirror.
        same.putInt("move", 1);
        state.setData(same);
        net.minecraft.network.RegistryFriendlyByteBuf delta = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), registries(helper));
        state.writeChanges(delta, false);
        mirror.readChanges(delta);
        check(helper, mirror.data().getInt("move") == 1 && mirror.takeChanges().data(), "new data arrives");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Seats - who is sitting where is something the server decides
    // ------------------------------------------------------------------

    @GameTest(template = "box")
    public static void playersTakeTheNearestFreeSeatAndSit(GameTestHelper helper) {
        // Calling seatStation first registers the type, so the basalt block placed next is a
        // station. The server assigns seats when a player opens the station: each player takes the
        // nearest free seat, a sitting seat mounts them, and a player who finds no seat left can
        // still open and watch.
        seatStation();
        BlockPos pos = new BlockPos(3, 1, 3);
        helper.setBlock(pos, Blocks.SMOOTH_BASALT);
        BlockPos absolute = helper.absolutePos(pos);

        ServerPlayer first = mockPlayer(helper);
        ServerPlayer second = mockPlayer(helper);
        ServerPlayer third = mockPlayer(helper);
        // The finally block logs every player out through remove even when a check throws, so no
        // mock player keeps a seat or a session.
        try {
            StationManager manager = StationManager.get(helper.getLevel().getServer());

            // The first two stand south of the block, the third north of it.
            Vec3 south = Vec3.atBottomCenterOf(absolute.south(2));
            Vec3 north = Vec3.atBottomCenterOf(absolute.north(2));
            first.teleportTo(south.x, south.y, south.z);
            second.teleportTo(south.x, south.y, south.z);
            third.teleportTo(north.x, north.y, north.z);

            // The orientation is fixed, so the station keeps the block's own facing.
            check(helper, manager.openWithoutChannelCheck(first, absolute), "first opened");
            com.galtaria.diegesis.api.station.StationContext station =
                    com.galtaria.diegesis.api.Diegesis.activeStation(helper.getLevel(), absolute).orElseThrow();
            check(helper, station.facing() == net.minecraft.core.Direction.NORTH,
                    "the block's own facing: " + station.facing());

            // On the south side "back" is nearest; first takes it and sits there.
            check(helper, station.seatOf(first).filter("back"::equals).isPresent(),
                    "the seat behind the block is nearest: " + station.seatOf(first));
            // Only a sitting seat gives the player a vehicle. At "front" getVehicle stays null.
            check(helper, first.getVehicle() != null, "a sitting seat sits the player down");

            // The back seat is taken, so the second player gets the front one.
            check(helper, manager.openWithoutChannelCheck(second, absolute), "second opened");
            // With "back" taken, the nearest free seat for the second player, who stands at the
            // same spot, is "front".
            check(helper, station.seatOf(second).filter("front"::equals).isPresent(), "the other seat is left");
            check(helper, second.getVehicle() == null, "a place to stand at");
            check(helper, station.playerAt("back").filter(first::equals).isPresent(), "who sits there");

            // With the seats taken one can still watch.
            check(helper, manager.openWithoutChannelCheck(third, absolute), "with the seats taken one can still watch");
            check(helper, station.seatOf(third).isEmpty(), "and has no seat");

            // Keeps the mount before closing, because after close first.getVehicle() is null and
            // the entity can be checked only through this reference.
            Entity mount = first.getVehicle();
            manager.close(first, false);
            // Closing stands the player up and removes the mount entity, and the seat is free for
            // the next player.
            check(helper, first.getVehicle() == null && mount.isRemoved(), "leaving stands up and the mount is gone");
            check(helper, station.playerAt("back").isEmpty(), "the seat is free again");
            manager.close(second, false);
            manager.close(third, false);
        } finally {
            remove(first);
            remove(second);
            remove(third);
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Protocol
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void messagesRoundTrip(GameTestHelper helper) {
        // Each client packet is written and then read back with readClient. A round trip passes
        // when the class matches and no bytes remain. Field values are not compared, except for
        // the node of the effect packet below.
        List<Packets.ClientPacket> client = List.of(
                new Packets.Open(new BlockPos(1, 2, 3)),
                new Packets.Close(),
                new Packets.Action(BlockPos.ZERO,
                        new StationAction.Click(grid(2), 1, StationAction.ClickKind.QUICK_MOVE)),
                new Packets.Action(BlockPos.ZERO,
                        new StationAction.Spread(List.of(grid(0), inv(7), fuel()), 0)),
                new Packets.Action(BlockPos.ZERO,
                        new StationAction.Click(new StationAction.Target.Output(RESULT), 0, StationAction.ClickKind.PICKUP)),
                new Packets.Action(BlockPos.ZERO, new StationAction.Custom("pour", new net.minecraft.nbt.CompoundTag())),
                new Packets.PresenceUpdate(BlockPos.ZERO,
                        Presence.holding("vial", -1, ItemStack.EMPTY,
                                new org.joml.Vector3f(1, 2, 3), new org.joml.Vector3f(4, 5, 6))));

        for (Packets.ClientPacket packet : client) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries(helper));
            packet.write(buf);
            Packets.ClientPacket read = Packets.readClient(buf);
            // A readableBytes of 0 means the reader consumed exactly what the writer wrote. An
            // extra field in the writer would leave bytes behind, and a missing one would make the
            // reader run past the end.
            check(helper, read.getClass() == packet.getClass() && buf.readableBytes() == 0, "round trip " + packet);
        }

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries(helper));
        // Effect goes from server to client, so it is read back with readServer.
        new Packets.Effect(BlockPos.ZERO, DiegesisMod.id("spark"), "flask", new net.minecraft.nbt.CompoundTag()).write(buf);
        check(helper, Packets.readServer(buf) instanceof Packets.Effect effect && effect.node().equals("flask"),
                "effect round trip");

        // An implausible presence message is dropped.
        check(helper, !Presence.holding("", -1, ItemStack.EMPTY, new org.joml.Vector3f(Float.NaN), new org.joml.Vector3f()).isPlausible(),
                "NaN presence dropped");
        // A position of 1e6 on every axis counts as too far, so isPlausible is false, as it is for
        // NaN.
        check(helper, !Presence.holding("", -1, ItemStack.EMPTY, new org.joml.Vector3f(1e6f), new org.joml.Vector3f()).isPlausible(),
                "far presence dropped");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Scenes - what may be configured, and what may not
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void scenesParseAndReportErrors(GameTestHelper helper) {
        // Scene JSON goes through SceneDefinition.CODEC via parse. Codec errors come back in the
        // DataResult instead of being thrown, so each bad case checks error().isPresent(). The
        // good scene has three top-level nodes and one child under knob.
        String good = """
                {"camera": {"position": [8, 30, -4], "fov": 50},
                 "nodes": [
                   {"id": "flask", "pos": [8, 16, 8], "visual": {"model": "mymod:diegesis/flask", "tint": "#80FFFFFF"},
                    "grabbable": {"lift": 3}},
                   {"id": "knob", "visual": {"block": "minecraft:stone_button[face=floor]"},
                    "control": {"control": "gas", "type": "knob"},
                    "children": [{"id": "cap", "pos": [0, 2, 0], "scale": [1, 0.5, 1]}]},
                   {"id": "cell", "slot": {"slot": "grid[2]", "display": "upright"}}
                 ]}""";

        DataResult<com.galtaria.diegesis.api.scene.SceneDefinition> parsed = parse(good);
        check(helper, parsed.error().isEmpty(), "good scene parses: " + parsed.error().map(Object::toString).orElse(""));
        com.galtaria.diegesis.api.scene.SceneDefinition scene = parsed.result().orElseThrow();

        // The whole tree is reachable.
        List<String> ids = new ArrayList<>();
        // forEachNode walks depth first, visiting each node before its children: flask, knob,
        // knob's child cap, then cell.
        scene.forEachNode(node -> ids.add(node.id()));
        check(helper, ids.equals(List.of("flask", "knob", "cap", "cell")), "node tree " + ids);

        // An alpha tint makes the node translucent.
        check(helper, scene.nodes().get(0).visual().orElseThrow().translucent(), "alpha tint makes it translucent");

        // Errors: duplicate ids, two roles, two visuals, malformed vectors, bad values.
        check(helper, parse("""
                {"nodes": [{"id": "a"}, {"id": "a"}]}""").error().isPresent(), "duplicate ids");
        // A node carries at most one role; this one has both grabbable and slot.
        check(helper, parse("""
                {"nodes": [{"id": "a", "grabbable": {}, "slot": {"slot": "x"}}]}""").error().isPresent(), "two roles on one node");
        check(helper, parse("""
                {"nodes": [{"id": "a", "visual": {"model": "x:y", "item": "minecraft:stick"}}]}""").error().isPresent(), "two visuals");
        // pos needs three numbers, so a list of two is a parse error.
        check(helper, parse("""
                {"nodes": [{"id": "a", "pos": [1, 2]}]}""").error().isPresent(), "a typo is an error, not ignored");
        check(helper, parse("""
                {"camera": {"fov": "wide"}}""").error().isPresent(), "bad camera value");

        // Culling in front of the camera is on by default and can be switched off.
        check(helper, scene.clearView().blocks(), "blocks in the camera's way are left out by default");
        // clear_view.blocks is true when the key is absent and false when the file says so.
        check(helper, !parse("""
                {"clear_view": {"blocks": false}}""").result().orElseThrow().clearView().blocks(), "clear_view.blocks can keep them");

        // An unknown field is an error that names the closest known one.
        String misspelt = parse("""
                {"interface": {"carry_lfit": 3}}""").error().map(Object::toString).orElse("");
        // The error names the unknown key and suggests the nearest known one, carry_lift, which
        // differs by two swapped letters.
        check(helper, misspelt.contains("carry_lfit") && misspelt.contains("did you mean \"carry_lift\""),
                "an unknown field is an error naming the closest one: " + misspelt);
        // Unknown keys are refused inside nested objects too, here lfit inside grabbable.
        check(helper, parse("""
                {"nodes": [{"id": "a", "grabbable": {"lfit": 3}}]}""").error().isPresent(), "unknown nested field");
        // Keys starting with $ are accepted both at the top level and inside nodes.
        check(helper, parse("""
                {"$schema": "x", "nodes": [{"id": "a", "$comment": "note"}]}""").error().isEmpty(), "$ keys are allowed");

        // The inventory: a field laid out in front of the player.
        com.galtaria.diegesis.api.scene.SceneDefinition shelf = parse("""
                {"inventory": {"pos": [8, 16, -6], "spacing": 2.4, "surface": "minecraft:oak_planks"}}""")
                .result().orElseThrow();
        // slotOffset gives a slot's place relative to the inventory's pos. In vanilla numbering,
        // slots 0 to 8 are the hotbar and 9 to 35 the main rows. The test expects z to grow from
        // slot 0 through 27 to 9, and the x of slot 0 to exceed the x of slot 8.
        com.galtaria.diegesis.api.scene.InventoryLayout layout = shelf.inventory().orElseThrow();
        // The hotbar is nearest the player, slot 9 farthest.
        check(helper, layout.slotOffset(0).z < layout.slotOffset(27).z && layout.slotOffset(27).z < layout.slotOffset(9).z
                && layout.slotOffset(0).x > layout.slotOffset(8).x,
                "hotbar nearest the player, slot 9 farthest, column 0 on the left");

        // More of the scene: tooltips, double-sided visuals, lights, unpickable children,
        // control smoothing, and a camera shot for the open inventory.
        com.galtaria.diegesis.api.scene.SceneDefinition extras = parse("""
                {"camera": {"inventory": {"position": [8, 30, -10], "target": [8, 12, 0], "fov": 60}},
                 "nodes": [
                   {"id": "glass", "tooltip": "mymod.glass", "visual": {"model": "x:y", "double_sided": true},
                    "light": {"offset": [4, 0, 2]},
                    "children": [{"id": "label", "visual": {"model": "x:z"}, "pickable": false}]},
                   {"id": "needle", "control": {"control": "heat", "type": "knob", "smoothing": 0.3}}
                 ]}""").result().orElseThrow();
        // glass is the first node, and its tooltip, pickable flag, double_sided flag and light
        // offset are read from it. pickable is true when not given.
        com.galtaria.diegesis.api.scene.NodeDefinition glass = extras.nodes().get(0);
        check(helper, glass.tooltip().orElse("").equals("mymod.glass") && glass.pickable(), "tooltip read, pickable by default");
        check(helper, glass.visual().orElseThrow().doubleSided(), "double_sided read");
        check(helper, glass.light().orElseThrow().offset().x() == 4f, "light offset read");
        check(helper, !glass.children().get(0).pickable(), "pickable false read");
        check(helper, extras.nodes().get(1).control().orElseThrow().smoothing() == 0.3f, "control smoothing read");
        // The inventory shot is an optional second camera placement nested inside camera.
        com.galtaria.diegesis.api.scene.CameraShot inventoryShot = extras.camera().inventory().orElseThrow();
        check(helper, inventoryShot.fov() == 60f, "inventory shot read");

        // A node that cannot be picked cannot have a role.
        check(helper, parse("""
                {"nodes": [{"id": "a", "pickable": false, "grabbable": {}}]}""").error().isPresent(),
                "a node that cannot be picked cannot have a role");

        // The inventory drawer, pouring options and a see-through vial.
        com.galtaria.diegesis.api.scene.SceneDefinition drawer = parse("""
                {"inventory_drawer": {"side": "left", "align": 0.25, "icon": "minecraft:chest", "style": "minimal", "hover_zone": 0},
                 "pouring": {"hints": false, "stream_width": 2},
                 "nodes": [{"id": "vial", "visual": {"model": "x:y", "glass": 0.7},
                   "grabbable": {"hold": "click"},
                   "tank": {"tank": "t", "inner": {"from": [0, 0, 0], "to": [2, 2, 2]}, "spout": [1, 3, 1], "pour_height": 5}}]}""").result().orElseThrow();
        // The drawer fields come straight from the JSON: hover_zone is set to 0 explicitly, and
        // icon resolves to the chest item.
        com.galtaria.diegesis.api.scene.InventoryDrawer read = drawer.inventoryDrawer().orElseThrow();
        check(helper, read.side() == com.galtaria.diegesis.api.scene.InventoryDrawer.Side.LEFT
                && read.align() == 0.25f && read.style() == com.galtaria.diegesis.api.scene.InventoryDrawer.Style.MINIMAL
                && read.hoverZone() == 0f && read.icon() == net.minecraft.world.item.Items.CHEST, "drawer read");
        com.galtaria.diegesis.api.scene.InventoryDrawer defaults =
                com.galtaria.diegesis.api.scene.InventoryDrawer.DEFAULT;
        // DEFAULT puts the drawer on the right. The parsed left side differs from that default and
        // counts as horizontal.
        check(helper, defaults.side() == com.galtaria.diegesis.api.scene.InventoryDrawer.Side.RIGHT
                && !read.side().equals(defaults.side()) && read.side().isHorizontal(), "drawer defaults");
        // meter is not in the JSON yet reads true, so it defaults to on. hints and stream_width
        // come from the file.
        check(helper, !drawer.pouring().hints() && drawer.pouring().streamWidth() == 2f
                && drawer.pouring().meter(), "pouring read");
        com.galtaria.diegesis.api.scene.NodeDefinition vial = drawer.nodes().get(0);
        // glass 0.7 on its own makes the visual translucent, without any alpha tint.
        check(helper, vial.visual().orElseThrow().glass() == 0.7f && vial.visual().orElseThrow().translucent(),
                "glass read, and see-through");
        check(helper, vial.grabbable().orElseThrow().hold()
                == com.galtaria.diegesis.api.scene.Grabbable.Hold.CLICK, "hold read");
        check(helper, vial.tank().orElseThrow().pourHeight() == 5f, "pour height read");

        // Glances: other camera shots, optionally bound to a screen edge.
        DataResult<com.galtaria.diegesis.api.scene.SceneDefinition> glances = parse("""
                {"camera": {"glances": [
                   {"id": "inventory", "edge": "bottom", "position": [8, 30, -16], "target": [8, 15, -5], "fov": 60, "back_on_take": false},
                   {"id": "shelf", "position": [8, 40, 0], "target": [8, 30, 16], "hint_color": "#80FFD000"}]},
                 "inventory_drawer": {"side": "right"}}""");
        // These glances parse with the drawer on the right, because no glance is bound to that
        // edge.
        check(helper, glances.error().isEmpty(), "glances parse: " + glances.error().map(Object::toString).orElse(""));
        // ifPresent runs only when parsing worked. If parsing failed, the check above has already
        // failed the test.
        glances.result().ifPresent(parsedScene -> {
            com.galtaria.diegesis.api.scene.CameraRig rig = parsedScene.camera();
            // edge is optional. The "inventory" glance names bottom, read as the drawer's Side
            // enum, and back_on_take false keeps the camera on that shot after a take.
            check(helper, rig.glance("inventory").flatMap(com.galtaria.diegesis.api.scene.CameraGlance::edge)
                    .orElse(null) == com.galtaria.diegesis.api.scene.InventoryDrawer.Side.BOTTOM, "glance edge");
            check(helper, !rig.glance("inventory").orElseThrow().backOnTake(), "glance keeps the camera on a take");
            check(helper, rig.glance("shelf").orElseThrow().edge().isEmpty(), "a glance without an edge is for code");
        });
        // One glance per edge.
        String twice = parse("""
                {"camera": {"glances": [{"id": "a", "edge": "left", "position": [0, 0, 0], "target": [0, 0, 1]},
                                        {"id": "b", "edge": "left", "position": [0, 0, 0], "target": [0, 0, 1]}]}}""")
                .error().map(Object::toString).orElse("");
        // Two glances on the left edge cause an error whose message mentions the edge.
        check(helper, twice.contains("edge"), "one glance per edge: " + twice);
        // A side the drawer takes is not free to hold a glance.
        String drawerEdge = parse("""
                {"camera": {"glances": [{"id": "a", "edge": "right", "position": [0, 0, 0], "target": [0, 0, 1]}]},
                 "inventory_drawer": {"side": "right"}}""").error().map(Object::toString).orElse("");
        // The drawer already uses the right edge, so a glance bound to it clashes.
        check(helper, drawerEdge.contains("edge"), "the drawer's edge is taken: " + drawerEdge);
        // Glance ids follow the same rules as node ids, so "A b", with a capital and a space, is
        // refused.
        check(helper, parse("""
                {"camera": {"glances": [{"id": "A b", "position": [0, 0, 0], "target": [0, 0, 1]}]}}""")
                .error().isPresent(), "glance ids are like node ids");

        // inventory and inventory_drawer cannot both appear, and the error names inventory_drawer.
        String both = parse("""
                {"inventory": {"pos": [8, 16, -6]}, "inventory_drawer": {}}""")
                .error().map(Object::toString).orElse("");
        check(helper, both.contains("inventory_drawer"), "one inventory per scene: " + both);
        check(helper, parse("""
                {"inventory_drawer": {"side": "middle"}}""").error().isPresent(), "no such side");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  The liquid surface - what the eye compares against the meter
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void tippingKeepsTheLiquid(GameTestHelper helper) {
        // Upright and half full: the middle of the range.
        check(helper, com.galtaria.diegesis.impl.liquid.LiquidVolume.level(3, 5, 3, 0, 1, 0, 0.5f) == 0f,
                "half full upright: the middle");
        // LiquidVolume.level takes three sizes, an axis and a fill share, and returns the surface
        // height along that axis. Half full and upright gives 0, and full gives 5, so heights are
        // measured from the middle and 5 is the top for these sizes.
        check(helper, com.galtaria.diegesis.impl.liquid.LiquidVolume.level(3, 5, 3, 0, 1, 0, 1f) == 5f,
                "full upright: the top");

        // Tilted: the amount the eye sees must always be the amount in the vial, whatever the angle.
        for (float degrees = 5; degrees <= 175; degrees += 17) {
            // The axis (sin, cos, 0) is a unit vector tilted from straight up towards x. Angles
            // run 5, 22, ..., 175, eleven in all, and for each angle the shares run 0.05, 0.2,
            // ..., 0.95, seven values.
            float x = (float) Math.sin(Math.toRadians(degrees));
            float y = (float) Math.cos(Math.toRadians(degrees));
            for (float share = 0.05f; share < 1f; share += 0.15f) {
                float level = com.galtaria.diegesis.impl.liquid.LiquidVolume.level(3, 5, 2, x, y, 0, share);
                // shareBelow inverts level: given a height, it returns the share of the volume
                // below that plane. Feeding the level back in must return the original share
                // within 0.002.
                float back = com.galtaria.diegesis.impl.liquid.LiquidVolume.shareBelow(3, 5, 2, x, y, 0, level);
                check(helper, Math.abs(back - share) < 0.002f, "volume kept at " + degrees + " degrees: "
                        + share + " -> " + back);
            }
        }

        // More in the vial, higher it stands - along the axis, whatever the angle.
        float sin = (float) Math.sin(Math.toRadians(25));
        float cos = (float) Math.cos(Math.toRadians(25));
        // Take 3 and 5 as half sizes, as the upright checks show for 5. Then sin × 3 + cos × 5 is
        // the farthest a corner reaches along the tilted axis, so no level may exceed it, and 95
        // percent full must stand higher than 50 percent.
        float high = com.galtaria.diegesis.impl.liquid.LiquidVolume.level(3, 5, 3, sin, cos, 0, 0.95f);
        float low = com.galtaria.diegesis.impl.liquid.LiquidVolume.level(3, 5, 3, sin, cos, 0, 0.5f);
        check(helper, low < high && high <= sin * 3 + cos * 5, "levels in order: " + low + " < " + high);
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Node templates - built-in ones included
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void nodeTemplatesExpand(GameTestHelper helper) {
        // What ships in the mod, loaded like a resource pack would.
        Map<ResourceLocation, JsonObject> templates = new HashMap<>();
        // Each built-in control template is read as a classpath resource and keyed as
        // diegesis:control/<name>, the id scenes use for it. A missing file fails check before any
        // reader is built on it.
        for (String name : List.of("lever", "switch", "button", "knob", "slider")) {
            String file = "/assets/diegesis/diegesis/nodes/control/" + name + ".json";
            try (InputStream in = DiegesisMod.class.getResourceAsStream(file)) {
                check(helper, in != null, "built-in template " + file);
                templates.put(DiegesisMod.id("control/" + name),
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (java.io.IOException e) {
                // An I/O error while reading becomes an unchecked exception and fails the test.
                throw new IllegalStateException(e);
            }
        }
        // One on top of another: a mod template building on a built-in one.
        templates.put(ResourceLocation.fromNamespaceAndPath("mymod", "big_knob"),
                JsonParser.parseString("""
                        {"template": "diegesis:control/knob", "scale": 2, "control": {"range": [90, -90]}}""").getAsJsonObject());
        // mymod:loop names itself as its own template and is used for the cycle check at the end.
        templates.put(ResourceLocation.fromNamespaceAndPath("mymod", "loop"),
                JsonParser.parseString("""
                        {"template": "mymod:loop"}""").getAsJsonObject());
        // mymod:nest holds itself among its children, a cycle through the children.
        templates.put(ResourceLocation.fromNamespaceAndPath("mymod", "nest"),
                JsonParser.parseString("""
                        {"children": [{"id": "inner", "template": "mymod:nest"}]}""").getAsJsonObject());

        // Repetition: one node, a whole field of copies.
        JsonObject grid = NodeTemplates.expand(JsonParser.parseString("""
                {"nodes": [{"id": "mark", "pos": [10, 5, 0], "repeat": {"count": [2, 1, 3], "step": [-3, 0, 4]}, "children": [{"id": "dot"}]}]}"""), templates::get).getOrThrow().getAsJsonObject();
        // Counts of [2, 1, 3] give 2 × 1 × 3 = 6 cells. The last cell, mark_5, sits at the highest
        // index on each axis: x is 10 + 1 × (-3) = 7 and z is 0 + 2 × 4 = 8. Its repeat key is
        // dropped, and its children get the same index suffix.
        com.google.gson.JsonArray cells = grid.getAsJsonArray("nodes");
        check(helper, cells.size() == 6, "repeat makes one node per cell: " + cells.size());
        JsonObject last = cells.get(5).getAsJsonObject();
        check(helper, last.get("id").getAsString().equals("mark_5") && !last.has("repeat"),
                "ids count on: " + last);
        check(helper, last.getAsJsonArray("pos").get(0).getAsFloat() == 7f
                      && last.getAsJsonArray("pos").get(2).getAsFloat() == 8f, "cells step from the node's place: " + last.get("pos"));
        check(helper, last.getAsJsonArray("children").get(0).getAsJsonObject().get("id").getAsString().equals("dot_5"),
                "children follow");
        // expand reports an error when count is given without step.
        check(helper, NodeTemplates.expand(JsonParser.parseString("""
                {"nodes": [{"id": "a", "repeat": {"count": [2, 1, 1]}}]}"""), templates::get).error().isPresent(),
                "repeat needs a step");

        // One node per built-in kind.
        StringBuilder nodes = new StringBuilder();
        // Builds one node per built-in kind from the same names, each with pos y 16 and its own
        // control id c_<name>. Every entry ends with a comma, and the gas node appended last has
        // none, so the array is valid JSON.
        for (String name : List.of("lever", "switch", "button", "knob", "slider")) {
            nodes.append("""
                    {"id": "%s", "template": "diegesis:control/%s", "pos": [8, 16, 8], "control": {"control": "c_%s"}},"""
                    .formatted(name, name, name));
        }
        // A kind of your own on top of a built-in one, with whatever the scene changes.
        nodes.append("""
                {"id": "gas", "template": "mymod:big_knob", "control": {"control": "gas", "base": null}, "children": [{"id": "inner", "template": "diegesis:control/button", "control": {"control": "x"}}]}""");
        // Template fields are merged in under the scene's own fields, and the result is then
        // parsed by the scene codec.
        DataResult<com.galtaria.diegesis.api.scene.SceneDefinition> parsed = expand(
                "{\"nodes\": [" + nodes + "]}", templates);
        check(helper, parsed.error().isEmpty(), "templated scene parses: " + parsed.error().map(Object::toString).orElse(""));
        com.galtaria.diegesis.api.scene.SceneDefinition scene = parsed.result().orElseThrow();

        // The first five nodes are the built-in kinds in the order they were appended; gas is at
        // index 5.
        for (com.galtaria.diegesis.api.scene.NodeDefinition node : scene.nodes().subList(0, 5)) {
            // The scene's control id replaces the template's. The base visual, which the scene
            // does not give, comes from the template, with a model path ending in <name>_base.
            com.galtaria.diegesis.api.scene.ControlBinding control = node.control().orElseThrow();
            check(helper, control.control().equals("c_" + node.id()), "the scene names the control of " + node.id());
            check(helper, control.base().flatMap(com.galtaria.diegesis.api.scene.Visual::model)
                    .map(id -> id.getPath().endsWith(node.id() + "_base")).orElse(false),
                    node.id() + " keeps the template's base");
            check(helper, node.transform().pos().y() == 16f, "the scene's pos wins for " + node.id());
        }
        // The lever's pivot came from its template.
        check(helper, scene.nodes().get(0).control().orElseThrow().pivot().y() == 3.5f,
                "lever turns round its hinge");
        // The custom kind built on a knob, with the changes the scene made.
        com.galtaria.diegesis.api.scene.NodeDefinition gas = scene.nodes().get(5);
        // gas takes scale 2 and a range starting at 90 from mymod:big_knob, which itself builds on
        // the built-in knob.
        check(helper, gas.transform().scale().x() == 2f
                      && gas.control().orElseThrow().range()[0] == 90f, "a template built on a template");
        // base: null in the scene removes the base that the knob template supplies.
        check(helper, gas.control().orElseThrow().base().isEmpty(), "null removes a field of the template");
        check(helper, gas.children().get(0).control().orElseThrow().type()
                == com.galtaria.diegesis.api.scene.ControlBinding.Type.BUTTON, "children are expanded");

        // A template id with no entry in the map is an error.
        check(helper, expand("""
                {"nodes": [{"id": "a", "template": "mymod:nothing"}]}""", templates).error().isPresent(),
                "an unknown template is an error");
        // A template chain that comes back to itself is reported as an error.
        check(helper, expand("""
                {"nodes": [{"id": "a", "template": "mymod:loop"}]}""", templates).error().isPresent(),
                "a template that starts from itself is an error");
        check(helper, expand("""
                {"nodes": [{"id": "a", "template": "mymod:nest"}]}""", templates).error().isPresent(),
                "a template among its own children is an error");
        helper.succeed();
    }

    /**
     * Expands templates first and only then parses with the scene codec. flatMap passes an
     * expansion error through without parsing.
     */
    private static DataResult<com.galtaria.diegesis.api.scene.SceneDefinition> expand(
            String json, Map<ResourceLocation, JsonObject> templates) {
        return NodeTemplates.expand(JsonParser.parseString(json), templates::get)
                .flatMap(expanded -> com.galtaria.diegesis.api.scene.SceneDefinition.CODEC
                        .parse(JsonOps.INSTANCE, expanded));
    }

    // ------------------------------------------------------------------
    //  Sessions - and the reason for them
    // ------------------------------------------------------------------

    @GameTest(template = "box")
    public static void sessionReturnsItemsOnClose(GameTestHelper helper) {
        // A full session through StationManager: packets carry the block position, clicks apply to
        // the station opened there, and closing returns both slot items and the cursor stack.
        // Trace: 9 emeralds are lifted, and a right click on grid[1] puts one down, leaving 8
        // carried. On close, 1 + 8 = 9 are back in the inventory.
        testStation();
        BlockPos pos = new BlockPos(3, 1, 3);
        helper.setBlock(pos, Blocks.LODESTONE);
        ServerPlayer player = mockPlayer(helper);
        try {
            // Stand at the block's north side; the station turns towards the player.
            Vec3 standing = Vec3.atBottomCenterOf(helper.absolutePos(pos.north()));
            player.teleportTo(standing.x, standing.y, standing.z);

            StationManager manager = StationManager.get(helper.getLevel().getServer());
            check(helper, manager.openWithoutChannelCheck(player, helper.absolutePos(pos)), "opened");
            com.galtaria.diegesis.api.station.StationContext station =
                    com.galtaria.diegesis.api.Diegesis.activeStation(helper.getLevel(), helper.absolutePos(pos)).orElseThrow();
            // Standing north of the block turns this station, which has no fixed orientation, to
            // face north.
            check(helper, station.facing() == net.minecraft.core.Direction.NORTH,
                    "turned towards the player: " + station.facing());

            // Put one in and leave the rest on the cursor.
            player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 9));
            manager.handle(player, new Packets.Action(helper.absolutePos(pos),
                    new StationAction.Click(inv(0), 0, StationAction.ClickKind.PICKUP)));
            manager.handle(player, new Packets.Action(helper.absolutePos(pos),
                    new StationAction.Click(grid(1), 1, StationAction.ClickKind.PICKUP)));
            check(helper, station.state().getItem(SlotRef.of(GRID, 1)).getCount() == 1
                    && carried(player).getCount() == 8, "one placed through the manager, eight on the cursor");

            // A click somewhere else must not touch the open station.
            manager.handle(player, new Packets.Action(helper.absolutePos(pos).above(),
                    new StationAction.Click(grid(1), 0, StationAction.ClickKind.PICKUP)));
            // The packet names the position one block above, where this player has no open
            // station, so grid[1] keeps its single emerald.
            check(helper, station.state().getItem(SlotRef.of(GRID, 1)).getCount() == 1, "wrong position ignored");

            // close returns the items and ends the station, which the next two checks confirm.
            manager.close(player, false);
            check(helper, player.getInventory().countItem(Items.EMERALD) == 9 && carried(player).isEmpty(),
                    "slot items and the cursor stack returned on close");
            check(helper, com.galtaria.diegesis.api.Diegesis.activeStation(helper.getLevel(), helper.absolutePos(pos)).isEmpty(),
                    "station ended");
        } finally {
            remove(player);
        }
        helper.succeed();
    }

    @GameTest(template = "box")
    public static void walkingAwayOrLoggingOutGivesItemsBack(GameTestHelper helper) {
        // A session also ends without close, in two ways, and both return the items: moving out of
        // reach, noticed on the next manager tick, and logging out, done here through remove.
        testStation();
        BlockPos pos = new BlockPos(3, 1, 3);
        helper.setBlock(pos, Blocks.LODESTONE);
        ServerPlayer player = mockPlayer(helper);
        Vec3 standing = Vec3.atBottomCenterOf(helper.absolutePos(pos.south()));
        player.teleportTo(standing.x, standing.y, standing.z);

        StationManager manager = StationManager.get(helper.getLevel().getServer());
        check(helper, manager.openWithoutChannelCheck(player, helper.absolutePos(pos)), "opened");

        // Walking out of reach closes the station, and everything comes back.
        player.getInventory().setItem(0, new ItemStack(Items.APPLE, 4));
        // Moves all four apples from inventory slot 0 into grid[0].
        place(manager, player, helper.absolutePos(pos), 0);
        // 40 blocks east is far out of reach, but the session stays open until manager.tick runs.
        player.teleportTo(standing.x + 40, standing.y, standing.z);
        manager.tick();
        check(helper, com.galtaria.diegesis.api.Diegesis.activeStation(helper.getLevel(), helper.absolutePos(pos)).isEmpty(),
                "closed when out of reach");
        check(helper, player.getInventory().countItem(Items.APPLE) == 4, "items back with the player");

        // Logging out in a station gives the items back too.
        player.teleportTo(standing.x, standing.y, standing.z);
        check(helper, manager.openWithoutChannelCheck(player, helper.absolutePos(pos)), "reopened");
        place(manager, player, helper.absolutePos(pos), 2);
        check(helper, player.getInventory().countItem(Items.APPLE) == 0, "apples on the station");
        // remove calls the mod's logout hook directly, and that hook must return the apples in
        // grid[2] and end the station.
        remove(player);
        check(helper, player.getInventory().countItem(Items.APPLE) == 4, "apples back at logout");
        check(helper, com.galtaria.diegesis.api.Diegesis.activeStation(helper.getLevel(), helper.absolutePos(pos)).isEmpty(),
                "station ended at logout");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Load
    // ------------------------------------------------------------------

    @GameTest(template = "box", timeoutTicks = 200)
    public static void manyStationsStayCheap(GameTestHelper helper) {
        // Sixteen lodestones in a 4 by 4 grid, each with its own mock player two blocks above, are
        // open at once. For 40 ticks every player sends one action per tick and the manager ticks.
        // Afterwards the ingots are counted and the average time per tick is checked.
        testStation();
        StationManager manager = StationManager.get(helper.getLevel().getServer());

        List<ServerPlayer> players = new ArrayList<>();
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                // A step of 1 puts the blocks side by side, at x and z from 1 to 4 in the box.
                BlockPos pos = new BlockPos(1 + x * 1, 1, 1 + z * 1);
                helper.setBlock(pos, Blocks.LODESTONE);
                ServerPlayer player = mockPlayer(helper);
                // Two blocks above its own block, each player is close enough to open it, as the
                // check asserts.
                Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(pos.above(2)));
                player.teleportTo(at.x, at.y, at.z);
                check(helper, manager.openWithoutChannelCheck(player, helper.absolutePos(pos)), "opened " + pos);
                player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 64));
                players.add(player);
                blocks.add(helper.absolutePos(pos));
            }
        }

        // Sixteen stations working at once: every player acts on each tick.
        long started = System.nanoTime();
        int ticks = 40;
        for (int tick = 0; tick < ticks; tick++) {
            for (int i = 0; i < players.size(); i++) {
                ServerPlayer player = players.get(i);
                BlockPos block = blocks.get(i);
                // The actions cycle every five ticks: lift half of slot 0 with button 1, drop one
                // onto a grid slot, spread evenly across all four grid slots, set the dial, and
                // quick move grid[3] back. Their results are not checked; only the totals are.
                StationAction action = switch (tick % 5) {
                    case 0 -> new StationAction.Click(inv(0), 1, StationAction.ClickKind.PICKUP);
                    // tick % 3 picks grid 0, 1 or 2. This branch runs on ticks 1, 6, 11, ...,
                    // which give 1, 0 and 2 in turn, so all three slots are used.
                    case 1 -> new StationAction.Click(grid(tick % 3), 1, StationAction.ClickKind.PICKUP);
                    case 2 -> new StationAction.Spread(List.of(grid(0), grid(1), grid(2), grid(3)), 0);
                    // This branch runs on ticks 3, 8, 13, ..., so tick % 10 is always 3 or 8,
                    // widened from int to float.
                    case 3 -> new StationAction.SetControl(DIAL, tick % 10);
                    default -> new StationAction.Click(grid(3), 0, StationAction.ClickKind.QUICK_MOVE);
                };
                manager.handle(player, new Packets.Action(block, action));
            }
            manager.tick();
        }
        // The elapsed wall time covers both the handled actions and the manager ticks, divided
        // over the 40 ticks and given in milliseconds.
        double perTickMs = (System.nanoTime() - started) / 1_000_000.0 / ticks;
        DiegesisMod.LOGGER.info("Load test: {} stations, {} ms per server tick",
                players.size(), String.format("%.3f", perTickMs));

        // The manager is shared by the whole server, so the count covers every open station and
        // may be above 16.
        check(helper, manager.activeCount() >= 16, "all stations alive");
        // Everything is conserved: 16 * 64 iron, wherever it ended up.
        int ingots = players.stream().mapToInt(player ->
                player.getInventory().countItem(Items.IRON_INGOT) + carried(player).getCount()).sum();
        // ingots is taken before close and counts only inventory and cursor, so items still in
        // station slots are missing from it; it appears only in the message. Closing returns those
        // items, so back must reach 16 × 64 = 1024.
        players.forEach(player -> manager.close(player, false));
        int back = players.stream().mapToInt(player -> player.getInventory().countItem(Items.IRON_INGOT)).sum();
        // Each player is logged out through the logout hook, so none outlive the test.
        players.forEach(ModGameTests::remove);
        check(helper, back == 16 * 64, "not one ingot lost or made: " + back + " (before close " + ingots + ")");

        // Sixteen sessions should cost next to nothing per tick.
        check(helper, perTickMs < 5.0, "16 busy stations cost " + perTickMs + " ms per tick");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private static StationAction.Target grid(int index) {
        // Builds the target for grid[index]. Indexes outside 0 to 3 are not checked here and reach
        // the handler as given.
        return new StationAction.Target.Station(SlotRef.of(GRID, index));
    }

    private static StationAction.Target fuel() {
        // The fuel group has one slot, so SlotRef.of is called without an index.
        return new StationAction.Target.Station(SlotRef.of(FUEL));
    }

    private static StationAction.Target inv(int index) {
        // Targets the player's own inventory slot by its index.
        return new StationAction.Target.Inventory(index);
    }

    private static ItemStack carried(Player player) {
        // The cursor stack is kept on the player's inventory menu, and station clicks read and
        // write it there, so the checks look there too.
        return player.inventoryMenu.getCarried();
    }

    private static boolean click(TestContext station, Player player, StationAction.Target target, int button) {
        // A plain PICKUP click with no logic: button 0 takes or drops the whole stack, and button
        // 1 takes half or drops one.
        return ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Click(target, button, StationAction.ClickKind.PICKUP));
    }

    private static boolean quick(TestContext station, Player player, StationAction.Target target) {
        // A quick move is the shift-click, and it always uses button 0 here.
        return ActionHandler.apply(station, StationLogic.NONE, player,
                new StationAction.Click(target, 0, StationAction.ClickKind.QUICK_MOVE));
    }

    /**
     * Counts an item across inventory, cursor, the four grid slots and fuel. Shelf slots and
     * outputs are left out, so the count is complete only in tests that never put the item there.
     */
    private static int total(TestContext station, Player player, net.minecraft.world.item.Item item) {
        int count = player.getInventory().countItem(item)
                + (carried(player).is(item) ? carried(player).getCount() : 0);
        for (int i = 0; i < 4; i++) {
            ItemStack stack = station.state.getItem(SlotRef.of(GRID, i));
            count += stack.is(item) ? stack.getCount() : 0;
        }
        ItemStack fuel = station.state.getItem(SlotRef.of(FUEL));
        return count + (fuel.is(item) ? fuel.getCount() : 0);
    }

    private static void place(StationManager manager, ServerPlayer player, BlockPos pos, int index) {
        // Sends two clicks through the manager: lift the whole stack from inventory slot 0, then
        // drop it all into grid[index]. pos must be the position of the player's open station.
        manager.handle(player, new Packets.Action(pos,
                new StationAction.Click(inv(0), 0, StationAction.ClickKind.PICKUP)));
        manager.handle(player, new Packets.Action(pos,
                new StationAction.Click(grid(index), 0, StationAction.ClickKind.PICKUP)));
    }

    private static DataResult<com.galtaria.diegesis.api.scene.SceneDefinition> parse(String json) {
        // Parses scene JSON with the codec. Codec errors come back in the DataResult, while
        // malformed JSON makes JsonParser throw.
        return com.galtaria.diegesis.api.scene.SceneDefinition.CODEC
                .parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    private static int count(TestContext station, int slot) {
        // Returns the stack size in grid[slot], which is 0 for an empty slot.
        return station.state.getItem(SlotRef.of(GRID, slot)).getCount();
    }

    private static ServerPlayer mockPlayer(GameTestHelper helper) {
        // A random UUID lets several players with the same name exist in one test.
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
                java.util.UUID.randomUUID(), "diegesis-test");
        // The anonymous subclass always reports that the player is not a spectator.
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(), profile,
                net.minecraft.server.level.ClientInformation.createDefault()) {
            @Override
            public boolean isSpectator() {
                return false;
            }
        };
        // The listener's constructor attaches itself to the player as its connection, so code that
        // sends packets to the player finds one. The Connection behind it has no channel.
        new net.minecraft.server.network.ServerGamePacketListenerImpl(helper.getLevel().getServer(),
                new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND),
                player, net.minecraft.server.network.CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    private static net.minecraft.core.RegistryAccess registries(GameTestHelper helper) {
        // The level's registry access, which registry-aware buffers and item saving need.
        return helper.getLevel().registryAccess();
    }

    private static void remove(ServerPlayer player) {
        // Runs the mod's logout handling as if the player had left. Per the session tests, this
        // returns items and ends any station.
        com.galtaria.diegesis.DiegesisMod.onPlayerLogout(player);
    }

    private static void check(GameTestHelper helper, boolean condition, String what) {
        // helper.fail throws, so the first failed check ends the test and skips everything after
        // it, including succeed.
        if (!condition) {
            helper.fail(what);
        }
    }

    /** A station that the tests drive directly, without a block or a manager. */
    private static final class TestContext implements com.galtaria.diegesis.api.station.StationContext {
        /**
         * The state below is the station's only content. No block backs this context, so pos is
         * always ZERO and facing is always NORTH.
         */
        private final net.minecraft.world.level.Level level;
        private final StationState state = new StationState(SCHEMA);

        TestContext(net.minecraft.world.level.Level level) {
            this.level = level;
        }

        @Override
        public StationType type() {
            // Calling testStation registers the type if no earlier test has done so.
            return testStation();
        }

        @Override
        public net.minecraft.world.level.Level level() {
            return level;
        }

        @Override
        public net.minecraft.core.BlockPos pos() {
            return net.minecraft.core.BlockPos.ZERO;
        }

        @Override
        public net.minecraft.world.level.block.state.BlockState blockState() {
            return net.minecraft.world.level.block.Blocks.LODESTONE.defaultBlockState();
        }

        @Override
        public net.minecraft.core.Direction facing() {
            return net.minecraft.core.Direction.NORTH;
        }

        @Override
        public StationState state() {
            return state;
        }

        @Override
        public Collection<? extends Player> users() {
            // No users are reported, so any code that walks the users of this context finds none.
            return List.of();
        }

        /**
         * Effects are dropped; no test checks them through this context.
         */
        @Override
        public void effect(ResourceLocation effect, String node, CompoundTag data) {
        }
    }

    /** The output is one of the first grid item, and taking it uses up two. */
    private static final class TestLogic implements StationLogic {
        @Override
        public void updateOutputs(com.galtaria.diegesis.api.station.StationContext station) {
            // Offers one of grid[0]'s item whenever at least 2 are there, and clears the output
            // otherwise. It keeps no state and reads the slot on every call.
            ItemStack first = station.state().getItem(SlotRef.of(GRID, 0));
            station.state().setOutput(RESULT,
                    first.getCount() >= 2 ? first.copyWithCount(1) : ItemStack.EMPTY);
        }

        @Override
        public ItemStack takeOutput(com.galtaria.diegesis.api.station.StationContext station,
                                    Player player, String output) {
            ItemStack first = station.state().getItem(SlotRef.of(GRID, 0));
            // Checks the count again, since takeOutput can be called while grid[0] holds fewer
            // than 2. Returning EMPTY then means nothing is taken.
            if (first.getCount() < 2) {
                return ItemStack.EMPTY;
            }
            // Uses up two and hands out one: 5 becomes 3, and the player gets 1.
            station.state().setItem(SlotRef.of(GRID, 0), first.copyWithCount(first.getCount() - 2));
            return first.copyWithCount(1);
        }
    }
}
