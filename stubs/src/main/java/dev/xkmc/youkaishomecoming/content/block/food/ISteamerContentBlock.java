// Stand-in for Youkai's Homecoming's ISteamerContentBlock: only what this project calls.
package dev.xkmc.youkaishomecoming.content.block.food;

public interface ISteamerContentBlock {
    /** The height this block takes on a steamer rack. */
    float clearance();
}
