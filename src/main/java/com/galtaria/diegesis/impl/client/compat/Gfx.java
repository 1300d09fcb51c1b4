/*
 * Flags shared between scene drawing and the level renderer for the entity outline pass. The
 * outline request is taken (read and cleared) once per pass by the level renderer, which then
 * records whether that pass draws outlines.
 */
package com.galtaria.diegesis.impl.client.compat;

/** The outline pass: whether one was asked for, and whether the current pass has one. */
public final class Gfx {

    private static boolean outlineWanted;
    private static boolean outlinePass;

    private Gfx() {
    }

    /** Whether an outline was asked for since the last pass; the request is cleared. */
    public static boolean takeOutlineWanted() {
        boolean wanted = outlineWanted;
        outlineWanted = false;
        return wanted;
    }

    /** Records whether the pass being drawn has outlines. */
    public static void setOutlinePass(boolean pass) {
        outlinePass = pass;
    }
}
