/*
 * Game tests for the fermentation tank driven through KegLogic by the same custom actions a cook's
 * clicks send, checked against the KitchenKeg view of its block entity. tank() places the tank on
 * stone and wraps it in a test station; it succeeds and returns null when the mod is absent, so
 * each test returns on null. The lid is kept in two places: the block's open property, read by
 * blockLidOff, and the station's view, read by KegLogic.isOpen, which only follows the block after
 * a logic tick. The fermentation tests do not wait out a whole brew: they read the total from data
 * index 1 and move the progress at index 0 to two short of it.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KegLogic;
import com.galtaria.handson_delight.station.KegStation;
import com.galtaria.handson_delight.station.KitchenKeg;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/**
 * Game tests for Youkai's Feasts' fermentation tank driven through its
 * {@link KegLogic}: reading its recipes, the block's own lid, fermenting mio
 * and tapping it, and tea leaves turning black. Each test succeeds at once
 * when the mod is absent.
 */
public final class YoukaiTankTests {
    /**
     * Compared against registry keys turned to strings, not against looked-up objects.
     */
    private static final String MIO = "youkaisfeasts:mio";
    private static final String MIO_RECIPE = "youkaisfeasts:simple_fermentation/mio";

    private YoukaiTankTests() {}

    private static Item feasts(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /**
     * Rice is looked up through FarmersDelightContent.id rather than the youkaisfeasts namespace
     * used by feasts().
     */
    private static Item rice() {
        return BuiltInRegistries.ITEM.get(
                FarmersDelightContent.id("rice"));
    }

    /**
     * Carries the station and its logic, the keg view of the tank's block entity, and the tank's
     * absolute position for block-state reads.
     */
    private record Setup(PotTests.TestStation station, KegLogic logic,
                         KitchenKeg tank, BlockPos pos) {}

    private static Setup tank(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        // The tank stands on stone.
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, KegStation.TANK.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station =
                new PotTests.TestStation(helper.getLevel(), pos, KegStation.TANK_TYPE);
        // Fails the test early if the block entity cannot be seen as a KitchenKeg, since every
        // check goes through it.
        KitchenKeg tank = KitchenKeg.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(tank != null, "Youkai's Feasts' fermentation tank is a kitchen keg");
        return new Setup(station, new KegLogic(station), tank, pos);
    }

    /**
     * True when the block's open property is set, that is, when the tank's own lid is off.
     */
    private static boolean blockLidOff(GameTestHelper helper, Setup setup) {
        return helper.getLevel().getBlockState(setup.pos)
                .getValue(BlockStateProperties.OPEN);
    }

    /** Takes the lid off or puts it on through the station's lid action. */
    private static void lid(Setup setup, Player player, boolean off) {
        CompoundTag data = new CompoundTag();
        // True asks for the lid off, false for the lid on.
        data.putBoolean("open", off);
        setup.logic.onCustomAction(setup.station, player, "lid", data);
    }

    /**
     * "at" names the part of the tank used, "mouth" to pour in and "tap" to draw off;
     * from_inventory asks for the container to come from the inventory instead of the hand.
     */
    private static void use(Setup setup, Player player, String where, boolean fromInventory) {
        CompoundTag data = new CompoundTag();
        data.putString("at", where);
        data.putBoolean("from_inventory", fromInventory);
        setup.logic.onCustomAction(setup.station, player, "use", data);
    }

    // ---- Recipe reading --------------------------------------------

    /** The tank reads its fermenting recipes: bases, results, ingredients,
     *  and which inputs make each. */
    public static void youkaiTankReadsItsRecipes(GameTestHelper helper) {
        Setup setup = tank(helper);
        if (setup == null) return;
        List<KitchenKeg.Fermenting> recipes = setup.tank.handson$recipes();
        // At least 16 recipes must be read; the test does not fix an exact count.
        helper.assertTrue(recipes.size() >= 16, "every fermenting recipe, got " + recipes.size());

        KitchenKeg.Fermenting mio = find(recipes, MIO_RECIPE);
        // find returns null when the id is absent, and the null check comes first so the remaining
        // conditions are never reached on null.
        helper.assertTrue(mio != null && mio.base().isSame(Fluids.WATER)
                        && mio.baseAmount() == 1000
                        && mio.ingredients().size() == 4,
                "mio: a tank of water and four rice");
        // Mio's result is a fluid, compared by its registry key string, with no item result.
        helper.assertTrue(BuiltInRegistries.FLUID.getKey(mio.resultFluid()).toString().equals(MIO)
                        && mio.resultItem().isEmpty(), "it makes the sake mio");
        // four rice make it, one does not
        helper.assertTrue(setup.tank.handson$makes(mio,
                                List.of(new ItemStack(rice()), new ItemStack(rice()),
                                        new ItemStack(rice()), new ItemStack(rice())))
                        && !setup.tank.handson$makes(mio, List.of(new ItemStack(rice()))),
                "four rice make it, one does not");

        // A solid result with no liquid: white tea leaves turn black.
        KitchenKeg.Fermenting leaves = find(recipes, "youkaisfeasts:simple_fermentation/black_tea_leaves");
        // An empty base fluid marks a recipe that needs no liquid, here one with an item result.
        helper.assertTrue(leaves != null && leaves.base() == Fluids.EMPTY
                        && leaves.resultItem().is(feasts("black_tea_leaves")),
                "white tea leaves turn black without liquid");
        helper.assertTrue(setup.tank.handson$makes(leaves,
                        List.of(new ItemStack(feasts("white_tea_leaves")),
                                new ItemStack(feasts("white_tea_leaves")),
                                new ItemStack(feasts("white_tea_leaves")))),
                "however many lie there");

        KitchenKeg.Fermenting natto = find(recipes, "youkaisfeasts:simple_fermentation/nattou");
        // The natto recipe yields a stack of six and lists seven ingredients.
        helper.assertTrue(natto != null
                        && natto.resultItem().getCount() == 6
                        && natto.ingredients().size() == 7,
                "six soybeans and straw make six natto");
        // The tank reports no warmth, no output slot and one item a slot, which the later
        // one-a-slot check relies on.
        helper.assertTrue(!setup.tank.handson$feelsWarmth()
                        && !setup.tank.handson$hasOutput()
                        && setup.tank.handson$perSlot() == 1,
                "no warmth, no output slot, one a slot");
        helper.succeed();
    }

    /**
     * First recipe whose id string matches, or null when none does.
     */
    private static KitchenKeg.Fermenting find(List<KitchenKeg.Fermenting> recipes, String id) {
        return recipes.stream().filter(recipe -> recipe.id().toString().equals(id))
                .findFirst().orElse(null);
    }

    // ---- The lid is the block's own --------------------------------

    /** A new tank stands shut, a click takes the block's lid off, water and
     *  ingredients go in with the lid off, nothing comes out with it on, and
     *  the last cook leaving puts it back on. */
    public static void youkaiTankLidIsItsBlocks(GameTestHelper helper) {
        Setup setup = tank(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // A tick first brings the station in line with the block before its lid is read.
        setup.logic.tick(setup.station);
        helper.assertFalse(blockLidOff(helper, setup) || KegLogic.isOpen(setup.station),
                "a new tank stands shut");
        // The tank's first ingredient slot, used for every place and take check here.
        SlotRef first = SlotRef.of("ingredients", 0);
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, new ItemStack(rice())),
                "nothing goes in through the lid");

        // the click moves the block's own open property
        lid(setup, player, true);
        helper.assertTrue(blockLidOff(helper, setup), "a click takes the block's own lid off");

        // a bucket of water in, the empty bucket back in the hand
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // Poured at the mouth from the hand: one water bucket must give 1000 and leave an empty
        // bucket.
        use(setup, player, "mouth", false);
        helper.assertTrue(setup.tank.handson$fluid().isSame(Fluids.WATER)
                        && setup.tank.handson$amount() == 1000,
                "a bucket of water poured in, got " + setup.tank.handson$amount());
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET),
                "the empty bucket stays in the hand");

        // with the lid off rice may go in, a bottle never
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, first, new ItemStack(rice())),
                "rice goes in with the lid off");
        // A glass bottle is a container for tapping, so it may never be placed as an ingredient.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first,
                        new ItemStack(Items.GLASS_BOTTLE)),
                "a bottle is filled, never dropped in");
        // a whole stack set into the first slot keeps one
        setup.station.state().setItem(first, new ItemStack(rice(), 3));
        helper.assertTrue(setup.tank.handson$getItem(0).getCount() == 1,
                "one a slot, got " + setup.tank.handson$getItem(0));

        // with the lid back on, nothing can be taken out
        lid(setup, player, false);
        helper.assertFalse(setup.logic.mayTake(setup.station, player, first),
                "nothing is taken out through the lid");

        // the station follows the lid the block has
        helper.getLevel().setBlockAndUpdate(setup.pos,
                helper.getLevel().getBlockState(setup.pos).setValue(BlockStateProperties.OPEN, true));
        setup.logic.tick(setup.station);
        helper.assertTrue(KegLogic.isOpen(setup.station), "the station shows the lid the block has");
        // the last cook leaving puts the lid back on
        setup.logic.onClose(setup.station, player);
        helper.assertFalse(blockLidOff(helper, setup), "the last cook leaving puts the lid back on");
        helper.succeed();
    }

    /** The book fills the tank for mio, it ferments under the lid, lifts the
     *  lid when done, and mio is tapped into a container from the hand or
     *  the inventory. */
    public static void youkaiMioFermentsAndIsDipped(GameTestHelper helper) {
        Setup setup = tank(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // The book's fill takes four of the nine rice in the inventory, one a slot.
        player.getInventory().setItem(0, new ItemStack(rice(), 9));
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", MIO_RECIPE);
        // The fill action names the recipe by id; it takes the lid off and moves the ingredients
        // in, one a slot.
        setup.logic.onCustomAction(setup.station, player, "fill", fill);
        helper.assertTrue(blockLidOff(helper, setup), "the book took the lid off");
        helper.assertTrue(player.getInventory().countItem(rice()) == 5,
                "four rice from the inventory, one a slot");

        // Water is poured after the rice, then the lid is put on so fermentation can begin.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        use(setup, player, "mouth", false);
        lid(setup, player, false);

        helper.runAfterDelay(4L, () -> {
            // Index 1 of the tank's data holds the total, index 0 the progress, which must already
            // be above zero four ticks in.
            int total = setup.tank.handson$data().get(1);
            helper.assertTrue(total > 0 && setup.tank.handson$data().get(0) > 0,
                    "it ferments under the lid, total " + total);
            // Skip to just before the end of the fermentation.
            setup.tank.handson$data().set(0, total - 2);
        });
        // The finished tank lifts its lid; a tick shows it on the station.
        helper.runAfterDelay(10L, () -> {
            helper.assertTrue(BuiltInRegistries.FLUID.getKey(setup.tank.handson$fluid())
                            .toString().equals(MIO),
                    "the water became mio, got " + BuiltInRegistries.FLUID.getKey(setup.tank.handson$fluid()));
            helper.assertTrue(blockLidOff(helper, setup), "the tank lifted its lid itself");
            // The block lifted its own lid; only after a tick does the station show it.
            setup.logic.tick(setup.station);
            helper.assertTrue(KegLogic.isOpen(setup.station), "and the station shows it off");

            // Any container the tank taps mio into.
            Item container = BuiltInRegistries.ITEM.stream()
                    .filter(item -> setup.tank.handson$canTap(new ItemStack(item)))
                    .findFirst().orElse(Items.AIR);
            helper.assertTrue(container != Items.AIR, "some container takes mio");
            // The drink is read before tapping, for the fluid now in the tank.
            Item drink = setup.tank.handson$drinkOf(setup.tank.handson$fluid()).getItem();
            // Two containers in hand and one tap: one drink lands in the inventory and 1000 - 250
            // leaves 750.
            player.inventoryMenu.setCarried(new ItemStack(container, 2));
            use(setup, player, "tap", false);
            helper.assertTrue(player.getInventory().countItem(drink) == 1,
                    "one mio dipped into the inventory");
            helper.assertTrue(setup.tank.handson$amount() == 750,
                    "a serving's worth gone, got " + setup.tank.handson$amount());

            // With an empty hand the container comes from the inventory.
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            // Hand emptied and one container put in slot 5, so the second tap with from_inventory
            // must draw from there and bring the drinks to two.
            player.getInventory().setItem(5, new ItemStack(container, 1));
            use(setup, player, "tap", true);
            helper.assertTrue(player.getInventory().countItem(drink) == 2,
                    "an empty hand dips one from the inventory");
            helper.succeed();
        });
    }

    /** White tea leaves ferment without liquid, each slot turning black, and
     *  may be taken out once the lid lifts. */
    public static void youkaiTeaLeavesTurnBlack(GameTestHelper helper) {
        Setup setup = tank(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Lid off, one white leaf written into each of slots 0 to 2, then the lid on so they
        // ferment with no liquid.
        lid(setup, player, true);
        for (int slot = 0; slot < 3; slot++) {
            setup.station.state().setItem(SlotRef.of("ingredients", slot),
                    new ItemStack(feasts("white_tea_leaves")));
        }
        lid(setup, player, false);

        helper.runAfterDelay(4L, () -> {
            // Four ticks in, the total at data index 1 must be set, showing a brew has started.
            int total = setup.tank.handson$data().get(1);
            helper.assertTrue(total > 0, "three white tea leaves ferment");
            // Skip to just before the end of the fermentation.
            setup.tank.handson$data().set(0, total - 2);
        });
        helper.runAfterDelay(10L, () -> {
            // Each of the three slots must have turned black on its own.
            for (int slot = 0; slot < 3; slot++) {
                helper.assertTrue(setup.tank.handson$getItem(slot).is(feasts("black_tea_leaves")),
                        "slot " + slot + " black, got " + setup.tank.handson$getItem(slot));
            }
            // The lid lifted when they finished, so the slots may be taken out.
            setup.logic.tick(setup.station);
            helper.assertTrue(setup.logic.mayTake(setup.station, player,
                    SlotRef.of("ingredients", 0)),
                    "the lid lifted, they are taken out");
            helper.succeed();
        });
    }
}
