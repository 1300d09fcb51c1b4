// Stand-in for Controlify 3.x's ScreenProcessor: only what this project calls.
package dev.isxander.controlify.screenop;

import dev.isxander.controlify.virtualmouse.VirtualMouseBehaviour;

/** Controller handling of one screen. */
public class ScreenProcessor<T> {
    protected final T screen;

    public ScreenProcessor(T screen) {
        this.screen = screen;
    }

    public VirtualMouseBehaviour virtualMouseBehaviour() {
        return VirtualMouseBehaviour.DEFAULT;
    }
}
