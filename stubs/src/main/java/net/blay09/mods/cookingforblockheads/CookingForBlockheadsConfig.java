// Stand-in for Cooking for Blockheads' config: only what this project calls.
package net.blay09.mods.cookingforblockheads;

/** The config in force: how the oven's cook time is scaled. */
public class CookingForBlockheadsConfig {
    private static final CookingForBlockheadsConfig ACTIVE = new CookingForBlockheadsConfig();

    public double ovenCookTimeMultiplier = 1;

    public static CookingForBlockheadsConfig getActive() {
        return ACTIVE;
    }
}
