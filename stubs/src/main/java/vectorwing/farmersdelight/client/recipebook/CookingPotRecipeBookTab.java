// Stand-in for Farmer's Delight's CookingPotRecipeBookTab: only what this project calls.
package vectorwing.farmersdelight.client.recipebook;

public enum CookingPotRecipeBookTab {
    MEALS, DRINKS, MISC
}
