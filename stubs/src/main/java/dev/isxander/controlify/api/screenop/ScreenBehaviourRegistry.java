// Stand-in for Controlify 4.x's ScreenBehaviourRegistry: only what this project calls.
package dev.isxander.controlify.api.screenop;

import java.util.function.Function;

/** Where behaviours are registered for screen classes. */
public interface ScreenBehaviourRegistry {
    <T> void register(Class<T> screenClass, Function<ScreenContext<? extends T>, ScreenBehaviour> factory);
}
