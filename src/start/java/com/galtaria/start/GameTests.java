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

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;

public final class GameTests implements Consumer<Start> {
    /** One game test as a loader found it: its name, its structure, its limit and its method (on an instance, or static). */
    public record Case(String name, String template, int timeoutTicks, Object instance, Method method) {
        public Case(String name, String template, Object instance, Method method) {
            this(name, template, method.getAnnotation(GameTest.class).timeoutTicks(), instance, method);
        }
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
