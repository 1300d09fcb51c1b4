// Stand-in for Minecraft's SimplePreparableReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/** Prepares off the game thread, then applies what it prepared on the game thread. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                                ProfilerFiller prepProfiler, ProfilerFiller reloadProfiler,
                                                Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(manager, prepProfiler), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, reloadProfiler), gameExecutor);
    }

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
