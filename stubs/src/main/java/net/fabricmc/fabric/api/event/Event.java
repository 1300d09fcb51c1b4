// Stand-in for Fabric API's Event: only what this project calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * Callbacks registered in phases; {@link #invoker()} calls them all, phase by phase, in
 * registration order within a phase. Created through {@link EventFactory}.
 */
public final class Event<T> {
    public static final ResourceLocation DEFAULT_PHASE = ResourceLocation.fromNamespaceAndPath("fabric", "default");

    private final Class<T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<ResourceLocation, List<T>> phases = new LinkedHashMap<>();
    private volatile T invoker;

    Event(Class<T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(ResourceLocation phase, T listener) {
        phases.computeIfAbsent(phase, id -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Runs the listeners of {@code first} before those of {@code second}. */
    public synchronized void addPhaseOrdering(ResourceLocation first, ResourceLocation second) {
        phases.computeIfAbsent(first, id -> new ArrayList<>());
        List<T> later = phases.computeIfAbsent(second, id -> new ArrayList<>());
        List<ResourceLocation> order = new ArrayList<>(phases.keySet());
        if (order.indexOf(first) > order.indexOf(second)) {
            phases.remove(second);
            phases.put(second, later);
        }
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        phases.values().forEach(all::addAll);
        T[] listeners = (T[]) java.lang.reflect.Array.newInstance(type, all.size());
        invoker = invokerFactory.apply(all.toArray(listeners));
    }
}
