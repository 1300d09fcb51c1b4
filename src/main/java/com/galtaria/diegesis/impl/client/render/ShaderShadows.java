/*
 * Calls Iris's public api through method handles that are resolved once, when the class
 * initialises. Every question answers false if its api could not be found or if the call fails.
 * Each handle runs IrisApi.getInstance() and then a no-argument boolean method on the result.
 */
package com.galtaria.diegesis.impl.client.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Asks Iris, when it is installed, about its shadow pass and shader packs. The api is looked up
 * reflectively, so without Iris every question answers false.
 */
final class ShaderShadows {

    private ShaderShadows() {}

    /** Whether a shader pack's shadow map is being drawn. */
    static boolean drawing() {
        return ask(RENDERING_SHADOW_PASS);
    }

    /** Whether a shader pack is in use. */
    static boolean packInUse() {
        return ask(PACK_IN_USE);
    }

    private static boolean ask(MethodHandle question) {
        // A null handle means the lookup failed when the class initialised.
        if (question == null) {
            return false;
        }
        try {
            // Any Throwable, errors included, becomes false.
            return (boolean) question.invoke();
        } catch (Throwable e) {
            return false;
        }
    }

    /** IrisApi.getInstance().isRenderingShadowPass(), or null when Iris is absent. */
    private static final MethodHandle RENDERING_SHADOW_PASS = find("isRenderingShadowPass");

    /** IrisApi.getInstance().isShaderPackInUse(). */
    private static final MethodHandle PACK_IN_USE = find("isShaderPackInUse");

    private static MethodHandle find(String name) {
        try {
            // The class is loaded through this class's loader without being initialised.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false,
                                         ShaderShadows.class.getClassLoader());
            // A public lookup finds only public members of public classes.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api));
            MethodHandle shadowPass = lookup.findVirtual(api, name, MethodType.methodType(boolean.class));
            // Folding feeds the result of getInstance() in as the receiver, which leaves a handle
            // that takes no arguments.
            return MethodHandles.foldArguments(shadowPass, instance);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Iris not installed, or the api is absent.
            return null;
        }
    }

}
