/*
 * Declares the vat station type and the keys its logic and clients share. The schema lays out six
 * ingredient slots, one container slot, and served and servings slots that accept nothing
 * directly. It adds a 100-unit brew tank and two locked controls: a 100-step progress gauge and a
 * one-step lid. The type is registered only when culturaldelights is loaded, and opens decides
 * whether a right-click enters the station.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.platform.Platform;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The station for the Cultural Delights vat: ingredients, a container, the served result and
 * servings, a brew tank, a progress gauge and a lid.
 */
public final class VatStation {

    private VatStation() {}

    public static final ResourceLocation ID = HandsOnDelight.id("vat");

    public static final String INGREDIENTS = "ingredients";
    public static final String CONTAINER = "container";
    public static final String SERVED = "served";
    public static final String SERVINGS = "servings";
    /**
     * PROGRESS and LID name controls. LID shares its string with ACTION_LID, which names an action
     * instead.
     */
    public static final String PROGRESS = "progress";
    public static final String LID = "lid";

    /** Data: {@code open} (boolean) — lid up or down. */
    public static final String ACTION_LID = "lid";
    /**
     * Boolean data key read by the lid action: true raises the lid, false lowers it.
     */
    public static final String OPEN = "open";

    /** The brew tank. */
    public static final String BREW = "brew";
    /** Fill the ingredients for a recipe. Data: {@code dish} (recipe id), {@code all} (boolean). */
    public static final String ACTION_FILL = "fill";
    public static final String DISH = "dish";
    public static final String ALL = "all";
    /**
     * Put an inventory stack in. Data: {@code from} (inventory slot index, 0–35).
     */
    public static final String ACTION_PUT = "put";
    public static final String FROM = "from";
    /** Take out. Data: {@code all}, {@code from} (outside 0–35: the carried stack). */
    public static final String ACTION_TAKE = "take";
    /** Data key for the time left. */
    public static final String LEFT = "left";

    /**
     * Fixed references to the single-slot groups; VatLogic compares taken slots against
     * SERVED_SLOT.
     */
    public static final SlotRef CONTAINER_SLOT = SlotRef.of(CONTAINER, 0);
    public static final SlotRef SERVED_SLOT = SlotRef.of(SERVED, 0);
    public static final SlotRef SERVINGS_SLOT = SlotRef.of(SERVINGS, 0);

	/**
	 * A supplier, so the registry lookup by id happens each time it is called rather than when the
	 * class loads.
	 */
	public static final Supplier<Block> VAT = () -> BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("culturaldelights", "vat"));

    /** Vat inventory: ingredients in 0-5, container in 6, served result in 7. */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(INGREDIENTS, 6, SlotRules.DEFAULT.kept())
            .slots(CONTAINER, 1, SlotRules.DEFAULT.kept())
            .slots(SERVED, 1, SlotRules.DEFAULT.kept().accepts(s -> false))
            .slots(SERVINGS, 1, SlotRules.DEFAULT.kept().accepts(s -> false))
            .tank(BREW, TankSpec.of(100))
            .control(PROGRESS, ControlSpec.stepped(0f, 1f, 100, 0f).locked())
            .control(LID, ControlSpec.stepped(0f, 1f, 1, 0f).locked())
            .build();

    /**
     * Unlike the stove, this type faces by player orientation and hides the block. Each station
     * gets its own VatLogic built from its context.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(VAT)
            .schema(SCHEMA)
            .logic(VatLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(VatStation::opens)
            .hidesBlock()
            .idleLogic()
            .build();

    public static void register() {
        // TYPE is built when the class loads, but it is registered only when the culturaldelights
        // mod is present.
        if (Platform.INSTANCE.isLoaded("culturaldelights")) {
            Diegesis.register(TYPE);
        }
    }

    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        if (player.isSecondaryUseActive()) return false;        // sneaking does not open
        if (!KitchenVat.isUpright(state)) return false;          // only an upright vat opens
        // The block entity must resolve to a vat; a null result refuses.
        return KitchenVat.of(player.level().getBlockEntity(pos)) != null;
    }
}
