/*
 * Keeps another client camera mod from acting while station focus is active, by registering a
 * disable predicate with it through reflection. The class is never linked directly, so the game
 * runs with or without that mod present. Only the first giveWay call registers anything, and any
 * reflective failure is logged rather than thrown.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.DiegesisMod;

import java.util.function.Predicate;

/**
 * Keeps other camera mods off the stations' camera while focus is active.
 */
final class CameraMods {

    private static boolean done;

    private CameraMods() {
    }

    /** Registers with the known camera mods; only the first call does anything. */
    static void giveWay() {
        if (done) return;
        // Set before trying, so a failed attempt is not retried on later calls.
        done = true;

        realCamera();
    }

    /**
     * If Real Camera is present, registers with its {@code DisableHelper.MAIN_FEATURE} a predicate
     * that is true while focus is active.
     */
    private static void realCamera() {
        Class<?> helper = load("com.xtracr.realcamera.compat.DisableHelper");
        if (helper == null) return;

        try {
            Object mainFeature = helper.getField("MAIN_FEATURE").get(null);
            // The argument is ignored; focus state is read each time the mod asks, so no
            // re-registration is needed when focus changes.
            Predicate<Object> atTheStation = subject -> FocusController.get().isActive();
            mainFeature.getClass().getMethod("registerOr", Predicate.class).invoke(mainFeature, atTheStation);
        } catch (ReflectiveOperationException | RuntimeException e) {
            DiegesisMod.LOGGER.warn("Could not keep Real Camera off the stations' camera", e);
        }
    }

    /** {@code Class.forName} without initialising the class; null when it cannot be loaded. */
    private static Class<?> load(String name) {
        try {
            // The initialize=false argument only checks that the class exists here; LinkageError
            // covers a class that is present but cannot be linked.
            return Class.forName(name, false, CameraMods.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
