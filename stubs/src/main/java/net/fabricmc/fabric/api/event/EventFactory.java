// Stand-in for Fabric API's EventFactory: only what the stand-in events need.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    /** An event whose invoker is built by {@code invokerFactory} over the registered listeners. */
    public static <T> Event<T> createArrayBacked(Class<T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
