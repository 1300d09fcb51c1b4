// Stand-in for Minecraft's BooleanOp: only what this project calls.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;

    boolean apply(boolean a, boolean b);
}
