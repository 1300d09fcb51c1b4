// Stand-in for Minecraft's Fluid: only what this project calls.
package net.minecraft.world.level.material;

public class Fluid {
    public boolean isSame(Fluid other) {
        return other == this;
    }
}
