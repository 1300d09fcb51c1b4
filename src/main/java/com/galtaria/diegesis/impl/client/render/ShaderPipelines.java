/*
 * Looks up Iris's assignPipeline once at class load and, when it is found, calls it to bind a
 * render pipeline to a named Iris program. The program enum constant is resolved by name on each
 * call. Any failure, from a missing class to an unknown name, is swallowed.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/// Assigns render pipelines to Iris shader programs through Iris's API.
///
/// A no-op without Iris: `IrisApi` is resolved reflectively, never imported.
final class ShaderPipelines {

    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";
    private static final String PROGRAM = "net.irisshaders.iris.api.v0.IrisProgram";

    /**
     * Null when Iris's classes or methods are absent, and assign then returns at once.
     */
    private static final MethodHandle ASSIGN = find();

    private ShaderPipelines() {
    }

    static void assign(RenderPipeline pipeline, String program) {
        if (ASSIGN == null) {
            return;
        }
        try {
            // Loaded without running its initializer.
            Class<?> programs = Class.forName(PROGRAM, false, ShaderPipelines.class.getClassLoader());
            ASSIGN.invoke(pipeline, (Object) enumConstant(programs, program));
        } catch (Throwable ignored) {
            // optional integration never wants to crash the game
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumConstant(Class<?> type, String name) {
        // Throws for a name that is not in the enum; assign catches it.
        return Enum.valueOf((Class) type, name);
    }

    private static MethodHandle find() {
        try {
            ClassLoader loader = ShaderPipelines.class.getClassLoader();
            Class<?> api = Class.forName(API, false, loader);
            Class<?> program = Class.forName(PROGRAM, false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api));
            MethodHandle assign = lookup.findVirtual(api, "assignPipeline",
                    MethodType.methodType(void.class, RenderPipeline.class, program));
            // Folding feeds getInstance's result in as the receiver, so the handle takes just the
            // pipeline and the program.
            return MethodHandles.foldArguments(assign, instance);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
