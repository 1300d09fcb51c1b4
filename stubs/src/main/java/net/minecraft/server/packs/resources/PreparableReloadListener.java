// Stand-in for Minecraft's PreparableReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Unlike Minecraft's interface, this stub has no default getName method.
 */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepProfiler,
                                   ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T prepared);
    }
}
