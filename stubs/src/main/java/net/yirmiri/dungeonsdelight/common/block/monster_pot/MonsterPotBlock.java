// Stand-in for Dungeons Delight's MonsterPotBlock: only what this project calls.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

public class MonsterPotBlock {
}
