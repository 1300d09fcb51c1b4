/*
 * Describes a tiered steamer block entity to the cooking station as racks of places, each
 * addressed by a (rack, place) pair, together with a lid, water supply and heat. Callers get one
 * through of, which gives null for other block entities. They then read each place's item and
 * steaming state, and put or take items on behalf of a player.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The steamer of Youkai's Feasts as the cooking station sees it: racks of
 * places, each holding an item being steamed, plus its lid and water.
 */
public interface KitchenSteamer {
	String MOD_ID = "youkaisfeasts";

	/** Places on one rack. */
	int PLACES = 4;

	/** The steamer {@code entity} is, or null if it is none. */
	static KitchenSteamer of(BlockEntity entity) {
		// A null entity also gives null.
		return entity instanceof KitchenSteamer steamer ? steamer : null;
	}

	BlockEntity handson$blockEntity();

	/** Whether this is the pot at the bottom rather than a rack. */
	boolean handson$isPot();

	/** How many racks the steamer has. */
	int handson$racks();
	ItemStack handson$item(int rack, int place);
	float handson$steamed(int rack, int place);
	boolean handson$isSteaming(int rack, int place);
	int handson$steamTime(int rack, int place);
	/**
	 * Heat is read per rack, not per place.
	 */
	float handson$heat(int rack);

	float handson$clearance(ItemStack stack);

	boolean handson$takes(ItemStack stack);
	boolean handson$put(int rack, int place, ItemStack stack, Player player);
	ItemStack handson$take(int rack, int place, Player player);

	boolean handson$isCapped();
	boolean handson$addRack();
	boolean handson$cap();
	boolean handson$hasWater();
	boolean handson$fill();

	boolean handson$isHeated();
}
