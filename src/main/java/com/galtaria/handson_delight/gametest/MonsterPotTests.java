/*
 * Game tests for the monster pot, which is heated by a spawner placed under it. Each test first
 * calls pot(). That method places the spawner and the pot, then wraps the pot in a
 * PotTests.TestStation and a PotLogic and pairs them with the pot's KitchenPot view. When
 * dungeonsdelight is not loaded, pot() marks the test passed and returns null, so every test must
 * return at once on null. The tests cover matching the station, shared slots and recipes, a batch
 * cooked by timed "stir" actions, and a batch fed by a hopper that cooks with no stirring.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;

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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The monster pot, heated by a spawner beneath it; skipped when Dungeons Delight is absent. */
public final class MonsterPotTests {

    private MonsterPotTests() {}

    /**
     * Holds three handles on the same block: the test station, the logic that drives it, and the
     * pot's own kitchen-pot view.
     */
    private record Setup(
            PotTests.TestStation station,
            PotLogic logic,
            KitchenPot pot
    ) {}

    /**
     * Looks up an item in the dungeonsdelight namespace by path; callers reach it only after pot()
     * has checked that the mod is loaded.
     */
    private static Item dd(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.tryParse("dungeonsdelight:" + path));
    }

    private static Setup pot(GameTestHelper helper) {
        // Passing here instead of failing lets the suite run without the mod; returning null tells
        // the calling test to stop, because succeed() does not end the method.
        if (!Platform.INSTANCE.isLoaded("dungeonsdelight")) {
            helper.succeed();
            return null;
        }
        // The spawner sits at relative (1,1,1) and the pot right above it at (1,2,1), so the
        // spawner is the block that heats the pot.
        BlockPos heat = new BlockPos(1, 1, 1);
        helper.setBlock(heat, Blocks.SPAWNER);
        helper.setBlock(heat.above(), FarmersDelightContent.MONSTER_POT.get());
        // The station and getBlockEntity work in level coordinates, so the relative position is
        // converted to an absolute one once and shared.
        BlockPos pos = helper.absolutePos(heat.above());
        PotTests.TestStation station =
                new PotTests.TestStation(helper.getLevel(), pos, CookingPotStation.MONSTER_TYPE);
        KitchenPot pot = KitchenPot.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(pot != null, "the monster pot is a kitchen pot");
        return new Setup(station, new PotLogic(station), pot);
    }

    /** The monster pot opens as its own station, six slots heated by the spawner, cooking its
     *  own recipes. */
    public static void theMonsterPotIsAPotStation(GameTestHelper helper) {
        Setup setup = pot(helper);
        if (setup == null) {
            return;
        }
        helper.assertTrue(CookingPotStation.MONSTER_TYPE.matches(helper.getLevel().getBlockState(setup.station.pos())),
                "it opens as a station");
        helper.assertTrue(setup.pot.handson$slots() == 6 && setup.pot.handson$isHeated(),
                "six ingredients, heated by the spawner");

        // Writing to ingredient slot 5, the last of the six, through the station's state and then
        // reading it back from the pot shows that both views use the same storage.
        setup.station.state().setItem(SlotRef.of("ingredients", 5),
                new ItemStack(Items.SPIDER_EYE, 2));
        helper.assertTrue(setup.pot.handson$getItem(5).is(Items.SPIDER_EYE),
                "the station's slots are the pot's own");

        List<RecipeHolder<CookingPotRecipe>> recipes = setup.pot.handson$recipes(helper.getLevel());
        // Every recipe the pot offers must be in the dungeonsdelight namespace, and an empty list
        // fails too, so a pot that offered no recipes would not pass.
        helper.assertTrue(!recipes.isEmpty()
                        && recipes.stream().allMatch(r -> "dungeonsdelight".equals(r.id().getNamespace())),
                "it cooks its own recipes, got " + recipes.size());
        helper.assertTrue(setup.pot.handson$findRecipe(helper.getLevel(),
                        List.of(new ItemStack(dd("spider_meat")), new ItemStack(Items.SPIDER_EYE)))
                .filter(r -> r.value().getResultItem(helper.getLevel().registryAccess()).is(dd("spider_extract")))
                .isPresent(), "spider meat and an eye make spider extract");
        helper.succeed();
    }

    /** Two spider meats and two eyes, stirred every second, end as two spider extracts
     *  served together. */
    public static void aStirredMonsterPotCooksTheBatch(GameTestHelper helper) {
        Setup setup = pot(helper);
        if (setup == null) {
            return;
        }
        setup.pot.handson$setItem(0, new ItemStack(dd("spider_meat"), 2));
        setup.pot.handson$setItem(1, new ItemStack(Items.SPIDER_EYE, 2));

        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // This schedules stirs at ticks 0, 20, 40 and so on up to 280, which is fifteen stirs one
        // second apart, all before the check at tick 300.
        for (int tick = 0; tick < 300; tick += 20) {
            helper.runAfterDelay(tick, () ->
                    setup.logic.onCustomAction(setup.station, player, "stir", new CompoundTag()));
        }
        helper.runAfterDelay(300L, () -> {
            // Two meat and two eyes must come out as a single stack of two extracts, and both
            // input slots must be emptied.
            ItemStack meal = setup.pot.handson$meal();
            helper.assertTrue(meal.is(dd("spider_extract")) && meal.getCount() == 2,
                    "both servings come out together, got " + meal);
            helper.assertTrue(setup.pot.handson$getItem(0).isEmpty()
                            && setup.pot.handson$getItem(1).isEmpty(),
                    "out of all of it");
            helper.succeed();
        });
    }

    /** Fed through a hopper above it, the pot cooks all by itself with nobody stirring. */
    public static void aHopperFedMonsterPotCooksByItself(GameTestHelper helper) {
        Setup setup = pot(helper);
        if (setup == null) {
            return;
        }
        // The hopper at (1,3,1) is directly above the pot at (1,2,1), so it pushes its items down
        // into the pot.
        BlockPos above = new BlockPos(1, 3, 1);
        helper.setBlock(above, Blocks.HOPPER);
        HopperBlockEntity hopper = (HopperBlockEntity) helper.getBlockEntity(above);
        hopper.setItem(0, new ItemStack(dd("spider_meat"), 1));
        hopper.setItem(1, new ItemStack(Items.SPIDER_EYE, 1));

        // No stir is scheduled here. After 250 ticks the pot must have taken one meat and one eye
        // from the hopper and cooked exactly one serving on its own.
        helper.runAfterDelay(250L, () -> {
            helper.assertTrue(setup.pot.handson$meal().is(dd("spider_extract"))
                            && setup.pot.handson$meal().getCount() == 1,
                    "one serving with nobody stirring, got " + setup.pot.handson$meal());
            helper.succeed();
        });
    }
}
