// Stand-in for Controlify 4.x's ScreenBehaviour: only what this project calls.
package dev.isxander.controlify.api.screenop;

import java.util.function.Consumer;

/** Controller handling of one open screen. */
public interface ScreenBehaviour {
    default void onScreenActiveChanged(boolean isActive) {
    }

    /** Adds this screen's snap points, then runs {@code next} for the rest of the chain. */
    default void collectSnapPoints(Consumer<SnapPoint> consumer, Runnable next) {
        next.run();
    }
}
