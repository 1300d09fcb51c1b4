// Stand-in for Miner's Delight's CopperPotBlock: only what this project calls.
package com.sammy.minersdelight.content.block.copper_pot;

public class CopperPotBlock {
}
