/*
 * The game's part of a game test run: each test the loader found runs in a fresh level at its
 * structure's origin, its helper's scheduled and per-tick steps run on the server's ticks up to the
 * test's timeout, and one line per test says whether it passed or failed with its message, then one
 * line the count. The loader's part, finding the tests, is FabricStart's and NeoForgeStart's.
 */
package com.galtaria.start;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import com.baisylia.culturaldelights.block.custom.OvenBlock;
import com.baisylia.culturaldelights.block.custom.VatBlock;
import com.chenjdy.farmers_spell.block.AlchemistPotBlock;
import com.mao.barbequesdelight.content.block.BasinBlock;
import com.mao.barbequesdelight.content.block.GrillBlock;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlock;

import dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlock;
import dev.xkmc.youkaishomecoming.content.pot.cooking.core.EmptyPotBlock;
import dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlock;
import dev.xkmc.youkaishomecoming.content.pot.steamer.SteamerBlock;
import dev.xkmc.youkaishomecoming.content.pot.table.board.CuisineBoardBlock;

import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlock;

import umpaz.brewinandchewin.common.block.KegBlock;

public final class GameTests implements Consumer<Start> {
    /** One game test as a loader found it: its name, its structure, its limit and its method (on an instance, or static). */
    public record Case(String name, String template, int timeoutTicks, Object instance, Method method) {
        public Case(String name, String template, Object instance, Method method) {
            this(name, template, method.getAnnotation(GameTest.class).timeoutTicks(), instance, method);
        }
    }

    /**
     * Created before the game loads, as each scenario is, it registers the station blocks (with
     * their items) of the other mods the tests name, as each mod registers them before the game
     * loads; a test of a mod the loader has not loaded finds it absent and ends there.
     */
    public GameTests() {
        installed("brewinandchewin:keg", new KegBlock());
        installed("culturaldelights:oven", new OvenBlock());
        installed("culturaldelights:vat", new VatBlock());
        installed("farmersrespite:kettle", new com.farmersrespite.common.block.KettleBlock());
        installed("minersdelight:copper_pot", new CopperPotBlock());
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("minersdelight:copper_cup"), new Item(new Item.Properties()));
        installed("dungeonsdelight:monster_pot", new MonsterPotBlock());
        installed("farmers_spell:alchemist_pot", new AlchemistPotBlock());
        installed("barbequesdelight:grill", new GrillBlock());
        installed("barbequesdelight:basin", new BasinBlock());
        installed("youkaisfeasts:cuisine_board", new CuisineBoardBlock());
        installed("youkaisfeasts:fermentation_tank", new FermentationTankBlock());
        installed("youkaisfeasts:kettle", new dev.xkmc.youkaishomecoming.content.pot.kettle.KettleBlock());
        installed("youkaisfeasts:steamer_pot", new SteamerBlock(true));
        installed("youkaisfeasts:steamer_rack", new SteamerBlock(false));
        installed("youkaisfeasts:steamer_lid", new Block());
        for (String pot : List.of("small_iron_pot", "short_iron_pot", "stockpot")) {
            Block[] pair = new Block[2];
            pair[0] = installed("youkaisfeasts:" + pot, new EmptyPotBlock(() -> pair[1]));
            pair[1] = installed("youkaisfeasts:cooking_" + pot, new CookingBlock(() -> pair[0]));
        }
    }

    private static Block installed(String id, Block block) {
        ResourceLocation key = ResourceLocation.parse(id);
        block.setItem(Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, key, block))));
        return block;
    }

    @Override
    public void accept(Start start) {
        List<Case> found = start.gameTests();
        int passed = 0;
        for (Case test : found) {
            String failure = run(start, test);
            if (failure == null) passed++;
            start.say((failure == null ? "passed " : "failed ") + test.name() + (failure == null ? "" : ": " + failure));
        }
        start.say(start.getClass().getSimpleName().replace("Start", "").toLowerCase() + " game tests: "
                + passed + " of " + found.size() + " passed");
    }

    /** Runs one test to its end; null when it passed, else why it failed. */
    private static String run(Start start, Case test) {
        String[] id = test.template().split(":", 2);
        if (GameTests.class.getClassLoader().getResource("data/" + id[0] + "/structure/" + id[1] + ".nbt") == null) {
            return "Missing structure " + test.template();
        }
        ServerLevel level = new ServerLevel(start.server, RegistryAccess.EMPTY);
        GameTestHelper helper = new GameTestHelper(level, Start.AT);
        try {
            test.method().invoke(test.instance(), helper);
            for (int tick = 0; tick < test.timeoutTicks() && !helper.succeeded(); tick++) {
                start.server.tick();
                level.tick();
                start.tick();
                helper.tick();
            }
        } catch (InvocationTargetException e) {
            return message(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run " + test.name(), e);
        } catch (RuntimeException | LinkageError e) {
            return message(e);
        }
        return helper.succeeded() ? null : "Didn't succeed or fail within " + test.timeoutTicks() + " ticks";
    }

    private static String message(Throwable thrown) {
        return thrown.getMessage() == null ? thrown.getClass().getSimpleName() : thrown.getClass().getSimpleName() + ": " + thrown.getMessage();
    }
}
