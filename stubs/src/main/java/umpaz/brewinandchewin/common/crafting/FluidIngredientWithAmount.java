// Stand-in for Brewin' and Chewin's FluidIngredientWithAmount: only what this project calls.
package umpaz.brewinandchewin.common.crafting;

/** A fluid ingredient and the amount of it wanted, in the loader's unit. */
public record FluidIngredientWithAmount(FluidIngredient ingredient, long loaderAmount) {
}
