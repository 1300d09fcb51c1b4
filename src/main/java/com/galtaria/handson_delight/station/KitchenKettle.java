/*
 * Describes a kettle block entity to the cooking station: its slot layout, fluid contents, lid
 * state, an optional boil and its brewing recipes. Callers get one through of, which gives null
 * for any other block entity, and then read or change its slots, fluid and lid through the
 * handson$ methods. Most members are abstract. The defaults describe a plain kettle: two
 * ingredient slots, 64 items per slot, a lid held in the block state, no boil and no tray.
 */
package com.galtaria.handson_delight.station;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

/**
 * A kettle as the cooking station sees it: its slots, its fluid, its lid and
 * its brewing recipes. Reach it through {@link #of}.
 */
public interface KitchenKettle {
	/** Default number of ingredient slots. */
	int INGREDIENTS = 2;

	/** The most ingredient slots any kettle has. */
	int MOST_INGREDIENTS = 4;

	/**
	 * Fixed slot indices for the vessel and the output; they stay the same whatever
	 * handson$ingredients returns.
	 */
	int CONTAINER_SLOT = 3;
	int OUTPUT_SLOT = 4;

	/**
	 * Number of ingredient slots this kettle uses; a kettle overrides it to use more than the
	 * default two.
	 */
	default int handson$ingredients() {
		return INGREDIENTS;
	}

	/** How many items one slot holds. */
	default int handson$perSlot() {
		return 64;
	}

	/** Whether this kettle's lid is part of its block state. */
	default boolean handson$lidInBlock() {
		return true;
	}

	/** Whether the lid is open, as reported by the block state. */
	default boolean handson$isOpen() {
		// The lid is read from the placed block's state through KettleStation, not from a value
		// kept on the block entity.
		return KettleStation.isOpen(handson$blockEntity().getBlockState());
	}

	/**
	 * Sets the lid to {@code open} by flipping the lid property, only when it
	 * currently says the opposite.
	 */
	default void handson$setOpen(boolean open) {
		BlockEntity entity = handson$blockEntity();
		BlockState state = entity.getBlockState();
		BooleanProperty lid = KettleStation.lidProperty(state);

		// The lid property holds the inverse of open, so it is written only when its value equals
		// open, and then set to !open; for open=true, a property reading true becomes false.
		// Nothing happens when the entity has no level or the state has no lid property.
		if (entity.getLevel() != null && lid != null && state.getValue(lid) == open) {
			entity.getLevel().setBlockAndUpdate(entity.getBlockPos(), state.setValue(lid, !open));
		}
	}

	/** Whether this station must be brought to a boil before brewing. */
	default boolean handson$boilsFirst() {
		return false;
	}

	/** How far the boil has come; -1 where there is no boil. */
	default float handson$boil() {
		return -1F;
	}

	/** How long the boil takes. Only consulted where there is one. */
	default int handson$ticksToBoil() {
		return 0;
	}

	/** Whether taking the liquid turns this station's tray. */
	default boolean handson$turnsOnTray() {
		return false;
	}

	ItemStack handson$getItem(int slot);

	void handson$setItem(int slot, ItemStack stack);

	Fluid handson$fluid();
	int handson$amount();
	int handson$capacity();
	ContainerData handson$data();

	boolean handson$isHeated();
	/** Uses one serving on the offered vessel and returns what it yields. */
	ItemStack handson$useOne(ItemStack container);
	boolean handson$canServe(ItemStack container);
	boolean handson$canPour(ItemStack container);
	/** Whether this vessel is allowed to take the kettle's drink. */
	boolean handson$isVessel(ItemStack container);
	ItemStack handson$drinkOf(Fluid fluid);
	int handson$tint(Fluid fluid);
	List<Brewing> handson$recipes();
	void handson$awardRecipes(Player player);
	BlockEntity handson$blockEntity();

	/** The kettle {@code entity} is, or null if it is none. */
	static KitchenKettle of(BlockEntity entity) {
		// Uses a pattern match, so a null entity also gives null.
		return entity instanceof KitchenKettle kettle ? kettle : null;
	}

	/** A brewing recipe: its ingredients, the base fluid and amount it needs, the fluid it makes and how long it takes. */
	record Brewing(ResourceLocation id, List<Ingredient> ingredients, Fluid base, int baseAmount, Fluid result, int ticks) {}
}
