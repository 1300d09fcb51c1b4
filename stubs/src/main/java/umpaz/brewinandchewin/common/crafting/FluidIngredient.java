// Stand-in for Brewin' and Chewin's fluid ingredient: only what this project calls.
package umpaz.brewinandchewin.common.crafting;

import java.util.List;

import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;

/** The fluids an ingredient accepts, as stacks to show. */
public record FluidIngredient(List<AbstractedFluidStack> displayStacks) {
}
