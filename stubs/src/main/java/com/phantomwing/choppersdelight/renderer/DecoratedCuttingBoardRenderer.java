// Stand-in for Chopper's Delight's DecoratedCuttingBoardRenderer: only what this project calls.
package com.phantomwing.choppersdelight.renderer;

/** Draws a decorated cutting board and what lies on it; nothing is drawn here. */
public class DecoratedCuttingBoardRenderer {
}
