/*
 * Game tests drive the kitchen bowl through BowlLogic with a mock player, against the mixing
 * recipes Extra Delight loads. bowl places a bowl on stone and builds a test station, returning
 * null after passing the test when extradelight is missing. cook registers and opens a player, and
 * put, fill and stirStep send the logic's "put", "fill" and "stir" actions, with "draw" sent
 * directly. stirFor keeps sending stir points and ticking the logic every tick, so the stirring
 * tests check their results in delayed callbacks. Liquids are read back through amount, and food
 * through the bowl's item places and the player's inventory.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.BowlLogic;
import com.galtaria.handson_delight.station.BowlStation;
import com.galtaria.handson_delight.station.KitchenBowl;
import com.galtaria.handson_delight.station.StationRecipes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/** The kitchen bowl, against the real Extra Delight mixes. */
public final class BowlTests {
    private BowlTests() {}

    private static final ResourceLocation MILK = ResourceLocation.withDefaultNamespace("milk");
    private static final ResourceLocation WATER = ResourceLocation.withDefaultNamespace("water");
    /**
     * Matched against each recipe's id as a string, and sent unchanged as the fill action's dish.
     */
    private static final String EGG_MIX = "extradelight:mixing/egg_mix";

    /**
     * Parses a full "namespace:path" id and looks the item up on every call.
     */
    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    private record Setup(PotTests.TestStation station, BowlLogic logic, KitchenBowl bowl, BlockPos pos) {}

    /**
     * When extradelight is not loaded the test is marked passed and null returned, so every caller
     * returns on null. Stone is set one block below relative (1, 2, 1) before the bowl goes in,
     * and the station is built at the absolute position, where the block entity is found.
     */
    private static Setup bowl(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("extradelight")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, BowlStation.BOWL.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(
                helper.getLevel(), pos, BowlStation.TYPE);
        KitchenBowl bowl = KitchenBowl.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(bowl != null, "the bowl is a kitchen bowl");
        return new Setup(station, new BowlLogic(station), bowl, pos);
    }

    /**
     * The player joins the station's users before onOpen runs, so the logic counts it as a user
     * when it opens.
     */
    private static Player cook(Setup setup, GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        return player;
    }

    /**
     * from is always written, even as -1. In these tests -1 is used with a stack set as carried on
     * the inventory menu, and 0 or more names an inventory slot. With one and separate a single
     * egg is cracked into white and yolk; without separate an egg goes in whole.
     */
    private static void put(Setup setup, Player player, int from, boolean one, boolean separate) {
        CompoundTag data = new CompoundTag();
        data.putInt("from", from);
        data.putBoolean("one", one);
        data.putBoolean("separate", separate);
        setup.logic.onCustomAction(setup.station, player, "put", data);
    }

    /**
     * dish is the recipe id string; all is false in every call shown.
     */
    private static void fill(Setup setup, Player player, String recipe, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("dish", recipe);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, "fill", data);
    }

    /** One of eight points on a circle round the centre, sent as a stir. */
    private static void stirStep(Setup setup, Player player, int step, int from) {
        // Step s gives angle s·2π/8: step 0 is (0.9, 0), step 2 is (0, 0.9), step 4 is (−0.9, 0).
        // Step 8 lands back on step 0, so any eight consecutive steps trace one full circle of
        // radius 0.9.
        float angle = step * (float) Math.PI * 2 / 8.0F;
        CompoundTag data = new CompoundTag();
        data.putFloat("x", 0.9F * Mth.cos(angle));
        data.putFloat("z", 0.9F * Mth.sin(angle));
        data.putInt("from", from);
        setup.logic.onCustomAction(setup.station, player, "stir", data);
    }

    /** Stirs two points each tick, and ticks the bowl. */
    private static void stirFor(GameTestHelper helper, Setup setup, Player player, int from) {
        // A one-element array holds the counter, because the lambda can only capture an
        // effectively final local.
        int[] step = {0};
        // Each tick sends two points, so a circle takes four ticks, and the logic is ticked by
        // hand after the stirs. The callback keeps running until the test ends.
        helper.onEachTick(() -> {
            stirStep(setup, player, step[0]++, from);
            stirStep(setup, player, step[0]++, from);
            setup.logic.tick(setup.station);
        });
    }

    /**
     * Sums every liquid entry with that fluid id, so entries of the same fluid count together and
     * an absent fluid gives 0.
     */
    private static int amount(KitchenBowl bowl, ResourceLocation fluid) {
        return bowl.handson$liquids().stream()
                .filter(liquid -> liquid.fluid().equals(fluid))
                .mapToInt(KitchenBowl.Liquid::amount).sum();
    }

    /**
     * Every mixing, audited from its food dropped in; the audit itself is
     * {@code StationAudit}'s.
     */
    public static void everyMixingFromItsFoodDroppedIn(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("extradelight")) {
            helper.succeed();
            return;
        }
        // Candidates pair each recipe with its id and item ingredients. The last function hands
        // the audit, per recipe, the list of fluids each liquid need accepts.
        StationAudit.audit(helper, "mixing bowl",
                StationRecipes.candidates(KitchenBowl.recipes(helper.getLevel()),
                        KitchenBowl.Mixing::id, KitchenBowl.Mixing::ingredients),
                recipe -> recipe.liquids().stream().map(KitchenBowl.LiquidNeed::fluids).toList(), 9);
    }

    /** The bowl reads its own recipes and names things by what they do. */
    public static void theBowlReadsItsRecipes(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        List<KitchenBowl.Mixing> recipes = KitchenBowl.recipes(helper.getLevel());
        helper.assertTrue(recipes.size() > 90, "the bowl's recipes are read, got " + recipes.size());

        Optional<KitchenBowl.Mixing> eggMix = recipes.stream()
                .filter(recipe -> recipe.id().toString().equals(EGG_MIX))
                .findFirst();
        // Egg mix must read as two item ingredients, one need that takes milk, a bowl as
        // container, a wooden spoon as utensil and eight stirs.
        helper.assertTrue(eggMix.isPresent()
                        && eggMix.get().ingredients().size() == 2
                        && eggMix.get().liquids().size() == 1
                        && eggMix.get().liquids().get(0).takes(MILK)
                        && eggMix.get().container().is(Items.BOWL)
                        && eggMix.get().utensil().test(new ItemStack(item("extradelight:wooden_spoon")))
                        && eggMix.get().stirs() == 8,
                "egg mix is read with two eggs, milk, a bowl and a spoon");

        helper.assertTrue(recipes.stream().anyMatch(recipe ->
                        recipe.result().is(item("extradelight:stiff_peaks"))
                        && recipe.ingredients().isEmpty()
                        && recipe.utensil().test(new ItemStack(item("extradelight:whisk")))),
                "stiff peaks are whisked of egg white alone");

        // A bottle is 250, since the draw test sees 1000 fall to 750, so 750 of water is three
        // bottles; lemonade fills four containers per make.
        helper.assertTrue(recipes.stream().anyMatch(recipe ->
                        recipe.result().is(item("extradelight:lemonade"))
                        && recipe.containersPer() == 4
                        && recipe.liquids().stream().anyMatch(need -> need.takes(WATER) && need.amount() == 750)),
                "lemonade takes three bottles of water");

        // all is the same list under another name; kind classifies a stack against the full recipe
        // list and this bowl.
        List<KitchenBowl.Mixing> all = recipes;
        helper.assertTrue(BowlLogic.kind(all, setup.bowl, new ItemStack(Items.EGG)) == BowlLogic.Kind.FOOD,
                "an egg is food");
        helper.assertTrue(BowlLogic.kind(all, setup.bowl, new ItemStack(item("farmersdelight:milk_bottle")))
                        == BowlLogic.Kind.LIQUID,
                "a bottle of milk is poured");
        helper.assertTrue(BowlLogic.kind(all, setup.bowl, new ItemStack(item("extradelight:wooden_spoon")))
                        == BowlLogic.Kind.UTENSIL,
                "a spoon stirs");
        helper.assertTrue(BowlLogic.kind(all, setup.bowl, new ItemStack(Items.BOWL)) == BowlLogic.Kind.CONTAINER,
                "a bowl is a container");
        helper.succeed();
    }

    /** Pour, and draw back out with an empty bottle. */
    public static void aLiquidIsPouredAndDrawnBack(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);
        // The stack is set as carried and put with from -1. A water bucket adds 1000 and leaves an
        // empty bucket carried.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        put(setup, player, -1, true, false);
        helper.assertTrue(amount(setup.bowl, WATER) == 1000,
                "a bucket of water is in the bowl, got " + setup.bowl.handson$liquids());
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET),
                "the empty bucket stays in the hand");

        player.inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 2));
        // Draw takes 250 per bottle, so 1000 − 250 = 750. The filled bottle lands in the inventory
        // as a potion, while the carried stack drops from two bottles to one.
        CompoundTag draw = new CompoundTag();
        draw.putInt("from", -1);
        setup.logic.onCustomAction(setup.station, player, "draw", draw);
        helper.assertTrue(amount(setup.bowl, WATER) == 750, "a bottle of water is drawn back");
        helper.assertTrue(player.getInventory().countItem(Items.POTION) == 1
                        && player.inventoryMenu.getCarried().getCount() == 1,
                "the water bottle went to the inventory, one empty bottle stays in the hand");

        // A spoon may not be placed among the ingredients.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player,
                        SlotRef.of("ingredients", 0),
                        new ItemStack(item("extradelight:wooden_spoon"))),
                "a spoon never lies in the bowl");
        helper.succeed();
    }

    /** An egg cracked into the bowl gives up its white. */
    public static void anEggIsCrackedForItsWhite(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);
        player.getInventory().setItem(0, new ItemStack(Items.EGG, 2));
        // With one and separate, one of the two eggs is cracked: 250 of egg white goes in, the
        // yolk goes to the player and one egg is left.
        put(setup, player, 0, true, true);
        helper.assertTrue(amount(setup.bowl, BowlLogic.EGG_WHITE) == 250, "an egg's white is in the bowl");
        helper.assertTrue(player.getInventory().countItem(item("extradelight:egg_yolk")) == 1,
                "its yolk went to the cook");
        helper.assertTrue(player.getInventory().countItem(Items.EGG) == 1, "one egg was cracked");

        // Put in without separating, an egg lies whole.
        put(setup, player, 0, false, false);
        // The egg may lie in place 0 or place 1, so both are checked.
        helper.assertTrue(setup.bowl.handson$item(0).is(Items.EGG)
                        || setup.bowl.handson$item(1).is(Items.EGG),
                "an egg put in lies whole");
        helper.succeed();
    }

    /** Circles until the mix is made. */
    public static void eggMixIsStirredByCircles(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);
        player.getInventory().setItem(0, new ItemStack(Items.EGG, 2));
        player.getInventory().setItem(1, new ItemStack(item("farmersdelight:milk_bottle")));
        player.getInventory().setItem(2, new ItemStack(item("extradelight:wooden_spoon")));
        player.getInventory().setItem(3, new ItemStack(Items.BOWL, 3));

        // Two eggs put without one go one to each place. The milk bottle from slot 1 is poured as
        // 250, and its empty bottle comes back.
        put(setup, player, 0, false, false);
        put(setup, player, 1, false, false);
        helper.assertTrue(setup.bowl.handson$item(0).getCount() == 1
                        && setup.bowl.handson$item(1).getCount() == 1,
                "the eggs lie in two places");
        helper.assertTrue(amount(setup.bowl, MILK) == 250, "the milk is poured");
        helper.assertTrue(player.getInventory().countItem(Items.GLASS_BOTTLE) == 1, "the empty bottle came back");
        // making reports the recipe that the bowl's current contents match, read before any
        // stirring.
        helper.assertTrue(setup.logic.making(helper.getLevel())
                        .map(recipe -> recipe.id().toString().equals(EGG_MIX)).orElse(false),
                "the bowl makes egg mix");

        // Stirs with the spoon from slot 2; egg mix needs eight circles.
        stirFor(helper, setup, player, 2);
        // By tick 20 about forty points, or five circles, have been sent.
        helper.runAfterDelay(20L, () -> helper.assertTrue(
                player.getInventory().countItem(item("extradelight:egg_mix")) == 0,
                "five circles are not enough"));
        // By tick 40 about eighty points, or ten circles, pass the eight needed. The bowl comes
        // from the inventory, three down to two, and both places and the milk are emptied.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(player.getInventory().countItem(item("extradelight:egg_mix")) == 1,
                    "eight circles made egg mix");
            helper.assertTrue(player.getInventory().countItem(Items.BOWL) == 2, "in a bowl from the inventory");
            helper.assertTrue(setup.bowl.handson$item(0).isEmpty()
                            && setup.bowl.handson$item(1).isEmpty()
                            && amount(setup.bowl, MILK) == 0,
                    "the eggs and the milk are used");
            helper.succeed();
        });
    }

    /** Bowlful: stir at once, wait for the bowls. */
    public static void aBowlfulIsStirredAtOnceAndWaitsForItsBowls(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);
        // Six eggs and three milk bottles make three sets of egg mix, and no bowls are in the
        // inventory yet.
        player.getInventory().setItem(0, new ItemStack(Items.EGG, 6));
        player.getInventory().setItem(1, new ItemStack(item("farmersdelight:milk_bottle"), 3));
        player.getInventory().setItem(2, new ItemStack(item("extradelight:wooden_spoon")));

        put(setup, player, 0, false, false);
        put(setup, player, 1, false, false);
        Optional<KitchenBowl.Mixing> making = setup.logic.making(helper.getLevel());
        // stirsFor gives the circles for three sets at once: 14, against 8 for one.
        helper.assertTrue(making.isPresent() && BowlLogic.stirsFor(making.get(), 3) == 14,
                "three sets take fourteen circles");

        stirFor(helper, setup, player, 2);
        // By tick 70 about 140 points, or 17 circles, pass 14, yet nothing is made; the station
        // state's "wants" names the missing container. The three bowls are handed over here.
        helper.runAfterDelay(70L, () -> {
            helper.assertTrue(player.getInventory().countItem(item("extradelight:egg_mix")) == 0,
                    "nothing without a bowl");
            helper.assertTrue(setup.station.state().data().getString("wants").equals("minecraft:bowl"),
                    "the bowlful asks for bowls");
            player.getInventory().setItem(3, new ItemStack(Items.BOWL, 3));
        });
        // Twenty ticks after the bowls arrive, all three mixes are made, using all three bowls.
        helper.runAfterDelay(90L, () -> {
            helper.assertTrue(player.getInventory().countItem(item("extradelight:egg_mix")) == 3,
                    "all three were made, got " + player.getInventory().countItem(item("extradelight:egg_mix")));
            helper.assertTrue(player.getInventory().countItem(Items.BOWL) == 0, "in the three bowls");
            helper.succeed();
        });
    }

    /** The wrong tool moves nothing. */
    public static void theWrongUtensilStirsNothing(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);
        player.getInventory().setItem(0, new ItemStack(item("farmersdelight:milk_bottle")));
        player.getInventory().setItem(1, new ItemStack(item("extradelight:wooden_spoon")));
        player.getInventory().setItem(2, new ItemStack(Items.BOWL));
        // Only the milk is poured; the spoon in slot 1 then does the stirring.
        put(setup, player, 0, false, false);

        stirFor(helper, setup, player, 1);
        helper.runAfterDelay(30L, () -> {
            // After about sixty points the bowl's stir count is still zero and no whipped cream is
            // made.
            helper.assertTrue(setup.bowl.handson$stirs() == 0
                            && player.getInventory().countItem(item("extradelight:whipped_cream")) == 0,
                    "a spoon does not whip cream");
            helper.succeed();
        });
    }

    /** The book places the ingredients and pours through. */
    public static void theBookFillsFoodAndLiquids(GameTestHelper helper) {
        Setup setup = bowl(helper);
        if (setup == null) return;
        Player player = cook(setup, helper);
        player.getInventory().setItem(0, new ItemStack(Items.EGG, 5));
        player.getInventory().setItem(1, new ItemStack(item("farmersdelight:milk_bottle"), 2));

        // Filling egg mix with all false puts two of the five eggs into places 0 and 1 and pours
        // one of the two milk bottles, returning one glass bottle.
        fill(setup, player, EGG_MIX, false);
        helper.assertTrue(setup.bowl.handson$item(0).is(Items.EGG)
                        && setup.bowl.handson$item(1).is(Items.EGG),
                "two eggs went in");
        helper.assertTrue(amount(setup.bowl, MILK) == 250 && player.getInventory().countItem(Items.GLASS_BOTTLE) == 1,
                "one bottle of milk was poured");
        // "poured_n" in the station state is read with a default of 0; one pour here gives 1.
        helper.assertTrue(setup.station.state().data().getInt("poured_n") == 1,
                "the pouring is told to the clients");

        // Stiff peaks take egg white alone, in a second bowl beside the first.
        Setup peaks = bowlBeside(helper, setup);
        Player other = cook(peaks, helper);
        other.getInventory().setItem(0, new ItemStack(Items.EGG, 2));
        Optional<KitchenBowl.Mixing> stiff = KitchenBowl.recipes(helper.getLevel()).stream()
                .filter(recipe -> recipe.result().is(item("extradelight:stiff_peaks")))
                .findFirst();
        helper.assertTrue(stiff.isPresent(), "stiff peaks are there");
        // Stiff peaks has no item ingredients, so filling it cracks one of the two eggs for its
        // 250 of white.
        fill(peaks, other, stiff.get().id().toString(), false);
        // A whole egg is cracked for its white on the way in.
        helper.assertTrue(amount(peaks.bowl, BowlLogic.EGG_WHITE) == 250, "an egg was cracked for its white");
        helper.assertTrue(other.getInventory().countItem(item("extradelight:egg_yolk")) == 1
                        && other.getInventory().countItem(Items.EGG) == 1,
                "its yolk went to the cook");
        helper.succeed();
    }

    /**
     * Places a second bowl on stone at relative (3, 2, 1), two blocks along x from the first, with
     * its own station and logic. Unlike bowl, it does not check for extradelight or assert the
     * block entity, so it is only called after bowl has returned a setup.
     */
    private static Setup bowlBeside(GameTestHelper helper, Setup first) {
        BlockPos at = new BlockPos(3, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, BowlStation.BOWL.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(
                helper.getLevel(), pos, BowlStation.TYPE);
        KitchenBowl bowl = KitchenBowl.of(helper.getLevel().getBlockEntity(pos));
        return new Setup(station, new BowlLogic(station), bowl, pos);
    }
}
