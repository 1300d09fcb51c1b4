// Stand-in for Controlify 3.x's ScreenProcessorFactory: only what this project calls.
package dev.isxander.controlify.screenop;

import java.util.function.Function;

/** The screen processor to build for each screen class: nothing here builds one, so no provider is kept. */
public final class ScreenProcessorFactory {
    private ScreenProcessorFactory() {}

    public static <T> void registerProvider(Class<T> screenClass, Function<T, ? extends ScreenProcessor<T>> provider) {
    }
}
