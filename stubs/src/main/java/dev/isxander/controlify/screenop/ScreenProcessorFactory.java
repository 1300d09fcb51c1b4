// Stand-in for Controlify 3.x's ScreenProcessorFactory: only what this project calls.
package dev.isxander.controlify.screenop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** The screen processor to build for each screen class. */
public final class ScreenProcessorFactory {
    private static final Map<Class<?>, Function<?, ? extends ScreenProcessor<?>>> PROVIDERS = new ConcurrentHashMap<>();

    private ScreenProcessorFactory() {}

    public static <T> void registerProvider(Class<T> screenClass, Function<T, ? extends ScreenProcessor<T>> provider) {
        PROVIDERS.put(screenClass, provider);
    }
}
