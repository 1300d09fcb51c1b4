// Stand-in for Controlify 3.x's SnapPoint: only what this project calls.
package dev.isxander.controlify.api.vmousesnapping;

import org.joml.Vector2i;

/** A screen point the virtual mouse snaps to within {@code range} pixels. */
public record SnapPoint(Vector2i position, int range) {
}
