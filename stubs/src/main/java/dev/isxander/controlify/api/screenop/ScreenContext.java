// Stand-in for Controlify 4.x's ScreenContext: only what this project calls.
package dev.isxander.controlify.api.screenop;

/** The screen a behaviour is made for, and the virtual mouse over it. */
public interface ScreenContext<T> {
    VirtualMouse virtualMouse();

    interface VirtualMouse {
        void setMode(VirtualMouseMode mode);
    }
}
