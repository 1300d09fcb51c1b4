/*
 * Game tests that drive the kitchen steamer through its SteamerLogic by custom actions, the way a
 * cook's clicks would, and then read the result back from the world. steamer() puts a pot over a
 * campfire, wraps it in a test station, and makes a mock cook who is added to the station's users
 * and opened before any action. It returns null after succeeding when the mod is absent, so every
 * test returns at once on null. Setup.carrying puts a stack on the cook's cursor before the
 * action, because water, racks, the lid and food are all taken from what the cook holds. The
 * leftover stays on the cursor, where the asserts count it.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenSteamer;
import com.galtaria.handson_delight.station.SteamerLogic;
import com.galtaria.handson_delight.station.SteamerStation;
import com.galtaria.handson_delight.station.SteamerTower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/**
 * Game tests for Youkai's Feasts' kitchen steamer driven through its
 * {@link SteamerLogic}: water, racks, the lid, laying and taking food, and
 * the tower as one station. Each test succeeds at once when the mod is absent.
 */
public final class YoukaiSteamerTests {
    /**
     * Delay in ticks before the laid potato is checked for being baked; the first test passes only
     * if steaming finishes within it.
     */
    static final int STEAMS = 200;

    private YoukaiSteamerTests() {}

    /**
     * Looks an item up by path in the youkaisfeasts namespace; tests call it only after steamer()
     * has found the mod loaded.
     */
    private static Item feasts(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /**
     * Bundles what every action needs: the station, its logic, the pot's position relative to the
     * test, and the cook acting.
     */
    private record Setup(PotTests.TestStation station, SteamerLogic logic,
                         BlockPos at, Player player) {
        /**
         * Builds the tower anew on each call from the station's level and position, so each check
         * after an action reads a new SteamerTower rather than one held from before it.
         */
        SteamerTower tower() { return SteamerTower.of(station.level(), station.pos()); }

        void act(String id, CompoundTag data) {
            logic.onCustomAction(station, player, id, data);
        }

        /**
         * Sets the cursor stack first because the logic takes what it lays from the cook's carried
         * stack; whatever is not used stays on the cursor.
         */
        void carrying(ItemStack stack, String id, CompoundTag data) {
            player.inventoryMenu.setCarried(stack);
            act(id, data);
        }
    }

    /**
     * Succeeds and returns null when the mod is absent; callers must check for null and return
     * before touching any steamer block.
     */
    private static Setup steamer(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        // An open fire under the pot.
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, SteamerStation.POT.get());
        BlockPos pos = helper.absolutePos(at);
        // Fails the test early if the placed pot's block entity is not seen as a KitchenSteamer,
        // since every later step goes through one.
        helper.assertTrue(KitchenSteamer.of(helper.getLevel().getBlockEntity(pos)) != null,
                "Youkai's Feasts' steamer is a kitchen steamer");

        PotTests.TestStation station =
                new PotTests.TestStation(helper.getLevel(), pos, SteamerStation.TYPE);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // instabuild is turned off so the creative cook uses up what it lays, as in survival, and
        // the carried counts below drop as the tests expect.
        player.getAbilities().instabuild = false;
        // The cook stands two blocks north of the pot.
        BlockPos stands = helper.absolutePos(at.north(2));
        // The 0.5 offsets stand the cook in the middle of the block rather than on its corner.
        player.setPos(stands.getX() + 0.5, stands.getY(), stands.getZ() + 0.5);

        Setup setup = new Setup(station, new SteamerLogic(station), at, player);
        // The cook is made a user and opened before any action, so the logic knows this cook when
        // it records who laid what.
        station.users.add(player);
        setup.logic.onOpen(station, player);
        return setup;
    }

    /**
     * Empty data for actions that need no rack, place or flag.
     */
    private static CompoundTag none() {
        return new CompoundTag();
    }

    // ---- Water, racks, lid, and food by hand -----------------------

    /** Water from a bucket, racks laid up, the lid on, a stick refused, a
     *  potato laid where it was let go, steamed and taken out. */
    public static void youkaiSteamerSteamsAPotato(GameTestHelper helper) {
        Setup setup = steamer(helper);
        if (setup == null) return;

        // Water: a full bucket in the hand pours in.
        setup.carrying(new ItemStack(Items.WATER_BUCKET), "water", none());
        helper.assertTrue(setup.tower().potBlock().handson$hasWater()
                        && setup.player.inventoryMenu.getCarried().is(Items.BUCKET),
                "the water went in, the empty bucket stays in the hand");

        // Racks: each action lays one more.
        setup.carrying(new ItemStack(SteamerStation.RACK_BLOCK.get(), 3), "rack", none());
        setup.act("rack", none());
        setup.act("rack", none());
        SteamerTower tower = setup.tower();
        helper.assertTrue(tower.racks() == 3 && tower.blocks() == 2
                        && setup.player.inventoryMenu.getCarried().isEmpty(),
                "three racks: two on the pot, one in a block over it; got "
                + tower.racks() + " in " + tower.blocks());

        // The lid goes on the top rack and caps it.
        setup.carrying(new ItemStack(SteamerStation.LID.get()), "lid", none());
        helper.assertTrue(setup.tower().isCapped()
                        && setup.player.inventoryMenu.getCarried().isEmpty(),
                "the lid is on");
        // Racks are counted from 0 at the pot, so with three racks the top one is rack 2.
        helper.assertTrue(SteamerLogic.openRack(setup.station, setup.tower()) == 2,
                "the top rack is open");

        // A stick is no food: it is refused and stays in the hand.
        CompoundTag on = new CompoundTag();
        // Rack 2 is the top rack; place picks one of the rack's four places, 0 to 3.
        on.putInt("rack", 2);
        on.putInt("place", 2);
        setup.carrying(new ItemStack(Items.STICK), "put", on);
        helper.assertTrue(setup.tower().isEmpty(2)
                        && setup.player.inventoryMenu.getCarried().is(Items.STICK),
                "a stick is no food: refused, it stays in the hand");

        // One potato lies on the place it was let go over.
        setup.carrying(new ItemStack(Items.POTATO, 2), "put", on);
        helper.assertTrue(setup.tower().item(2, 2).is(Items.POTATO)
                        && setup.player.inventoryMenu.getCarried().getCount() == 1,
                "one potato lies on the place it was let go over");
        // Empties the cursor so the leftover potato plays no part in the later take.
        setup.player.inventoryMenu.setCarried(ItemStack.EMPTY);

        // It steams, with the steam coming back off the lid.
        helper.runAfterDelay(5L, () -> helper.assertTrue(
                setup.tower().steamed(2, 2) > 0f && setup.tower().heat(2) > 1f,
                "it steams, with the steam back off the lid: " + setup.tower().steamed(2, 2)
                        + " at " + setup.tower().heat(2)));

        // After STEAMS ticks the potato is baked.
        helper.runAfterDelay(STEAMS + 0L, () -> {
            helper.assertTrue(setup.tower().item(2, 2).is(Items.BAKED_POTATO),
                    "the potato is steamed: " + setup.tower().item(2, 2));

            // Shift takes everything done to the cook.
            CompoundTag all = new CompoundTag();
            // The all flag asks the take to clear every done piece at once rather than one place.
            all.putBoolean("all", true);
            setup.act("take", all);
            helper.assertTrue(setup.tower().isEmpty(2)
                            && setup.player.getInventory().countItem(Items.BAKED_POTATO) == 1,
                    "shift took everything done to the cook");
            helper.succeed();
        });
    }

    /** Shift lays on the open top rack only, back takes the last laid piece,
     *  and a feast block fills a rack by itself. */
    public static void youkaiSteamerLaysTheTower(GameTestHelper helper) {
        Setup setup = steamer(helper);
        if (setup == null) return;

        setup.carrying(new ItemStack(SteamerStation.RACK_BLOCK.get(), 3), "rack", none());
        setup.act("rack", none());
        setup.act("rack", none());

        // Six potatoes, shift: they fill the open rack.
        CompoundTag all = new CompoundTag();
        all.putBoolean("all", true);
        // Four places on the open rack take four of six potatoes, so 6 - 4 = 2 must stay on the
        // cursor.
        setup.carrying(new ItemStack(Items.POTATO, 6), "put", all);
        SteamerTower tower = setup.tower();
        int top = 0, bottom = 0;
        // Counts filled places on the top rack (2) and the bottom rack (0) across all four places.
        for (int place = 0; place < 4; place++) {
            if (!tower.item(2, place).isEmpty()) top++;
            if (!tower.item(0, place).isEmpty()) bottom++;
        }
        helper.assertTrue(top == 4 && bottom == 0
                        && setup.player.inventoryMenu.getCarried().getCount() == 2,
                "shift: four on the open top rack, none in the closed racks, two left; "
                + "got " + top + " and " + bottom);
        // Clears the two leftovers so the inventory count after the take-back is the returned
        // potato alone.
        setup.player.inventoryMenu.setCarried(ItemStack.EMPTY);

        // Back takes off the last laid place.
        setup.act("back", none());
        // Shift filled places 0 to 3 in order, so place 3 is the last one laid and is the one
        // "back" must empty.
        helper.assertTrue(setup.tower().item(2, 3).isEmpty()
                        && setup.player.getInventory().countItem(Items.POTATO) == 1,
                "back: the last potato laid came off to the cook");

        // Open the middle rack and lay a feast block on it.
        CompoundTag open = new CompoundTag();
        // Opening rack 1 must move the open rack down from the top, as the openRack check after it
        // shows.
        open.putInt("rack", 1);
        setup.act("open", open);
        helper.assertTrue(SteamerLogic.openRack(setup.station, setup.tower()) == 1,
                "the middle rack is open");
        CompoundTag on = new CompoundTag();
        on.putInt("rack", 1);
        // Place 3 is chosen on purpose: the feast block must still land at place 0.
        on.putInt("place", 3);
        setup.carrying(new ItemStack(feasts("raw_tutu_congee")), "put", on);
        // It lays from the first quarter, whatever place it was let go over.
        helper.assertTrue(setup.tower().item(1, 0).is(feasts("raw_tutu_congee")),
                "a feast block let go anywhere on an empty rack fills it from its first place");
        // Nothing else goes beside it.
        setup.carrying(new ItemStack(Items.POTATO), "put", on);
        helper.assertTrue(setup.tower().item(1, 3).isEmpty()
                        && setup.player.inventoryMenu.getCarried().is(Items.POTATO),
                "nothing goes beside a feast block");
        helper.succeed();
    }

    /** Each cook's take-back only returns what that cook laid, and a click on
     *  any quarter of a rack takes a feast block. */
    public static void youkaiSteamerTakesBackEachCooksOwn(GameTestHelper helper) {
        Setup setup = steamer(helper);
        if (setup == null) return;
        // A second cook, registered and opened as steamer() does for the first, so the logic
        // tracks the two apart.
        Player other = helper.makeMockPlayer(GameType.CREATIVE);
        other.getAbilities().instabuild = false;
        setup.station.users.add(other);
        setup.logic.onOpen(setup.station, other);

        // One carried action and one plain act lay two racks, numbered 0 and 1.
        setup.carrying(new ItemStack(SteamerStation.RACK_BLOCK.get(), 2), "rack", none());
        setup.act("rack", none());
        // The first cook lays a potato.
        CompoundTag on = new CompoundTag();
        on.putInt("rack", 1);
        on.putInt("place", 1);
        setup.carrying(new ItemStack(Items.POTATO), "put", on);
        helper.assertTrue(setup.tower().item(1, 1).is(Items.POTATO), "the first cook laid a potato");

        // The other cook laid nothing: their take-back leaves the potato.
        setup.logic.onCustomAction(setup.station, other, "back", none());
        helper.assertTrue(setup.tower().item(1, 1).is(Items.POTATO)
                        && other.getInventory().countItem(Items.POTATO) == 0,
                "the other cook laid nothing: their take-back leaves the potato");

        // The cook who laid it takes it back.
        setup.act("back", none());
        helper.assertTrue(setup.tower().item(1, 1).isEmpty()
                        && setup.player.getInventory().countItem(Items.POTATO) == 1,
                "the first cook takes their potato back");

        // A feast block fills the lower rack; a click on another quarter takes it.
        CompoundTag feast = new CompoundTag();
        feast.putInt("rack", 0);
        feast.putInt("place", 0);
        setup.carrying(new ItemStack(feasts("raw_tutu_congee")), "put", feast);
        helper.assertTrue(setup.tower().item(0, 0).is(feasts("raw_tutu_congee")),
                "a feast block fills the lower rack");

        // The same data with only the place changed; the other cook takes it, so "take" is not
        // held to who laid the piece as "back" is.
        feast.putInt("place", 2);
        setup.logic.onCustomAction(setup.station, other, "take", feast);
        helper.assertTrue(setup.tower().isEmpty(0)
                        && other.getInventory().countItem(feasts("raw_tutu_congee")) == 1,
                "a click on another quarter of the rack takes the feast block");
        helper.succeed();
    }

    // ---- The tower is one station ----------------------------------

    /** Pot, a block of racks and the lid make one station, all of it hidden
     *  as the steamer; a rack without the pot under it is no station. */
    public static void youkaiSteamerIsOneTower(GameTestHelper helper) {
        Setup setup = steamer(helper);
        if (setup == null) return;
        // Six racks: the pot full and a full block of racks over it.
        setup.carrying(new ItemStack(SteamerStation.RACK_BLOCK.get(), 6), "rack", none());
        for (int i = 0; i < 5; i++) setup.act("rack", none());
        setup.carrying(new ItemStack(SteamerStation.LID.get()), "lid", none());

        // Pot, rack block and lid stand one above another, so the lid is two blocks over the pot.
        BlockPos pot = setup.station.pos();
        BlockPos rack = pot.above();
        BlockPos lid = pot.above(2);
        helper.assertTrue(SteamerTower.isRack(helper.getLevel().getBlockState(rack))
                        && SteamerTower.isLid(helper.getLevel().getBlockState(lid)),
                "six racks: the pot full, a full block of racks over it, the lid a block over that");

        // Any piece leads to the one pot.
        helper.assertTrue(SteamerTower.potUnder(helper.getLevel(), lid,
                        helper.getLevel().getBlockState(lid)).equals(pot)
                && SteamerTower.potUnder(helper.getLevel(), rack,
                        helper.getLevel().getBlockState(rack)).equals(pot),
                "the rack block and the lid open the station at the pot");
        // Copied into a List so it compares in order against List.of(pot, rack, lid).
        List<BlockPos> hidden = List.copyOf(SteamerStation.TYPE.hiddenBlocks(
                helper.getLevel(), pot));
        helper.assertTrue(hidden.equals(List.of(pot, rack, lid)),
                "the whole tower is hidden as one: " + hidden);

        // A rack standing alone on stone is no station: it keeps its own use.
        BlockPos alone = helper.absolutePos(new BlockPos(3, 2, 1));
        helper.getLevel().setBlockAndUpdate(
                alone.below(), Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(alone, SteamerStation.RACK_BLOCK.get().defaultBlockState());
        // With no pot under it, potUnder returns the rack's own position and opens refuses the
        // cook, so the rack is not a station.
        helper.assertTrue(SteamerTower.potUnder(helper.getLevel(), alone,
                        helper.getLevel().getBlockState(alone)).equals(alone)
                && !SteamerStation.opens(setup.player, alone, helper.getLevel().getBlockState(alone)),
                "a rack on stone is no station: it keeps its own use");
        helper.succeed();
    }
}
