// Stand-in for Controlify 3.x's ISnapBehaviour: only what this project calls.
package dev.isxander.controlify.api.vmousesnapping;

import java.util.function.Consumer;

/** A screen that offers snap points to the virtual mouse. */
public interface ISnapBehaviour {
    void controlify$collectSnapPoints(Consumer<SnapPoint> points);
}
