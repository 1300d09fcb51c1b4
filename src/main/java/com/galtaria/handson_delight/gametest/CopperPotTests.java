/*
 * Game tests for a copper cooking pot that is checked only when the "minersdelight" pack is
 * loaded. Every test first calls pot(helper). That call either marks the test passed and returns
 * null, or places a campfire with the pot on it and returns the pot's station, its PotLogic and
 * its KitchenPot view. The tests then drive the pot in one of three ways: through station slots,
 * through PotLogic custom actions ("stir", "fill"), or through a hopper. They check the result
 * through the KitchenPot accessors.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** An adopted pack's kitchen vessel: a pot that is read as one. */
public final class CopperPotTests {

    /**
     * Registry id of the copper cup. It is used both as an item that mayPlace must refuse and as
     * the container the pot must accept.
     */
    private static final ResourceLocation CUP =
            ResourceLocation.fromNamespaceAndPath("minersdelight", "copper_cup");

    private CopperPotTests() {}

    /**
     * The copper pot places as a plain kitchen pot: four ingredient slots,
     * one served slot, and the served slot is the <em>pot's own</em> output.
     * And an unloaded pack is simply not a feature.
     */
    public static void theCopperPotHoldsFourIngredients(GameTestHelper helper) {
        var setup = pot(helper);
        if (setup == null) return;                  // pack not loaded: test already passed
        var station = setup.station();

        // A failed assertTrue throws, which ends the test there.
        helper.assertTrue(setup.pot().handson$slots() == 4, "four ingredient slots");
        // The item is written through the station state at ingredient index 3 and read back from
        // the pot's own index 3. This proves both views share one storage.
        station.state().setItem(SlotRef.of("ingredients", 3), new ItemStack(Items.CARROT, 2));
        helper.assertTrue(setup.pot().handson$getItem(3).is(Items.CARROT),
                "the station's slots are the pot's own");

        // Pot index 6 is written directly, and the station's SERVED_SLOT must then show it. This
        // ties the station's served slot to that pot index.
        setup.pot().handson$setItem(6, new ItemStack(Items.BOWL));
        helper.assertTrue(station.state().getItem(CookingPotStation.SERVED_SLOT).is(Items.BOWL),
                "served is the pot's output slot");

        // A copper cup is not an ingredient.
        helper.assertFalse(setup.logic().mayPlace(station, helper.makeMockPlayer(GameType.CREATIVE),
                        SlotRef.of("ingredients", 0), new ItemStack(BuiltInRegistries.ITEM.get(CUP))),
                "a copper cup does not go into the soup");
        helper.succeed();
    }

    /**
     * Cooking to the end: a stirred copper pot serves its whole batch in
     * copper cups.
     */
    public static void aStirredCopperPotCooksTheBatchInCups(GameTestHelper helper) {
        var setup = pot(helper);
        if (setup == null) return;

        // Two of each of three ingredients. The check at tick 300 expects two servings from this.
        setup.pot().handson$setItem(0, new ItemStack(Items.BEEF, 2));
        setup.pot().handson$setItem(1, new ItemStack(Items.CARROT, 2));
        setup.pot().handson$setItem(2, new ItemStack(Items.POTATO, 2));
        var cook = helper.makeMockPlayer(GameType.CREATIVE);

        // Stir once a second until the batch is checked.
        for (int t = 0; t < 300; t += 20) {
            // The loop schedules stirs at ticks 0, 20, …, 280: fifteen stirs, the last one 20
            // ticks before the check. Each stir is given an empty tag.
            helper.runAfterDelay(t, () -> setup.logic().onCustomAction(setup.station(), cook, "stir",
                    new CompoundTag()));
        }
        // A count of 4 means both servings were served together at two cups each. The "_cup" path
        // suffix is checked instead of one fixed item id.
        helper.runAfterDelay(300, () -> {
            ItemStack meal = setup.pot().handson$meal();
            helper.assertTrue(meal.getCount() == 4,
                    "both servings come out together, two cups each, got " + meal);
            helper.assertTrue(BuiltInRegistries.ITEM.getKey(meal.getItem()).getPath().endsWith("_cup"),
                    "a stew in a copper cup, got " + meal);
            helper.assertTrue(setup.pot().handson$getItem(0).isEmpty(), "out of all the ingredients");
            // The cup must be a valid serving container for this pot.
            helper.assertTrue(setup.pot().handson$isContainerValid(new ItemStack(BuiltInRegistries.ITEM.get(CUP))),
                    "served in copper cups");
            helper.succeed();
        });
    }

    /** A hopper feeds the copper pot, and it cooks a serving with nobody stirring. */
    public static void aHopperFedCopperPotCooksByItself(GameTestHelper helper) {
        var setup = pot(helper);
        if (setup == null) return;

        // Directly above the copper pot, which is at station-relative (1, 2, 1).
        BlockPos hopperPos = new BlockPos(1, 3, 1);
        // A hopper's default block state faces down, so it pushes its items into the pot below it.
        helper.setBlock(hopperPos, Blocks.HOPPER);
        var hopper = (HopperBlockEntity) helper.getBlockEntity(hopperPos);
        // One of each ingredient, which is enough for a single serving. No stir is ever scheduled
        // in this test.
        hopper.setItem(0, new ItemStack(Items.BEEF, 1));
        hopper.setItem(1, new ItemStack(Items.CARROT, 1));
        hopper.setItem(2, new ItemStack(Items.POTATO, 1));

        // After 270 ticks the pot must hold one serving of two cups, so the hopper feed and the
        // cooking ran with no player action.
        helper.runAfterDelay(270, () -> {
            helper.assertTrue(setup.pot().handson$meal().getCount() == 2,
                    "one serving, two cups, with nobody stirring, got " + setup.pot().handson$meal());
            helper.succeed();
        });
    }

    /**
     * A dish with more than four ingredients cannot be filled into a pot of
     * four slots, so none of its ingredients go in.
     */
    public static void aDishOfMoreThanFourIsNotFilledIn(GameTestHelper helper) {
        var setup = pot(helper);
        if (setup == null) return;
        var cook = helper.makeMockPlayer(GameType.CREATIVE);

        // Takes the first cooking recipe with more than four non-empty ingredients. If no loaded
        // recipe has that many, the test passes with nothing to check.
        var big = Platform.INSTANCE.cookingRecipes(helper.getLevel()).stream()
                .filter(r -> r.value().getIngredients().stream()
                        .filter(i -> !i.isEmpty()).count() > 4L)
                .findFirst();
        if (big.isEmpty()) { helper.succeed(); return; }

        // slot advances only for ingredients that resolve to at least one item. The cook gets four
        // of each ingredient's first matching item in consecutive inventory slots from 0.
        int slot = 0;
        for (Ingredient ingredient : big.get().value().getIngredients()) {
            if (!ingredient.isEmpty() && ingredient.getItems().length > 0) {
                cook.getInventory().setItem(slot++, ingredient.getItems()[0].copyWithCount(4));
            }
        }

        // The fill action names the dish by its recipe id under the "dish" key.
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", big.get().id().toString());
        setup.logic().onCustomAction(setup.station(), cook, "fill", fill);

        // All four ingredient slots must still be empty. The fill either places everything or
        // nothing, never a part.
        for (int i = 0; i < 4; i++) {
            helper.assertTrue(setup.pot().handson$getItem(i).isEmpty(),
                    big.get().id() + " does not go into a pot of four");
        }
        helper.succeed();
    }

    /**
     * Bundles what each test needs: the station, the logic built on it, and the block entity read
     * as a KitchenPot.
     */
    private record Setup(PotTests.TestStation station, PotLogic logic, KitchenPot pot) {}

    /**
     * Returns null after calling succeed when the pack is absent, so callers must return at once.
     * Otherwise the pot is never null, because the assertion on it would throw first.
     */
    private static Setup pot(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("minersdelight")) {
            helper.succeed();
            return null;
        }
        // The campfire is at relative (1, 1, 1) and the pot goes on top at (1, 2, 1). The station
        // needs the absolute position, hence absolutePos.
        BlockPos firePos = new BlockPos(1, 1, 1);
        helper.setBlock(firePos, Blocks.CAMPFIRE);
        helper.setBlock(firePos.above(), FarmersDelightContent.COPPER_POT.get());

        BlockPos potPos = helper.absolutePos(firePos.above());
        var station = new PotTests.TestStation(helper.getLevel(), potPos, CookingPotStation.COPPER_TYPE);
        var pot = KitchenPot.of(helper.getLevel().getBlockEntity(potPos));
        helper.assertTrue(pot != null, "the copper pot is a kitchen pot");
        return new Setup(station, new PotLogic(station), pot);
    }
}
