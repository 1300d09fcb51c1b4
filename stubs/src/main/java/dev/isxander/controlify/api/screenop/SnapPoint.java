// Stand-in for Controlify 4.x's SnapPoint: only what this project calls.
package dev.isxander.controlify.api.screenop;

/** A screen point the virtual mouse snaps to within {@code range} pixels. */
public record SnapPoint(int x, int y, int range) {
}
