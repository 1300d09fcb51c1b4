/*
 * Game tests that drive a grill as a cook would, by calling its station logic directly with the
 * same action names and tag data a screen would send. Each test first builds a grill on stone with
 * its campfire lit, and returns early when barbequesdelight is absent. It then reads the grill's
 * state back through KitchenGrill. The skewer test chains two delayed callbacks off the grill's
 * own duration, so the turn and the finish are checked in order and at known ticks.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.GrillLogic;
import com.galtaria.handson_delight.station.GrillStation;
import com.galtaria.handson_delight.station.KitchenGrill;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The grill from a cook's hands. A skewer turns once, at half its time, and
 * raw food off a skewer stays off.
 */
public final class GrillTests {
    private GrillTests() {}

    /**
     * Looks an item up by path in the barbequesdelight namespace, so the tests never need that
     * mod's classes on the compile path.
     */
    private static Item barbeque(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("barbequesdelight", path));
    }

    /**
     * Bundles what every test needs: the station the logic acts on, the logic built over it, the
     * block entity read as a KitchenGrill, and the grill's absolute position.
     */
    private record Setup(PotTests.TestStation station, GrillLogic logic, KitchenGrill grill,
                         BlockPos pos) {}

    /**
     * Returns null after marking the test passed when barbequesdelight is not loaded, and every
     * caller must return at once on null.
     */
    private static Setup grill(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("barbequesdelight")) {
            helper.succeed();
            return null;
        }

        // Relative to the test structure: the grill sits at (1, 2, 1) on a stone block just below
        // it.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        var placed = GrillStation.GRILL_BLOCK.get().defaultBlockState();
        // The campfire flag is found by its name and type rather than by a property constant, so
        // this works against any grill state. If no boolean property named has_campfire exists,
        // the default state is placed unchanged.
        for (Property<?> property : placed.getProperties()) {
            if (property.getName().equals("has_campfire")
                    && property instanceof BooleanProperty campfire) {
                placed = placed.setValue(campfire, true);
            }
        }
        helper.setBlock(at, placed);

        // Station and block entity use the absolute position, since the level knows nothing of the
        // structure's relative one.
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, GrillStation.TYPE);
        KitchenGrill grill = KitchenGrill.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(grill != null, "the grill is a kitchen grill");
        return new Setup(station, new GrillLogic(station), grill, pos);
    }

    /**
     * The player joins the station's users before onOpen, so each later action comes from someone
     * who has the grill open.
     */
    private static Player cook(Setup setup, GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        return player;
    }

    /**
     * A negative place or from leaves that key out of the tag, so act(setup, player, "place", -1,
     * 0) sends only from = 0 and lets the logic choose the place.
     */
    private static void act(Setup setup, Player player, String action, int place, int from) {
        CompoundTag data = new CompoundTag();
        if (place >= 0) data.putInt("place", place);
        if (from >= 0) data.putInt("from", from);
        setup.logic.onCustomAction(setup.station, player, action, data);
    }

    /** At least ten recipes, and raw beef off a skewer is not one of them. */
    public static void theGrillReadsItsRecipes(GameTestHelper helper) {
        Setup setup = grill(helper);
        if (setup == null) return;

        // The count only checks that the grilling recipes were loaded at all, not any particular
        // set of them.
        var recipes = KitchenGrill.recipes(helper.getLevel());
        helper.assertTrue(recipes.size() >= 10,
                "ten grilling recipes, got " + recipes.size());

        var beef = KitchenGrill.recipe(helper.getLevel(),
                new ItemStack(barbeque("raw_beef_skewer"))).orElse(null);
        // beef is null when no recipe matches, and the message then prints null.
        helper.assertTrue(beef != null && beef.result().is(barbeque("grilled_beef_skewer"))
                        && beef.ticks() == 320,
                "a raw beef skewer grills into a grilled one in 320 ticks, got " + beef);

        helper.assertFalse(KitchenGrill.grills(helper.getLevel(), new ItemStack(Items.BEEF)),
                "raw beef off a skewer is not grilled here");

        helper.succeed();
    }

    /**
     * A skewer turns only once its lower side is done, at half its time, and
     * is done after its full time.
     */
    public static void aSkewerTurnsOnceFromItsHalfAndIsDoneAfter(GameTestHelper helper) {
        Setup setup = grill(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);

        // Raw beef is not grilled, so it stays with the cook.
        player.getInventory().setItem(0, new ItemStack(Items.BEEF, 2));
        // From slot 0 with no place given; the two beef must still be in that slot afterwards.
        act(setup, player, "place", -1, 0);
        helper.assertTrue(setup.grill.getItem(0).isEmpty()
                        && player.getInventory().getItem(0).getCount() == 2,
                "raw beef stays off");

        // One skewer from a stack of three goes down at place 1, and only one.
        player.getInventory().setItem(1, new ItemStack(barbeque("raw_vegetable_skewer"), 3));
        // Built by hand because act cannot send the "one" flag, which asks for a single item out
        // of the stack.
        CompoundTag one = new CompoundTag();
        one.putInt("from", 1);
        one.putBoolean("one", true);
        one.putInt("place", 1);
        setup.logic.onCustomAction(setup.station, player, "place", one);
        helper.assertTrue(setup.grill.getItem(1).is(barbeque("raw_vegetable_skewer"))
                        && setup.grill.getItem(0).isEmpty(),
                "one skewer lies on place 1");
        helper.assertTrue(player.getInventory().getItem(1).getCount() == 2,
                "and left the cook's stack");

        // It cannot turn before its half.
        act(setup, player, "turn", 1, -1);
        helper.assertFalse(setup.grill.turned(1),
                "it does not turn before its lower side is done");
        // Half the grill's own duration for place 1, rounded down. For a 320-tick skewer, half is
        // 160 and the turn is tried at tick 162. The extra two ticks leave room for the tick in
        // which the delay is scheduled.
        int half = setup.grill.duration(1) / 2;
        helper.runAfterDelay(half + 2, () -> {
            act(setup, player, "turn", 1, -1);
            helper.assertTrue(setup.grill.turned(1), "at its half it turns");

            // The turn is synced to the clients.
            setup.logic.tick(setup.station);
            helper.assertTrue(setup.station.state().data().getBoolean("turned1"),
                    "the clients are told it was turned");

            // Done after its full time, it is taken back to the cook.
            helper.runAfterDelay(half + 2, () -> {
                helper.assertTrue(setup.grill.getItem(1).is(barbeque("grilled_vegetable_skewer")),
                        "done after its full time, got " + setup.grill.getItem(1));
                // Take needs only the place; the grilled skewer goes to the cook's inventory.
                act(setup, player, "take", 1, -1);
                helper.assertTrue(setup.grill.getItem(1).isEmpty()
                                && player.getInventory().countItem(
                                        barbeque("grilled_vegetable_skewer")) == 1,
                        "taken, it goes to the cook");
                helper.succeed();
            });
        });
    }

    /** A powder seasons a skewer on the grill and wears by one use. */
    public static void aPowderSeasonsASkewerOnTheGrill(GameTestHelper helper) {
        Setup setup = grill(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);

        player.getInventory().setItem(0, new ItemStack(barbeque("raw_beef_skewer")));
        // The skewer lands on place 0, the place the logic picks when none is given.
        act(setup, player, "place", -1, 0);
        helper.assertFalse(setup.grill.getItem(0).isEmpty(), "the skewer lies on place 0");

        ItemStack cumin = new ItemStack(barbeque("cumin_powder"));
        player.getInventory().setItem(1, cumin);
        // With no place, the powder in slot 1 goes to the skewer just put down.
        act(setup, player, "season", -1, 1);
        helper.assertTrue(KitchenGrill.isSeasoned(setup.grill.getItem(0)),
                "the skewer is seasoned, got " + setup.grill.getItem(0));
        helper.assertTrue(KitchenGrill.seasoning(setup.grill.getItem(0))
                        .map(it -> it.is(barbeque("cumin_powder"))).orElse(false),
                "with cumin");
        // The powder is damaged rather than used up: one season is one point of damage.
        helper.assertTrue(player.getInventory().getItem(1).getDamageValue() == 1,
                "the powder wore by one use");

        // A seasoned skewer takes no more powder.
        act(setup, player, "season", 0, 1);
        helper.assertTrue(player.getInventory().getItem(1).getDamageValue() == 1,
                "a seasoned skewer takes no more");
        helper.succeed();
    }

    /** Whether using the grill opens its screen depends on what the hand holds. */
    public static void theGrillOpensForWhatItTakes(GameTestHelper helper) {
        Setup setup = grill(helper);
        if (setup == null) return;
        // No cook here: opens reads only the player, the position and the block state, and no
        // station action is made.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockState state = helper.getLevel().getBlockState(setup.pos);

        helper.assertTrue(GrillStation.opens(player, setup.pos, state),
                "an empty hand opens it");
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(barbeque("raw_beef_skewer")));
        helper.assertTrue(GrillStation.opens(player, setup.pos, state),
                "a skewer opens it");
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(barbeque("chili_powder")));
        helper.assertTrue(GrillStation.opens(player, setup.pos, state),
                "a seasoning opens it");
        // A campfire in hand goes into the grill, so the screen stays shut.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CAMPFIRE));
        helper.assertFalse(GrillStation.opens(player, setup.pos, state),
                "a campfire goes into the grill");

        // Sneaking is the grill's own quick turn, and opens nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Set after emptying the hand, so sneaking alone is what keeps the screen shut.
        player.setShiftKeyDown(true);
        helper.assertFalse(GrillStation.opens(player, setup.pos, state),
                "sneaking keeps the grill's quick turn");
        helper.succeed();
    }
}
