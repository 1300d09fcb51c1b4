/*
 * End-to-end game tests for the Extra Delight vat, driven through EdVatLogic and a TestStation as
 * a player would drive it. vat() builds the vat on stone with clear air above, where the lid block
 * goes, and returns null after passing the test when the vat integration is absent. cook() and
 * leave() open and close the station around each player's actions. agedTo() advances aging by
 * rewriting the saved cookTime, and tests schedule checks with runAfterDelay so each stage can run
 * its ticks between them. Slot numbers used on the vat are 6 for bowls, 7 for the stage item and
 * 10 for output.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.station.EdVatLogic;
import com.galtaria.handson_delight.station.EdVatStation;
import com.galtaria.handson_delight.station.KitchenEdVat;
import com.galtaria.handson_delight.station.StationRecipes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;

/**
 * The Extra Delight vat, end to end over the real thing: real water poured in, real ingredients
 * dropped, real ticks aged, real lid put on and taken off, the bowls drawn back.
 */
public final class EdVatTests{

    /**
     * Recipe id of the two-stage sauerkraut aging, used both to find the recipe and as the "dish"
     * of a fill action.
     */
    private static final String SAUERKRAUT = "extradelight:vat/sauerkraut_item";

    private EdVatTests(){}

    /**
     * Looks up an item in the extradelight namespace by its path.
     */
    private static Item extra(String path){
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("extradelight", path));
    }

    /**
     * Keeps the vat's absolute position alongside the station so lidOn can inspect the block above
     * it.
     */
    private record Setup(PotTests.TestStation station, EdVatLogic logic, KitchenEdVat vat, BlockPos pos) {}

    /**
     * access() being null means the vat integration is unavailable; the test is then marked passed
     * and null tells the caller to stop.
     */
    private static Setup vat(GameTestHelper helper){
        if(KitchenEdVat.access() == null){
            helper.succeed();
            return null;
        }
        // Stone below gives the vat a solid base, and the air above leaves room for the lid, which
        // lives there as a block.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, KitchenEdVat.vat());
        helper.setBlock(at.above(), Blocks.AIR);

        BlockPos pos = helper.absolutePos(at);
        var station = new PotTests.TestStation(helper.getLevel(), pos, EdVatStation.TYPE);
        KitchenEdVat vat = KitchenEdVat.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(vat != null, "the vat is a kitchen vat");
        return new Setup(station, new EdVatLogic(station), vat, pos);
    }

    /**
     * The player is added to the station's users before onOpen, and leave() removes them only
     * after onClose, so the logic sees the player as a user during both calls.
     */
    private static Player cook(Setup setup, GameTestHelper helper){
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        return player;
    }

    private static void leave(Setup setup, Player player){
        setup.logic.onClose(setup.station, player);
        setup.station.users.remove(player);
    }

    /**
     * Packs the source inventory slot as "from" and the "all" flag into the action's data tag; a
     * negative from does not name an inventory slot.
     */
    private static void action(Setup setup, Player player, String action, int from, boolean all){
        CompoundTag data = new CompoundTag();
        data.putInt("from", from);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, action, data);
    }

    private static void fill(Setup setup, Player player, String recipe){
        CompoundTag data = new CompoundTag();
        data.putString("dish", recipe);
        setup.logic.onCustomAction(setup.station, player, "fill", data);
    }

    /** sets the vat's cook time to this many ticks by saving and reloading it */
    private static void agedTo(GameTestHelper helper, Setup setup, int ticks){
        // Aging time can't be set directly, so the block entity is saved to NBT with its
        // "cookTime" overwritten and loaded back from that tag.
        BlockEntity entity = setup.vat.handson$entity();
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        // Saving with the level's registries keeps the item stacks and fluid intact across the
        // round trip.
        CompoundTag tag = entity.saveWithoutMetadata(registries);
        tag.putInt("cookTime", ticks);
        entity.loadWithComponents(tag, registries);
    }

    /**
     * Whether the lid is on is read from the world at the vat's position, not from the vat's
     * inventory.
     */
    private static boolean lidOn(GameTestHelper helper, Setup setup){
        return KitchenEdVat.lidOn(helper.getLevel(), setup.pos);
    }

    public static void everyEdAgingFromItsFoodDroppedIn(GameTestHelper helper){
        if(KitchenEdVat.access() == null){
            helper.succeed();
            return;
        }
        // Each aging recipe becomes an audit candidate from its id and ingredients, with its fluid
        // passed alongside.
        StationAudit.audit(helper, "ed_vat",
            StationRecipes.candidates(KitchenEdVat.recipes(helper.getLevel()),
                KitchenEdVat.Aging::id, KitchenEdVat.Aging::ingredients),
            recipe -> recipe.fluid(), 6);
    }

    public static void theEdVatReadsItsRecipes(GameTestHelper helper){
        Setup setup = vat(helper);
        if(setup == null) return;

        List<KitchenEdVat.Aging> recipes = KitchenEdVat.recipes(helper.getLevel());
        // At least 23 recipes must be read, not exactly 23, so additional data does not break the
        // test.
        helper.assertTrue(recipes.size() >= 23, "the vat's 23 recipes are read, got " + recipes.size());

        Optional<KitchenEdVat.Aging> kraut = recipes.stream()
            .filter(recipe -> recipe.id().toString().equals(SAUERKRAUT)).findFirst();
        // Sauerkraut takes two ingredients, 250 of water and a container of two bowls.
        helper.assertTrue(kraut.isPresent() && kraut.get().ingredients().size() == 2
            && kraut.get().takes(Fluids.WATER, 250)
            && kraut.get().container().is(Items.BOWL) && kraut.get().container().getCount() == 2,
            "sauerkraut is read: " + kraut);

        // Stage 0 wants an item, ages open for 1000 ticks; stage 1 wants no item and ages under
        // the lid.
        List<KitchenEdVat.Stage> stages = kraut.get().stages();
        helper.assertTrue(stages.size() == 2
            && stages.get(0).wantsItem() && !stages.get(0).lid() && stages.get(0).ticks() == 1000
            && !stages.get(1).wantsItem() && stages.get(1).lid(),
            "salted open, then a week under the lid: " + stages);

        helper.assertTrue(KitchenEdVat.isStageItem(recipes, new ItemStack(extra("salt"))),
            "salt is a stage's thing");
        helper.assertTrue(KitchenEdVat.isContainer(recipes, new ItemStack(Items.BOWL)), "a bowl is a container");
        helper.assertTrue(KitchenEdVat.isLid(new ItemStack(KitchenEdVat.lid())), "the lid is Extra Delight's");
        helper.succeed();
    }

    /** the vat is a tank: water in, water shown, water back out */
    public static void liquidIsPouredAndDrawnBack(GameTestHelper helper){
        Setup setup = vat(helper);
        if(setup == null) return;
        Player player = cook(setup, helper);

        player.getInventory().setItem(0, new ItemStack(Items.WATER_BUCKET));
        // Pouring from slot 0 empties the bucket: the vat must then hold 1000 of water and the
        // player an empty bucket.
        action(setup, player, "put", 0, false);
        helper.assertTrue(setup.vat.handson$fluid().isSame(Fluids.WATER)
            && setup.vat.handson$amount() == 1000,
            "a bucket of water in the vat, got " + setup.vat.handson$amount());
        helper.assertTrue(player.getInventory().countItem(Items.BUCKET) == 1, "the bucket came back empty");
        helper.assertTrue(setup.station.state().getTank("brew").amount() > 0,
            "the water shows in the vat");

        // Scooping uses whichever slot holds the empty bucket, which must come back full while the
        // vat drops to 0.
        action(setup, player, "scoop",
            player.getInventory().findSlotMatchingItem(new ItemStack(Items.BUCKET)), false);
        helper.assertTrue(setup.vat.handson$amount() == 0
            && player.getInventory().countItem(Items.WATER_BUCKET) == 1,
            "the water drawn back into the bucket");
        helper.succeed();
    }

    /**
     * A salting stage that takes salt and no bowls, aging with its lid off, then under the lid
     * the station puts on, served into the cook's own bowls.
     */
    public static void sauerkrautAgesInItsStagesAndIsDrawnIntoBowls(GameTestHelper helper){
        Setup setup = vat(helper);
        if(setup == null) return;
        // The lid starts on the vat as a block, so opening the station must lift it and set it
        // aside.
        helper.setBlock(new BlockPos(1, 3, 1), KitchenEdVat.lid());

        Player player = cook(setup, helper);
        helper.assertTrue(!lidOn(helper, setup) && !setup.vat.handson$lidAside().isEmpty(),
            "the lid came off for the cook, set aside");

        player.getInventory().setItem(0, new ItemStack(Items.WATER_BUCKET));
        player.getInventory().setItem(1, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("farmersdelight:cabbage")), 2));
        player.getInventory().setItem(2, new ItemStack(extra("salt"), 3));
        // The fill pulls water, cabbage and salt for SAUERKRAUT from the player's inventory.
        fill(setup, player, SAUERKRAUT);

        // Only one of the three salts goes into stage slot 7, and at least the recipe's 250 of
        // water is in the tank.
        helper.assertTrue(setup.vat.handson$amount() >= 250 && setup.vat.handson$item(7).is(extra("salt"))
            && setup.vat.handson$item(7).getCount() == 1, "water and one salt went in");
        // The recipe's bowls are not taken at fill time; slot 6 stays empty.
        helper.assertTrue(setup.vat.handson$item(6).isEmpty(), "no bowls went in");

        // Stage 0 ages open, so closing the station leaves the lid off and hands the set-aside lid
        // to the player.
        leave(setup, player);
        helper.assertFalse(lidOn(helper, setup), "the salting stage ages open: the lid stays off");
        helper.assertTrue(setup.vat.handson$lidAside().isEmpty()
            && player.getInventory().countItem(extra("lid")) == 1, "the lid went to the cook");

        // Tick 5 confirms aging started without bowls, then sets cookTime to 999, one below stage
        // 0's 1000 ticks, so it finishes before tick 10.
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(setup.vat.handson$time() > 0, "the first stage ages without bowls, got "
                + setup.vat.handson$time());
            agedTo(helper, setup, 999);
        });
        // By tick 10 the vat must be on stage 1 with the salt consumed.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(setup.vat.handson$stage() == 1 && setup.vat.handson$item(7).isEmpty(),
                "the salting stage is done and its salt used, stage " + setup.vat.handson$stage());

            // A second visit with a lid in the inventory: on leaving, the station puts that lid on
            // because stage 1 wants it.
            Player back = cook(setup, helper);
            back.getInventory().setItem(0, new ItemStack(extra("lid")));
            leave(setup, back);
            helper.assertTrue(lidOn(helper, setup) && back.getInventory().countItem(extra("lid")) == 0,
                "the station put the cook's lid on for the stage that wants it");
        });
        // Tick 15 checks it ages under the lid, then jumps cookTime to 167999 so the lidded stage
        // ends before tick 22.
        helper.runAfterDelay(15, () -> {
            helper.assertTrue(setup.vat.handson$time() > 0, "it ages under the lid");
            agedTo(helper, setup, 167999);
        });
        // Finished servings wait in the vat itself rather than in output slot 10, since no bowls
        // were ever loaded.
        helper.runAfterDelay(22, () -> {
            helper.assertTrue(setup.vat.handson$servings().is(extra("sauerkraut_item"))
                && setup.vat.handson$servings().getCount() == 2,
                "the sauerkraut waits in the vat, got " + setup.vat.handson$servings());
            helper.assertTrue(setup.vat.handson$item(10).isEmpty(), "nothing in the output");

            // Opening the station lifts the lid again, which stops aging while the cook is there.
            Player cook = cook(setup, helper);
            helper.assertFalse(lidOn(helper, setup), "the lid comes off for the cook: nothing ages");

            // taking from -1, an empty hand, draws nothing
            cook.getInventory().setItem(4, new ItemStack(Items.BOWL, 3));
            // From -1 names no slot, so nothing is drawn even though slot 4 holds bowls.
            action(setup, cook, "take", -1, true);
            helper.assertTrue(cook.getInventory().countItem(extra("sauerkraut_item")) == 0,
                "an empty hand draws nothing");

            // Drawing from slot 4 with all set fills two of the three bowls with the two servings,
            // leaving 1 bowl.
            action(setup, cook, "take", 4, true);
            helper.assertTrue(cook.getInventory().countItem(extra("sauerkraut_item")) == 2
                && cook.getInventory().countItem(Items.BOWL) == 1,
                "both servings drawn into two of the bowls");

            // With the last user gone and nothing more to age, the set-aside lid is put back on.
            leave(setup, cook);
            helper.assertTrue(lidOn(helper, setup), "the lid goes back on behind the last cook");
            helper.succeed();
        });
    }

    /**
     * Exercises the "lid" action as a toggle and how the lid state controls placing ingredients.
     */
    public static void theEdLidIsABlockOnTheVat(GameTestHelper helper){
        Setup setup = vat(helper);
        if(setup == null) return;
        Player player = cook(setup, helper);

        // the vat is open: ingredients go in, bowls and salt do not
        SlotRef first = SlotRef.of("ingredients", 0);
        ItemStack cabbage = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("farmersdelight:cabbage")));
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, first, cabbage),
            "a cabbage goes into the open vat");
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.BOWL)),
            "a bowl never goes in");
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, new ItemStack(extra("salt"))),
            "salt goes to the stage place");

        // no lid to put on: the click does nothing
        action(setup, player, "lid", -2, false);
        // With no lid in the inventory and the lid already set aside on opening, the click leaves
        // the vat open.
        helper.assertFalse(lidOn(helper, setup), "no lid to put on");

        // put on: the cook's lid goes down as a block and the vat closes
        player.getInventory().setItem(3, new ItemStack(extra("lid")));
        // With a lid in slot 3 the same action places it as a block and takes it from the
        // inventory.
        action(setup, player, "lid", -2, false);
        helper.assertTrue(lidOn(helper, setup)
            && player.getInventory().countItem(extra("lid")) == 0, "the cook's lid went on");
        // A lidded vat accepts no ingredients.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, cabbage),
            "nothing goes in through the lid");

        // take off: a click lifts it and sets it aside
        action(setup, player, "lid", -2, false);
        // Clicking again lifts the lid into the set-aside slot instead of giving it to the player.
        helper.assertTrue(!lidOn(helper, setup) && !setup.vat.handson$lidAside().isEmpty(),
            "a click lifts it and sets it aside");

        // leaving with nothing aging: the lid set aside goes back on, as it was
        leave(setup, player);
        // Nothing is aging, so leaving restores the lid to the block above and empties the
        // set-aside slot.
        helper.assertTrue(lidOn(helper, setup) && setup.vat.handson$lidAside().isEmpty(),
            "nothing ages: it goes back on as it was");
        helper.succeed();
    }

    /** Extra Delight's containers live in Extra Delight's slot and behave as before */
    public static void edContainersInTheirSlotWorkAsBefore(GameTestHelper helper){
        // Drives the vat through its own methods with no player, the way Extra Delight's own
        // handling would.
        Setup setup = vat(helper);
        if(setup == null) return;
        Item cabbage = BuiltInRegistries.ITEM.get(ResourceLocation.parse("farmersdelight:cabbage"));

        // Pours straight into the vat, skipping any player inventory.
        setup.vat.handson$pour(new ItemStack(Items.WATER_BUCKET));
        setup.vat.handson$setItem(0, new ItemStack(cabbage));
        setup.vat.handson$setItem(1, new ItemStack(cabbage));
        setup.vat.handson$setItem(7, new ItemStack(extra("salt")));
        // Two bowls preloaded in slot 6 mean the finished sauerkraut goes straight to output slot
        // 10 instead of waiting as servings.
        setup.vat.handson$setItem(6, new ItemStack(Items.BOWL, 2));

        // Same timing as the sauerkraut test: 999 at tick 3 finishes the salting stage, the lid
        // block at tick 8 covers it for stage 1, and 167999 at tick 12 finishes aging by tick 20.
        helper.runAfterDelay(3, () -> agedTo(helper, setup, 999));
        helper.runAfterDelay(8, () -> helper.setBlock(new BlockPos(1, 3, 1), KitchenEdVat.lid()));
        helper.runAfterDelay(12, () -> agedTo(helper, setup, 167999));
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(setup.vat.handson$item(10).is(extra("sauerkraut_item"))
                && setup.vat.handson$item(10).getCount() == 2 && setup.vat.handson$servings().isEmpty(),
                "sauerkraut in the output, got " + setup.vat.handson$item(10));
            // Clears the output and fakes waiting servings, then refills slot 6 with bowls to
            // check that the waiting servings are drawn into bowls placed later.
            setup.vat.handson$setItem(10, ItemStack.EMPTY);
            setup.vat.handson$setServings(new ItemStack(extra("sauerkraut_item"), 2));
            setup.vat.handson$setItem(6, new ItemStack(Items.BOWL, 2));
        });
        // By tick 25 both waiting servings must have moved into the output and the servings must
        // be empty.
        helper.runAfterDelay(25, () -> {
            helper.assertTrue(setup.vat.handson$item(10).getCount() == 2 && setup.vat.handson$servings().isEmpty(),
                "the waiting sauerkraut went into the bowls put there, got "
                + setup.vat.handson$item(10));
            helper.succeed();
        });
    }
}
