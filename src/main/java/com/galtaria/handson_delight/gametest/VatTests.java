/*
 * Game tests that drive a vat station through VatLogic the way a player's menu would, then check
 * the vat's slots, its "brew" tank, its waiting servings and the block state. Most tests start
 * from vat(), which builds a fresh upright vat, or marks the test passed and returns null when
 * culturaldelights is not loaded, so every caller must stop on null. The cook helper adds a mock
 * player to the station's users before opening it, and lid, fill and put send named custom actions
 * whose CompoundTag carries the arguments. Timed checks use runAfterDelay, so their order follows
 * their delays.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenVat;
import com.galtaria.handson_delight.station.StationRecipes;
import com.galtaria.handson_delight.station.VatLogic;
import com.galtaria.handson_delight.station.VatStation;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static test entry points; the private constructor keeps it from being instantiated.
 */
public final class VatTests {

    private VatTests() {
    }

    /**
     * Recipe id compared against Aging.id() as a string, and sent as the "dish" of a fill action.
     */
    private static final String BEER = "culturaldelights:aging/fermenting/beer";

    /**
     * Looks an item up by path in the culturaldelights namespace of the built-in item registry;
     * the tests only compare stacks against it with ItemStack.is.
     */
    private static Item cultural(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("culturaldelights", path));
    }

    /**
     * The same station object is passed to the VatLogic constructor and to every logic call, so
     * state set through one call is seen by the next; pos is the world position, not the
     * test-relative one.
     */
    private record Setup(PotTests.TestStation station, VatLogic logic, KitchenVat vat, BlockPos pos) {
    }

    /**
     * Places stone at relative (1,1,1) under the vat at (1,2,1), then the vat facing UP. Returns
     * null after helper.succeed() when the namespace is missing, which ends the test as passed.
     */
    private static Setup vat(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        // An upright vat at normal temperature, where the block has that property.
        BlockState placed = VatStation.VAT.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
        // Temperature is found by property name rather than a fixed property, so a block without
        // it keeps its default state and the loop changes nothing.
        for (Property<?> property : placed.getProperties()) {
            if (property.getName().equals("temperature")) {
                placed = withValue(placed, property, "normal");
            }
        }
        helper.setBlock(at, placed);
        // The station and the block-entity lookup need world coordinates, so the relative position
        // is converted once here.
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, VatStation.TYPE);
        KitchenVat vat = KitchenVat.of(helper.getLevel().getBlockEntity(pos));
        // assertTrue throws on failure, so a Setup is only built when the block entity really is a
        // kitchen vat.
        helper.assertTrue(vat != null, "the vat is a kitchen vat");
        return new Setup(station, new VatLogic(station), vat, pos);
    }

    /**
     * The type parameter ties the parsed value to the property's own type, so setValue accepts it
     * even though the caller holds a wildcard Property; a name the property cannot parse leaves
     * the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    /**
     * The player must be in station.users before onOpen; the lid test later clears this list to
     * make a tick see an unattended vat.
     */
    private static Player cook(Setup setup, GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        return player;
    }

    private static void lid(Setup setup, Player player, boolean open) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        // Sends the "lid" action with a single boolean, true to lift the lid and false to shut it.
        setup.logic.onCustomAction(setup.station, player, "lid", data);
    }

    /**
     * With "all" false only one set is taken: in the beer test the wheat goes from 5 to 3, so one
     * beer set draws two wheat.
     */
    private static void fill(Setup setup, Player player, String recipe, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("dish", recipe);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, "fill", data);
    }

    /**
     * "from" is an index into the player's inventory, not into the vat.
     */
    private static void put(Setup setup, Player player, int from) {
        CompoundTag data = new CompoundTag();
        data.putInt("from", from);
        setup.logic.onCustomAction(setup.station, player, "put", data);
    }

    public static void everyAgingFromItsFoodDroppedIn(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return;
        }
        // Audits every aging recipe as a candidate, keyed by its id and checked against its
        // ingredient list; the mapping lambda returns null for each recipe.
        StationAudit.audit(helper, "vat",
                StationRecipes.candidates(KitchenVat.recipes(helper.getLevel()), KitchenVat.Aging::id,
                KitchenVat.Aging::ingredients),
                recipe -> null, 6);
    }

    // ---- what the vat is told -----------------------------------------------

    public static void theVatReadsItsRecipes(GameTestHelper helper) {
        Setup setup = vat(helper);
        if (setup == null) {
            return;
        }
        // Recipes are read from the level, so these checks depend on what the level has loaded.
        List<KitchenVat.Aging> recipes = KitchenVat.recipes(helper.getLevel());

        // Beer is read with five things, a glass bottle and a mild temperature.
        Optional<KitchenVat.Aging> beer = recipes.stream()
                .filter(r -> r.id().toString().equals(BEER))
                .findFirst();
        // One combined assertion, so a failure does not say which of the count, bottle,
        // temperature or duration checks broke; ticks only has to be positive.
        helper.assertTrue(beer.isPresent() && beer.get().ingredients().size() == 5
                && beer.get().container().test(new ItemStack(Items.GLASS_BOTTLE))
                && beer.get().temperature() == KitchenVat.Temperature.NORMAL && beer.get().ticks() > 0,
                "beer is read with five things, a bottle, mild");

        // Vodka is distilled over heat, ice cream chilled into a wafer.
        helper.assertTrue(recipes.stream().anyMatch(r -> r.result().is(cultural("vodka"))
                && r.temperature() == KitchenVat.Temperature.HOT), "vodka is distilled over heat");
        helper.assertTrue(recipes.stream().anyMatch(r -> r.result().is(cultural("ice_cream"))
                && r.temperature() == KitchenVat.Temperature.COLD
                && r.container().test(new ItemStack(cultural("wafer")))), "ice cream is chilled into a wafer");

        // Cola is read with a set of six, one of which is either of two things.
        helper.assertTrue(recipes.stream().anyMatch(r -> r.result().is(cultural("cola"))
                && r.ingredients().size() == 6), "cola is read with its six things, one of them either of two");

        // A bottle is a container, sugar is not.
        helper.assertTrue(KitchenVat.isContainer(recipes, new ItemStack(Items.GLASS_BOTTLE)),
                "a bottle is a container");
        // Sugar appears in the beer set, so it must not also count as a container.
        helper.assertFalse(KitchenVat.isContainer(recipes, new ItemStack(Items.SUGAR)),
                "sugar is an ingredient");

        // The update tag carries the vat's inventory.
        setup.vat.setItem(0, new ItemStack(Items.WHEAT));
        // Putting wheat in slot 0 first makes sure there is something for the "inventory" key to
        // carry.
        helper.assertTrue(setup.vat.blockEntity().getUpdateTag(helper.getLevel().registryAccess())
                .contains("inventory"), "the vat's update carries what lies in it");
        helper.succeed();
    }

    // ---- the lid -------------------------------------------------------------

    public static void theLidKeepsTheVatShut(GameTestHelper helper) {
        Setup setup = vat(helper);
        if (setup == null) {
            return;
        }
        Player player = cook(setup, helper);
        // Ingredient slot 0, used to test both placing and taking through the lid.
        SlotRef first = SlotRef.of("ingredients", 0);

        // The lid lifts when a cook opens the vat.
        helper.assertTrue(VatLogic.isOpen(setup.station), "the lid lifts for the cook");
        // The block's OPEN property mirrors the lid, so the world shows what VatLogic reports.
        helper.assertTrue(helper.getLevel().getBlockState(setup.pos).getValue(BlockStateProperties.OPEN),
                "the block shows it open");
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.WHEAT)),
                "wheat goes into the open vat");

        // Shut, it lets nothing in or out.
        lid(setup, player, false);
        // Wheat was accepted a moment earlier, so the refusal here can only come from the shut
        // lid.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.WHEAT)),
                "nothing goes in through the lid");
        helper.assertFalse(setup.logic.mayTake(setup.station, player, first),
                "nothing comes out through the lid");

        // The lid is lifted again first, so the shut state checked next can only come from
        // onClose.
        lid(setup, player, true);
        setup.logic.onClose(setup.station, player);
        helper.assertFalse(VatLogic.isOpen(setup.station), "the last cook to leave shuts the lid");

        // A vat left open with no users is shut on the next tick.
        lid(setup, player, true);
        setup.station.users.clear();
        setup.logic.tick(setup.station);
        helper.assertFalse(VatLogic.isOpen(setup.station), "a vat left alone is shut");
        helper.assertFalse(helper.getLevel().getBlockState(setup.pos).getValue(BlockStateProperties.OPEN),
                "the block shows it shut");

        // A vat lying on its side is not upright.
        BlockState lying = helper.getLevel().getBlockState(setup.pos)
                .setValue(BlockStateProperties.FACING, Direction.NORTH);
        helper.assertFalse(KitchenVat.isUpright(lying), "a vat on its side keeps its own menu");
        helper.succeed();
    }

    // A vat placed by a player looking straight ahead stands upright.
    public static void aNewVatStandsUpright(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Zero pitch and yaw make the player look level, so the placement should not depend on
        // where the player looks up or down.
        player.setXRot(0.0f);
        player.setYRot(0.0f);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        // The click hits the north face at the centre of the target block, so a placement that
        // followed the clicked face would lie on its side.
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND,
                new ItemStack(VatStation.VAT.get()),
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        BlockState placed = VatStation.VAT.get().getStateForPlacement(context);
        helper.assertTrue(placed != null && KitchenVat.isUpright(placed),
                "a vat placed looking ahead stands upright, got " + placed);
        helper.succeed();
    }

    // ---- beer ----------------------------------------------------------------

    // The set goes in, the lid is shut, and the beer ages and waits in the vat
    // until it is drawn into a bottle.
    public static void beerAgesWithTheLidShutAndIsDrawnIntoABottle(GameTestHelper helper) {
        Setup setup = vat(helper);
        if (setup == null) {
            return;
        }
        Player player = cook(setup, helper);

        // "fill" takes one set from the inventory and puts in no bottle.
        player.getInventory().setItem(0, new ItemStack(Items.WATER_BUCKET));
        player.getInventory().setItem(1, new ItemStack(Items.WHEAT, 5));
        player.getInventory().setItem(2, new ItemStack(Items.SUGAR, 3));
        player.getInventory().setItem(3, new ItemStack(Items.BROWN_MUSHROOM, 3));
        fill(setup, player, BEER, false);
        // Slot 0 holds the liquid and slot 6 the container; fill must leave slot 6 empty.
        helper.assertTrue(setup.vat.getItem(0).is(Items.WATER_BUCKET)
                && setup.vat.getItem(6).isEmpty(), "the book put the water in and no bottle");
        helper.assertTrue(player.getInventory().countItem(Items.WHEAT) == 3, "one set from the inventory");

        // A tick pours the water into the tank.
        setup.logic.tick(setup.station);
        helper.assertTrue(setup.station.state().getTank("brew").amount() > 0,
                "the water stands in the vat");
        // From here on the logic is ticked every game tick, so the delayed checks below measure
        // real aging time.
        helper.onEachTick(() -> setup.logic.tick(setup.station));

        // With the lid up, nothing ages.
        helper.runAfterDelay(40, () -> {
            // At tick 40 the lid is still up from cook(); progress may be at most 1, and the lid
            // is shut only after this check.
            helper.assertTrue(setup.vat.progress() <= 1,
                    "nothing ages with the lid up, got " + setup.vat.progress());
            lid(setup, player, false);
        });
        // Twenty ticks after the lid was shut, progress must have started.
        helper.runAfterDelay(60, () -> helper.assertTrue(setup.vat.progress() > 0,
                "it ages with the lid shut and no bottle"));

        // Once aged, the beer waits in the vat rather than going into a bottle.
        helper.runAfterDelay(300, () -> {
            // By tick 300 one serving of beer waits in the vat, the output slot 7 stays empty, and
            // the beer is still held as the tank's liquid.
            ItemStack servings = setup.vat.servings();
            helper.assertTrue(servings.is(cultural("beer")) && servings.getCount() == 1,
                    "the beer waits in the vat, got " + servings);
            helper.assertTrue(setup.vat.getItem(7).isEmpty(), "nothing in the output");
            helper.assertTrue(setup.station.state().getTank("brew").amount() > 0,
                    "the beer is the vat's liquid");

            // With an empty cursor, nothing is drawn.
            lid(setup, player, true);
            // The bottles sit in inventory slot 5, not on the cursor, so "take" must not reach
            // into the inventory.
            player.getInventory().setItem(5, new ItemStack(Items.GLASS_BOTTLE, 2));
            setup.logic.onCustomAction(setup.station, player, "take", new CompoundTag());
            helper.assertTrue(player.getInventory().countItem(cultural("beer")) == 0,
                    "an empty hand draws nothing");

            // With two bottles on the cursor, one is filled and the other stays.
            player.inventoryMenu.setCarried(player.getInventory().removeItem(5, 2));
            setup.logic.onCustomAction(setup.station, player, "take", new CompoundTag());
            helper.assertTrue(player.getInventory().countItem(cultural("beer")) == 1
                    && player.inventoryMenu.getCarried().is(Items.GLASS_BOTTLE)
                    && player.inventoryMenu.getCarried().getCount() == 1,
                    "the beer was drawn into one of the bottles on the cursor");
            helper.assertTrue(setup.vat.servings().isEmpty(), "the vat is empty");
            helper.succeed();
        });
    }

    // A bottle already in its slot is filled without any draw action.
    public static void aBottleInItsSlotWorksAsBefore(GameTestHelper helper) {
        Setup setup = vat(helper);
        if (setup == null) {
            return;
        }
        // Slots are filled directly with no cook and no lid action, and no per-tick callback is
        // registered here, so the beer found at tick 260 comes from ticking outside this test's
        // own calls.
        setup.vat.setItem(0, new ItemStack(Items.WATER_BUCKET));
        setup.vat.setItem(1, new ItemStack(Items.WHEAT));
        setup.vat.setItem(2, new ItemStack(Items.WHEAT));
        setup.vat.setItem(3, new ItemStack(Items.SUGAR));
        setup.vat.setItem(4, new ItemStack(Items.BROWN_MUSHROOM));
        setup.vat.setItem(6, new ItemStack(Items.GLASS_BOTTLE));

        helper.runAfterDelay(260, () -> {
            helper.assertTrue(setup.vat.getItem(7).is(cultural("beer")),
                    "beer in the output, got " + setup.vat.getItem(7));
            // Empty the output, let two servings wait, and put two bottles in.
            setup.vat.setItem(7, ItemStack.EMPTY);
            // Two waiting servings and two bottles are set together, so one pass can fill both.
            setup.vat.setServings(new ItemStack(cultural("beer"), 2));
            setup.vat.setItem(6, new ItemStack(Items.GLASS_BOTTLE, 2));
        });
        helper.runAfterDelay(270, () -> {
            // Ten ticks later both bottles hold beer (count 2) and nothing waits, so the servings
            // went into slot 7 without any "take".
            helper.assertTrue(setup.vat.getItem(7).getCount() == 2 && setup.vat.servings().isEmpty(),
                    "the waiting beer went into the bottles put there, got " + setup.vat.getItem(7));
            helper.succeed();
        });
    }

    // ---- a container never works the brine -----------------------------------

    // Putting in a stack shares it out over the ingredient slots, and bottles
    // stay out of them.
    public static void aStackIsSharedOutAndBottlesStayOut(GameTestHelper helper) {
        Setup setup = vat(helper);
        if (setup == null) {
            return;
        }
        // A bottle in the container slot, which should come back to the cook.
        setup.vat.setItem(6, new ItemStack(Items.GLASS_BOTTLE));
        Player player = cook(setup, helper);

        // Cucumbers, vinegar, salt and two bottles are put in from the inventory.
        player.getInventory().setItem(0, new ItemStack(cultural("cucumber"), 4));
        player.getInventory().setItem(1, new ItemStack(cultural("vinegar"), 1));
        player.getInventory().setItem(2, new ItemStack(cultural("salt"), 1));
        player.getInventory().setItem(3, new ItemStack(Items.GLASS_BOTTLE, 2));
        for (int index = 0; index < 4; index++) {
            put(setup, player, index);
        }
        // The ingredient slots now match pickles.
        ItemStack[] places = setup.station.state().getItems("ingredients");
        // matchingPlaces reads only the ingredient slots, so the pickle match shows how the
        // cucumbers were spread across them.
        Optional<KitchenVat.Aging> making = KitchenVat.matchingPlaces(
                KitchenVat.recipes(helper.getLevel()), places);
        helper.assertTrue(
                making.isPresent() && making.get().result().is(cultural("pickle")),
                "the stack was shared out into pickles");
        helper.assertTrue(
                setup.vat.getItem(6).isEmpty()
                        && player.getInventory().countItem(Items.GLASS_BOTTLE) == 3,
                "the bottles stayed with the cook, the one in the vat came back");

        // A bottle cannot be placed into an ingredient slot by hand either.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player,
                SlotRef.of("ingredients", 5), new ItemStack(Items.GLASS_BOTTLE)),
                "a bottle never goes into the brine");
        helper.succeed();
    }
}
