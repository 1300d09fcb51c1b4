/*
 * Registers a Controlify 3.x screen processor for the focus screen that turns the virtual mouse
 * on, and adapts the shared snap-target search to 3.x SnapPoint objects. It is loaded only through
 * ControlifyCompat's reflective init, after all four 3.x marker classes are found.
 */
package com.galtaria.diegesis.fabric.compat;

import com.galtaria.diegesis.impl.client.focus.FocusScreen;

import dev.isxander.controlify.api.vmousesnapping.SnapPoint;
import dev.isxander.controlify.screenop.ScreenProcessor;
import dev.isxander.controlify.screenop.ScreenProcessorFactory;
import dev.isxander.controlify.virtualmouse.VirtualMouseBehaviour;

import java.util.function.Consumer;

import org.joml.Vector2i;

/** Adapter for Controlify's 3.x screen-processor and snap-point API. */
public final class ControlifyV3Compat {
    private ControlifyV3Compat() {}

    public static void init() {
        ScreenProcessorFactory.registerProvider(FocusScreen.class,
                FocusScreenProcessor::new);
    }

    public static void collectSnapPoints(Consumer<SnapPoint> consumer) {
        // Packs each x and y into a Vector2i, the form the 3.x SnapPoint constructor takes.
        ControlifyCompat.collectSnapTargets((x, y, range) ->
                consumer.accept(new SnapPoint(new Vector2i(x, y), range)));
    }

    public static final class FocusScreenProcessor
            extends ScreenProcessor<FocusScreen> {
        public FocusScreenProcessor(FocusScreen screen) {
            super(screen);
        }

        @Override
        public VirtualMouseBehaviour virtualMouseBehaviour() {
            return VirtualMouseBehaviour.ENABLED;
        }
    }
}
