// Stand-in for Farmer's Spell's AlchemistPotBlock: only what this project calls.
package com.chenjdy.farmers_spell.block;

public class AlchemistPotBlock {
}
