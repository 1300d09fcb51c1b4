/*
 * Declares the grill station: its id, the names of its slot groups, data keys, screen actions and
 * effects, and the schema that combines them into a station type. The type ties a block looked up
 * by id to GrillLogic, opens the station when opens approves the use, and is registered only when
 * the platform reports the grill's mod as loaded. GrillLogic publishes the data keys below with
 * the place index added, and the screen sends the action names along with the body keys listed
 * here.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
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
 * The BBQ grill station: two places that each hold a skewer, which browns on one side, can be
 * turned to the other and burns if left too long. Only registered when the BBQ mod is loaded.
 */
public final class GrillStation {

    /**
     * Also the id under which TYPE is registered.
     */
    public static final ResourceLocation ID = HandsOnDelight.id("grill");

    /**
     * Slot group name shared by the schema, GrillLogic's binding and the effect targets.
     */
    public static final String GRILL = "grill";
    /**
     * A one-slot group with default rules; GrillLogic never binds it.
     */
    public static final String HAND = "hand";

    /** Whether a skewer has been turned. */
    public static final String TURNED = "turned";
    /** Doneness of the side currently cooking. */
    public static final String LOWER = "lower";
    /** Whether a skewer can be turned now. */
    public static final String WAITS = "waits";
    /** How far a skewer has burnt. */
    public static final String BURN = "burn";
    /** Whether the grill is heated. */
    public static final String LIT = "lit";

    // The custom actions the screen sends.
    public static final String ACTION_PLACE = "place";
    /**
     * Action names are matched in GrillLogic.onCustomAction; any other name is ignored there.
     */
    public static final String ACTION_TURN = "turn";
    public static final String ACTION_TAKE = "take";
    public static final String ACTION_SEASON = "season";
    /** Set on a place action to lay only on the named place. */
    public static final String ONE = "one";
    /** The inventory slot the stack is taken from; absent means the cursor. */
    public static final String FROM = "from";

    /** The grill place an action targets. */
    public static final String PLACE = "place";

    public static final ResourceLocation EFFECT_PLACED = HandsOnDelight.id("grill_placed");
    /** A stack the grill would not take. */
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("grill_refused");
    public static final ResourceLocation EFFECT_TURNED = HandsOnDelight.id("grill_turned");
    /** A turn that did not go through. */
    public static final ResourceLocation EFFECT_UNTURNED = HandsOnDelight.id("grill_unturned");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("grill_taken");
    /** Seasoning applied to a skewer. */
    public static final ResourceLocation EFFECT_SEASONED = HandsOnDelight.id("grill_seasoned");

    /**
     * Effect key holding a saved item stack.
     */
    public static final String STACK = "stack";

    /**
     * The grill group keeps its stacks and accepts nothing, in line with GrillLogic refusing every
     * click; two slots match the two places.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(GRILL, 2, SlotRules.DEFAULT.kept().accepts(s -> false))
            .slots(HAND, 1, SlotRules.DEFAULT)
            .build();

    /**
     * Looks the block up by id each time the supplier is called, so the block only has to be in
     * the registry when the supplier is used.
     */
    public static final Supplier<Block> GRILL_BLOCK = () -> BuiltInRegistries.BLOCK
            .get(ResourceLocation.fromNamespaceAndPath("barbequesdelight", "grill"));

    /**
     * GrillLogic::new builds the logic, which wraps this station's block entity as a grill.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(GRILL_BLOCK)
            .schema(SCHEMA)
            .logic(GrillLogic::new)
            .orientation(StationType.Orientation.BLOCK)
            .openWhen(GrillStation::opens)
            .idleLogic()
            .build();

    private GrillStation() {
    }

    public static void register() {
        // Without the grill's mod the type is never registered, so none of this station is active.
        if (Platform.INSTANCE.isLoaded("barbequesdelight")) Diegesis.register(TYPE);
    }

    /** One of the grill's two places. */
    public static SlotRef place(int slot) {
        return SlotRef.of(GRILL, slot);
    }

    /** Opens on a plain use with an empty hand, grillable food, seasoning or a kitchen item. */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Sneaking, or a block entity that is not a grill, never opens it, which leaves sneak-use
        // to the block itself.
        if (player.isSecondaryUseActive() || KitchenGrill.of(player.level().getBlockEntity(pos)) == null) return false;
        ItemStack held = player.getMainHandItem();
        return held.isEmpty() || KitchenGrill.grills(player.level(), held)
            || KitchenGrill.isSeasoning(held) || StoveStation.isKitchenThing(player.level(), held);
    }
}
