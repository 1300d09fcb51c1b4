// Stand-in for Controlify 4.x's ScreenopEvents: only what this project calls.
package dev.isxander.controlify.api.screenop;

import java.util.function.Consumer;

public final class ScreenopEvents {
    private ScreenopEvents() {}

    /** Fired when screen behaviours are collected; the event is the registry. Nothing here fires it, so no subscriber is kept. */
    public static final Event<ScreenBehaviourRegistry> REGISTER_SCREEN_BEHAVIOURS = new Event<>();

    public static final class Event<E> {
        public void subscribeForever(Consumer<E> subscriber) {
        }
    }
}
