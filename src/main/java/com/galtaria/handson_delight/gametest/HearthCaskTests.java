/*
 * Game tests that check Hearth and Harvest's aging cask through the kitchen keg view and the keg
 * logic. Each test builds its cask with cask(), which marks the test passed and returns null when
 * that mod is not loaded, so every test must return at once on null. Otherwise the tests drive
 * KegLogic against a PotTests.TestStation wrapped around the cask's block position, and read
 * results back through the KitchenKeg accessors. The lid is worked through the "lid" custom action
 * with an "open" flag, and sealing is read from the block's own "sealed" property. nearlyDone
 * rewrites the block entity's saved data so a test need not wait out the aging.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KegLogic;
import com.galtaria.handson_delight.station.KegStation;
import com.galtaria.handson_delight.station.KitchenKeg;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;

/** Proves the aging cask against Hearth and Harvest's own: its recipes read out of the cask as they stand. */
public final class HearthCaskTests {
    private HearthCaskTests() {}

    /**
     * Looks the item up by path in the hearthandharvest namespace through the built-in item
     * registry.
     */
    private static Item hearth(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("hearthandharvest", path));
    }

    /**
     * Builds the recipe id as text, so "red_grape_wine_aged" becomes
     * "hearthandharvest:aging/red_grape_wine_aged", the form find compares against each recipe id.
     */
    private static String recipe(String path) {
        return Identifier.fromNamespaceAndPath("hearthandharvest", "aging/" + path).toString();
    }

    /**
     * Holds what every test needs together: the station wrapper, the logic that drives it, the
     * cask view of the block entity and the cask's absolute position.
     */
    private record Setup(PotTests.TestStation station, KegLogic logic, KitchenKeg cask, BlockPos pos) {}

    /**
     * helper.succeed() is called before null is returned, so an absent mod counts as a pass and
     * not a failure.
     */
    private static Setup cask(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("hearthandharvest")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, KegStation.CASK.get());
        // helper.setBlock takes positions relative to the test structure, while the level lookups
        // below need world coordinates, so the position is converted once here.
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, KegStation.CASK_TYPE);
        KitchenKeg cask = KitchenKeg.of(helper.getLevel().getBlockEntity(pos));
        // A failed assertion throws and ends the test, so the Setup below is only built around a
        // cask that is a kitchen keg.
        helper.assertTrue(cask != null, "Hearth and Harvest's cask is a kitchen keg");
        return new Setup(station, new KegLogic(station), cask, pos);
    }

    /** Set the lid as the client asks, sealed or not. */
    private static void lid(Setup setup, Player player, boolean off) {
        // An "open" flag of true takes the lid off and false puts it on, matching the off
        // parameter.
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", off);
        setup.logic.onCustomAction(setup.station, player, "lid", data);
    }

    /** True when the cask block itself has been sealed; read through its property looked up by name. */
    private static boolean blockSealed(GameTestHelper helper, Setup setup) {
        // The property is found by name and type rather than by a direct reference. When no
        // boolean property named "sealed" exists, the block reads as unsealed.
        for (Property<?> property : helper.getLevel().getBlockState(setup.pos).getProperties()) {
            if (property.getName().equals("sealed") && property instanceof BooleanProperty sealed) {
                return helper.getLevel().getBlockState(setup.pos).getValue(sealed);
            }
        }
        return false;
    }

    /** Call the aging almost finished, so a test need not wait it out. */
    private static void nearlyDone(GameTestHelper helper, Setup setup) {
        // The block entity is saved to a tag, edited and loaded back, so the change goes through
        // its own loading path.
        BlockEntity entity = helper.getLevel().getBlockEntity(setup.pos);
        CompoundTag tag = entity.saveWithoutMetadata(helper.getLevel().registryAccess());
        int total = tag.getIntOr("AgeTimeTotal", 0);
        // This only acts when the total exceeds 8 and aging has begun. It sets the elapsed AgeTime
        // to four short of the total; a total of 24000 gives 23996. When aging has not started,
        // nothing changes.
        if (total > 8 && tag.getIntOr("AgeTime", 0) > 0) {
            tag.putInt("AgeTime", total - 4);
            entity.loadWithComponents(
                    TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
        }
    }

    /** The whole catalogue of aging recipes is read out of the cask as it stands. */
    public static void hearthCaskReadsItsRecipes(GameTestHelper helper) {
        Setup setup = cask(helper);
        if (setup == null) {
            return;
        }
        List<KitchenKeg.Fermenting> recipes = setup.cask.handson$recipes();
        // The check is only a lower bound of fifty, so adding recipes never breaks it.
        helper.assertTrue(recipes.size() >= 50, "every aging recipe, got " + recipes.size());
        KitchenKeg.Fermenting wine = find(recipes, recipe("red_grape_wine_aged"));
        // A non-empty component patch on the result means the bottle carries data beyond the plain
        // wine item.
        helper.assertTrue(wine != null && wine.ingredients().size() == 1
                && wine.resultItem().is(hearth("red_grape_wine"))
                && !wine.resultItem().getComponentsPatch().isEmpty(),
                "a red wine ages into a bottle of its next vintage");
        // Any of the three durations passes, so the length the cask reports for this recipe may
        // vary.
        helper.assertTrue(wine.ticks() == 48000 || wine.ticks() == 24000 || wine.ticks() == 12000,
                "twice its day, shorter in the dark, got " + wine.ticks());
        KitchenKeg.Fermenting jerky = find(recipes, recipe("jerky_from_rotten_flesh"));
        ItemStack salt = new ItemStack(hearth("salt"));
        ItemStack flesh = new ItemStack(Items.ROTTEN_FLESH);
        // The jerky recipe lists four ingredients and yields a stack of three.
        helper.assertTrue(jerky != null && jerky.ingredients().size() == 4
                && jerky.resultItem().getCount() == 3, "three jerky");
        // Matching counts one ingredient per place. Salt beside three single flesh matches, but
        // salt beside one stack of three flesh does not.
        helper.assertTrue(setup.cask.handson$makes(jerky, List.of(salt, flesh, flesh, flesh))
                        && !setup.cask.handson$makes(jerky,
                                List.of(salt, new ItemStack(Items.ROTTEN_FLESH, 3))),
                "salt and three rotten flesh, one a place; a stack in one place is not three");
        // The cask has no heat, holds no fluid, and does not treat a wine bottle as a vessel.
        helper.assertTrue(!setup.cask.handson$feelsWarmth()
                && setup.cask.handson$fluid() == Fluids.EMPTY
                && !setup.cask.handson$isVessel(new ItemStack(hearth("red_grape_wine"))),
                "no warmth, no liquid; a bottle goes in");
        helper.succeed();
    }

    /**
     * Returns the first recipe whose id text equals the given one, or null. A null result fails
     * the following assertion, which throws before any of its fields are read.
     */
    private static KitchenKeg.Fermenting find(List<KitchenKeg.Fermenting> recipes, String id) {
        return recipes.stream().filter(recipe -> recipe.id().toString().equals(id)).findFirst().orElse(null);
    }

    /** The lid is the seal: off it things go in, put on nothing goes in or comes out but what is done. */
    public static void hearthCaskLidIsItsSeal(GameTestHelper helper) {
        Setup setup = cask(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The tick brings the station up to date with the cask, since KegLogic.isOpen reads the
        // station and not the block.
        setup.logic.tick(setup.station);
        helper.assertTrue(Boolean.FALSE.equals(setup.cask.handson$lidOff())
                && !KegLogic.isOpen(setup.station), "a new cask stands sealed, its lid on");
        SlotRef first = SlotRef.of("ingredients", 0);
        lid(setup, player, true);
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, first,
                new ItemStack(hearth("red_grape_wine"))), "a bottle of wine goes in unsealed");
        lid(setup, player, false);
        helper.assertTrue(blockSealed(helper, setup), "the lid put on seals the block");
        // A second tick is needed after sealing. Without it, the station would still show the lid
        // off.
        setup.logic.tick(setup.station);
        helper.assertFalse(KegLogic.isOpen(setup.station), "the station shows it sealed");
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first,
                new ItemStack(hearth("red_grape_wine"))), "nothing goes in sealed");
        helper.assertFalse(setup.logic.mayTake(setup.station, player, first),
                "nothing comes out of its places sealed");
        // The served slot stays takeable while sealed, so finished drinks can be collected without
        // breaking the seal.
        helper.assertTrue(setup.logic.mayTake(setup.station, player, KegStation.SERVED_SLOT),
                "what is done is taken sealed");
        lid(setup, player, true);
        helper.assertFalse(blockSealed(helper, setup), "the lid taken off unseals it");
        // The lid was left off just above, so this checks that closing re-seals the block by
        // itself.
        setup.logic.onClose(setup.station, player);
        helper.assertTrue(blockSealed(helper, setup), "the last cook leaving seals it");
        helper.succeed();
    }

    /** The cask ages a bottle sealed, and gives up a bottle already of its next vintage. */
    public static void hearthWineAgesSealed(GameTestHelper helper) {
        Setup setup = cask(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        lid(setup, player, true);
        // The items are written straight into the station state, so onSlotChanged and the tick are
        // what move them into the cask. The check shows both bottles merged into cask slot 0 as a
        // count of two, with slot 1 left empty.
        setup.station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(hearth("red_grape_wine")));
        setup.station.state().setItem(SlotRef.of("ingredients", 1), new ItemStack(hearth("red_grape_wine")));
        setup.logic.onSlotChanged(setup.station, SlotRef.of("ingredients", 1));
        setup.logic.tick(setup.station);
        helper.assertTrue(setup.cask.handson$getItem(0).getCount() == 2
                && setup.cask.handson$getItem(1).isEmpty(), "two bottles laid together, as the cask reads one wine, got "
                + setup.cask.handson$getItem(0) + ", " + setup.cask.handson$getItem(1));
        // Putting the lid back on is what starts the aging.
        lid(setup, player, false);
        helper.runAfterDelay(4, () -> {
            // Both data values are positive only once aging has a total and some elapsed time. The
            // time is then pushed to within four ticks of done.
            helper.assertTrue(setup.cask.handson$data().get(1) > 0 && setup.cask.handson$data().get(0) > 0,
                    "it ages sealed, " + setup.cask.handson$data().get(0) + " of "
                            + setup.cask.handson$data().get(1));
            nearlyDone(helper, setup);
        });
        helper.runAfterDelay(14, () -> {
            // The tick copies the finished bottle from the cask into the station's served slot
            // before it is read.
            setup.logic.tick(setup.station);
            ItemStack served = setup.station.state().getItem(KegStation.SERVED_SLOT);
            helper.assertTrue(served.is(hearth("red_grape_wine"))
                            && !served.getComponentsPatch().isEmpty(),
                    "a bottle of its next vintage waits, got " + served);
            // Only one bottle is served per finish. The other stays in cask slot 0.
            helper.assertTrue(setup.cask.handson$getItem(0).getCount() == 1, "one bottle still ages");
            helper.assertFalse(KegLogic.isOpen(setup.station), "still sealed");
            helper.assertTrue(setup.logic.mayTake(setup.station, player, KegStation.SERVED_SLOT),
                    "taken with the lid on");
            // The served slot is emptied first and onTaken is called after it, just as a player
            // taking the bottle would. The cask's slot 5 ends up empty.
            setup.station.state().setItem(KegStation.SERVED_SLOT, ItemStack.EMPTY);
            setup.logic.onTaken(setup.station, player, KegStation.SERVED_SLOT, served);
            helper.assertTrue(setup.cask.handson$getItem(5).isEmpty(), "taken out of its result slot");
            helper.succeed();
        });
    }

    /** The book lays out jerky, salt and rotten flesh over their places, taking the lid off. */
    public static void hearthCaskBookLaysJerky(GameTestHelper helper) {
        Setup setup = cask(helper);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The lid goes on first, so the fill action has to take it off itself.
        lid(setup, player, false);
        player.getInventory().setItem(0, new ItemStack(hearth("salt"), 2));
        player.getInventory().setItem(1, new ItemStack(Items.ROTTEN_FLESH, 7));
        // "all" asks the fill action to lay out as much as the player holds. From 2 salt and 7
        // flesh, it places both salt and 6 flesh, two in each of three places, leaving one flesh.
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", recipe("jerky_from_rotten_flesh"));
        fill.putBoolean("all", true);
        setup.logic.onCustomAction(setup.station, player, "fill", fill);
        helper.assertTrue(!blockSealed(helper, setup), "the book took the lid off");
        int salt = 0;
        int places = 0;
        // Only cask slots 0 to 3 are scanned. Salt is totalled wherever it sits, while each flesh
        // place must hold exactly two.
        for (int slot = 0; slot < 4; slot++) {
            ItemStack stack = setup.cask.handson$getItem(slot);
            if (stack.is(hearth("salt"))) {
                salt += stack.getCount();
            } else if (stack.is(Items.ROTTEN_FLESH)) {
                helper.assertTrue(stack.getCount() == 2, "two rotten flesh a place, got " + stack);
                places++;
            }
        }
        helper.assertTrue(salt == 2 && places == 3, "two salt and the flesh over three places, got "
                + salt + " salt, " + places + " places");
        helper.assertTrue(player.getInventory().countItem(Items.ROTTEN_FLESH) == 1,
                "one rotten flesh left");
        helper.succeed();
    }
}
