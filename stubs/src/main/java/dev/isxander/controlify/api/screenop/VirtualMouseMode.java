// Stand-in for Controlify 4.x's VirtualMouseMode: only what this project calls.
package dev.isxander.controlify.api.screenop;

public enum VirtualMouseMode {
    DISABLED,
    ENABLED
}
