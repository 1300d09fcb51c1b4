/*
 * Subscribes to Controlify 4.x's behaviour-registration event and attaches a behaviour to the
 * focus screen that enables the virtual mouse and feeds it points from the shared snap-target
 * search. It is loaded only by ControlifyCompat's reflective init, once all four 4.x marker
 * classes are found.
 */
package com.galtaria.diegesis.fabric.compat;

import com.galtaria.diegesis.impl.client.focus.FocusScreen;

import dev.isxander.controlify.api.screenop.ScreenBehaviour;
import dev.isxander.controlify.api.screenop.ScreenContext;
import dev.isxander.controlify.api.screenop.ScreenopEvents;
import dev.isxander.controlify.api.screenop.SnapPoint;
import dev.isxander.controlify.api.screenop.VirtualMouseMode;

import java.util.function.Consumer;

/** Adapter for Controlify's 4.x ScreenOp event API. */
public final class ControlifyV4Compat {
    private ControlifyV4Compat() {}

    public static void init() {
        ScreenopEvents.REGISTER_SCREEN_BEHAVIOURS.subscribeForever(event -> {
            event.register(FocusScreen.class, context -> {
                // The mode is set when the behaviour is created and again in onScreenActiveChanged
                // each time the screen becomes active.
                context.virtualMouse().setMode(VirtualMouseMode.ENABLED);
                return new FocusScreenBehaviour(context);
            });
        });
    }

    private static final class FocusScreenBehaviour implements ScreenBehaviour {
        private final ScreenContext<? extends FocusScreen> context;

        private FocusScreenBehaviour(
                ScreenContext<? extends FocusScreen> context) {
            this.context = context;
        }

        @Override
        public void onScreenActiveChanged(boolean isActive) {
            if (isActive) {
                context.virtualMouse().setMode(VirtualMouseMode.ENABLED);
            }
        }

        @Override
        public void collectSnapPoints(Consumer<SnapPoint> consumer,
                                      Runnable next) {
            ControlifyCompat.collectSnapTargets((x, y, range) ->
                    consumer.accept(new SnapPoint(x, y, range)));
            // next runs after this screen's points are added, so the rest of the snap-point chain
            // still contributes its own.
            next.run();
        }
    }
}
