/*
 * Game tests for the culturaldelights oven, heated by a campfire under it. Each test first calls
 * oven(). That method places both blocks, wraps the oven in a PotTests.TestStation and an
 * OvenLogic, and returns them with the CulturalOven view and the absolute position. If the mod is
 * missing, oven() marks the test passed and returns null. The tests drive OvenLogic through the
 * custom actions "door", "fill" and "lay", each taking its arguments from a CompoundTag. They
 * check recipe reading, how the door gates placing, taking and baking, and how the book and laid
 * stacks spread ingredients over the nine tray slots.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CulturalOven;
import com.galtaria.handson_delight.station.KitchenOven;
import com.galtaria.handson_delight.station.OvenLogic;
import com.galtaria.handson_delight.station.OvenStation;
import com.galtaria.handson_delight.station.StationRecipes;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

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
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The oven: you open the door, lay a dish from the book, shut it, and watch it bake - nothing
 * bakes while the door is open.
 */
public final class OvenTests {

    private OvenTests() {}

    /**
     * The pie's recipe id, compared against Baking.id().toString() to pick out that one recipe.
     */
    private static final String PIE = "culturaldelights:baking/butterscotch_cinnamon_pie";

    /**
     * Looks up an item in the farmersdelight namespace by path.
     */
    private static Item farmers(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("farmersdelight", path));
    }

    /**
     * Looks up an item in the culturaldelights namespace; it is used only after the mod has been
     * checked for.
     */
    private static Item cultural(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("culturaldelights", path));
    }

    /**
     * The absolute position is kept so that tests can read the block state's OPEN property and
     * check that the block follows the door.
     */
    private record Setup(
            PotTests.TestStation station,
            OvenLogic logic,
            CulturalOven oven,
            BlockPos pos
    ) {}

    private static Setup oven(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return null;
        }
        // The oven goes at relative (1,2,1) with a campfire right below it as the heat source.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, OvenStation.OVEN.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, OvenStation.TYPE);
        CulturalOven oven = CulturalOven.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(oven != null, "the oven is a kitchen oven");
        return new Setup(station, new OvenLogic(station), oven, pos);
    }

    /**
     * Sends the "door" action with the wanted state in the "open" flag; whether the door actually
     * changes is up to OvenLogic.
     */
    private static void door(Setup setup, Player player, boolean open) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        setup.logic.onCustomAction(setup.station, player, "door", data);
    }

    /**
     * Sends the "fill" action with the recipe id under "dish". With "all" false the bread test
     * lays one set; with it true the pie test lays two, which is as many as the butter allows.
     */
    private static void fill(Setup setup, Player player, String recipe, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("dish", recipe);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, "fill", data);
    }

    /** Every loose (shapeless) oven recipe's ingredients can be laid onto the nine-place tray. */
    public static void everyLooseBakingFromItsFoodLaidOn(GameTestHelper helper) {
        // This test builds no station, so it checks for the mod itself, with the same
        // pass-and-return as oven().
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return;
        }
        // Only shapeless recipes are audited here; shaped recipes are filtered out before the
        // candidates are built.
        List<KitchenOven.Baking> loose = CulturalOven.recipesOf(helper.getLevel()).stream()
                .filter(recipe -> !recipe.isShaped())
                .toList();
        // Audits the shapeless recipes under the name "oven" against a tray of 9 places; the third
        // argument returns null for every recipe.
        StationAudit.audit(helper, "oven",
                StationRecipes.candidates(loose, KitchenOven.Baking::id, KitchenOven.Baking::ingredients),
                recipe -> null,
                9);
    }

    /** The oven reads the registry's own baking recipes and their shape. */
    public static void theOvenReadsItsRecipes(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) {
            return;
        }
        Optional<KitchenOven.Baking> own = CulturalOven.recipesOf(helper.getLevel()).stream()
                .filter(r -> r.id().toString().equals(PIE))
                .findFirst();
        // The pie must be read with five needed ingredients, a baking time above zero, and the pie
        // item as its result.
        helper.assertTrue(own.isPresent() && own.get().needed().size() == 5
                        && own.get().ticks() > 0
                        && own.get().result().is(cultural("butterscotch_cinnamon_pie")),
                "its own pie is read with five things and a time");
        // The apple-pie check runs through ifPresent, so it asserts nine ingredients only when
        // some recipe actually yields an apple pie.
        CulturalOven.recipesOf(helper.getLevel()).stream()
                .filter(r -> r.result().is(farmers("apple_pie")))
                .findFirst()
                .ifPresent(pie -> helper.assertTrue(pie.needed().size() == 9,
                        "the apple pie takes nine things, got " + pie.needed().size()));

        // The oven's update tag carries its contents.
        setup.oven.setItem(0, new ItemStack(Items.WHEAT));
        // Wheat is placed first so there are contents to send; the check is only that the update
        // tag has an "inventory" key.
        helper.assertTrue(setup.oven.blockEntity().getUpdateTag(helper.getLevel().registryAccess())
                        .contains("inventory"),
                "the oven's update carries what lies in it");
        helper.succeed();
    }

    /** With the door open the tray can be used; shut, nothing goes in or out, and an oven
     *  nobody is using is shut. */
    public static void theDoorKeepsTheTrayShut(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The player is added to the station's users before onOpen, because the later tick judges
        // the oven by who is still using it.
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        SlotRef first = SlotRef.of("ingredients", 0);

        helper.assertTrue(OvenLogic.isOpen(setup.station), "the door opens for the cook");
        helper.assertTrue(helper.getLevel().getBlockState(setup.pos)
                .getValue(BlockStateProperties.OPEN), "the block shows it open");
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.WHEAT)),
                "food goes on the open tray");

        // With the door shut, both placing into and taking from tray slot 0 are refused, even
        // though the same player is still using the station.
        door(setup, player, false);
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.WHEAT)),
                "nothing goes in through the door");
        helper.assertFalse(setup.logic.mayTake(setup.station, player, first),
                "nothing comes out through the door");

        // The door is reopened first, so the assertion that follows shows that onClose itself shut
        // it.
        door(setup, player, true);
        setup.logic.onClose(setup.station, player);
        helper.assertFalse(OvenLogic.isOpen(setup.station), "the last cook to leave shuts the door");

        // And it cannot be propped open in an empty kitchen.
        door(setup, player, true);
        // With the users cleared, one tick must close a door that was just sent open, and the
        // block's OPEN property must follow it.
        setup.station.users.clear();
        setup.logic.tick(setup.station);
        helper.assertFalse(OvenLogic.isOpen(setup.station), "an oven left alone is shut");
        helper.assertFalse(helper.getLevel().getBlockState(setup.pos)
                .getValue(BlockStateProperties.OPEN), "the block shows it shut");
        helper.succeed();
    }

    /** Bread laid from the book bakes only while the door is shut, and waits behind the door
     *  once done. */
    public static void breadBakesWithTheDoorShut(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        // Five wheat go in; bread takes three, so laying one set (all=false) must leave 5 − 3 = 2
        // in the inventory.
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT, 5));
        fill(setup, player, "farmersdelight:bread_from_wheat", false);
        helper.assertTrue(setup.oven.item(0).is(Items.WHEAT)
                        && setup.oven.item(2).is(Items.WHEAT),
                "the book laid the wheat");
        helper.assertTrue(player.getInventory().countItem(Items.WHEAT) == 2,
                "one set of three from the inventory");

        // From here on the helper calls OvenLogic.tick every game tick until the test ends, so
        // progress builds only through these calls.
        helper.onEachTick(() -> setup.logic.tick(setup.station));
        // With the door still open, at most a tick of progress may slip in.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(setup.oven.ticks() <= 1,
                    "nothing bakes with the door open, got " + setup.oven.ticks());
            door(setup, player, false);
        });
        // Twenty ticks after the door shuts, progress must be above zero.
        helper.runAfterDelay(60L, () -> helper.assertTrue(setup.oven.ticks() > 0,
                "it bakes with the door shut"));
        helper.runAfterDelay(300L, () -> {
            // By tick 300 the bread sits in SERVED_SLOT, slot 0 of the tray is empty, and taking
            // it is refused until the door opens.
            ItemStack served = setup.station.state().getItem(OvenStation.SERVED_SLOT);
            helper.assertTrue(served.is(Items.BREAD), "bread is baked, got " + served);
            helper.assertTrue(setup.oven.item(0).isEmpty(), "the wheat went into it");
            // The bread waits in the oven; the door is what lets it out.
            helper.assertFalse(setup.logic.mayTake(setup.station, player, OvenStation.SERVED_SLOT),
                    "the bread waits behind the door");
            door(setup, player, true);
            helper.assertTrue(setup.logic.mayTake(setup.station, player, OvenStation.SERVED_SLOT),
                    "the open door gives it");
            helper.succeed();
        });
    }

    /** The Butterscotch Cinnamon Pie is laid from the book out of the inventory, two sets at
     *  once. */
    public static void aPieIsLaidOutFromTheBook(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        // Two pies' worth and a spare stick in the inventory.
        player.getInventory().setItem(0, new ItemStack(cultural("cinnamon"), 7));
        player.getInventory().setItem(1, new ItemStack(cultural("butter"), 2));
        player.getInventory().setItem(2, new ItemStack(farmers("pie_crust"), 3));

        fill(setup, player, "culturaldelights:baking/butterscotch_cinnamon_pie", true);

        // Two of each in the recipe's five places.
        int[] counts = new int[9];
        // Reads the count in each of the nine tray slots; the pie must fill only the first five,
        // two to a place.
        for (int slot = 0; slot < counts.length; slot++) {
            counts[slot] = setup.oven.item(slot).getCount();
        }
        helper.assertTrue(Arrays.equals(counts, new int[]{2, 2, 2, 2, 2, 0, 0, 0, 0}),
                "two sets in five places, got " + Arrays.toString(counts));
        helper.assertTrue(player.getInventory().countItem(cultural("cinnamon")) == 1
                        && player.getInventory().countItem(cultural("butter")) == 0,
                "the inventory gave two sets");

        // The laid tray matches the pie.
        Optional<KitchenOven.Baking> making = KitchenOven.matching(
                CulturalOven.recipesOf(helper.getLevel()), setup.station.state().getItems("ingredients"));
        helper.assertTrue(making.isPresent() && making.get().id().toString().equals(PIE),
                "the tray makes the pie");

        // Laying the last cinnamon from the inventory stacks it onto the cinnamon.
        CompoundTag lay = new CompoundTag();
        // Lays from inventory slot 0, the one spare cinnamon. It must join tray slot 0, going from
        // 2 to 3, instead of taking an empty place.
        lay.putInt("from", 0);
        setup.logic.onCustomAction(setup.station, player, "lay", lay);
        helper.assertTrue(setup.oven.item(0).is(cultural("cinnamon"))
                        && setup.oven.item(0).getCount() == 3,
                "the last cinnamon went onto the cinnamon, got " + setup.oven.item(0));

        helper.succeed();
    }

    /** A stack laid from the inventory is shared out one a place for the recipe it fits. */
    public static void aStackIsSharedOutForItsRecipe(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        // Exactly one pie's worth: 3 cinnamon in one stack, plus 1 butter and 1 crust.
        player.getInventory().setItem(0, new ItemStack(cultural("cinnamon"), 3));
        player.getInventory().setItem(1, new ItemStack(cultural("butter"), 1));
        player.getInventory().setItem(2, new ItemStack(farmers("pie_crust"), 1));

        // Lays inventory slots 0, 1 and 2 in turn, each as a separate "lay" action.
        for (int from = 0; from < 3; from++) {
            CompoundTag lay = new CompoundTag();
            lay.putInt("from", from);
            setup.logic.onCustomAction(setup.station, player, "lay", lay);
        }
        Optional<KitchenOven.Baking> making = KitchenOven.matching(
                CulturalOven.recipesOf(helper.getLevel()), setup.station.state().getItems("ingredients"));
        helper.assertTrue(making.isPresent() && making.get().id().toString().equals(PIE),
                "the stack was shared out into the pie");
        // Counts tray places holding exactly one cinnamon; a count of three shows the stack of 3
        // was split one per place instead of being put down as a whole.
        int sticks = 0;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack there = setup.oven.item(slot);
            sticks += there.is(cultural("cinnamon")) && there.getCount() == 1 ? 1 : 0;
        }
        helper.assertTrue(sticks == 3, "one stick a place, three places, got " + sticks);
        helper.succeed();
    }
}
