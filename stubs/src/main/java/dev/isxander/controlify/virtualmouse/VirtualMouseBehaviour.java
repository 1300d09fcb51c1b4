// Stand-in for Controlify 3.x's VirtualMouseBehaviour: only what this project calls.
package dev.isxander.controlify.virtualmouse;

public enum VirtualMouseBehaviour {
    DEFAULT,
    ENABLED
}
