/*
 * Declares the keg and fermentation-tank station types for the Diegesis station framework. A
 * shared schema builder lays out the ingredient slots, a one-slot served output, a drink tank of
 * size 100 and four locked controls. type() ties a schema, a lazy block lookup and a block-state
 * predicate to KegLogic. The single keg block yields two types, split by its vertical property,
 * while the tank type takes every state of its own block. register() and registerTank() add the
 * types only when the owning mod is loaded, and opens() decides on each click whether the station
 * UI opens.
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

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stations for the Brewin' and Chewin' keg (lying and standing) and the
 * Youkai's Feasts fermentation tank: ingredient slots, a served slot, a drink
 * tank and the brewing controls.
 */
public final class KegStation {
    private KegStation() {
    }

    /**
     * Checked by register() and used as the namespace for the keg block lookup.
     */
    public static final String MOD_ID = "brewinandchewin";
    public static final ResourceLocation ID = HandsOnDelight.id("keg");

    /** The keg with its {@code vertical} property set. */
    public static final ResourceLocation STANDING_ID = HandsOnDelight.id("standing_keg");

    /** Youkai's Feasts' fermentation tank. */
    public static final String TANK_MOD_ID = "youkaisfeasts";
    public static final ResourceLocation TANK_ID = HandsOnDelight.id("youkai_tank");
    /**
     * Eight ingredient slots for the tank schema, against four for the keg schema.
     */
    public static final int TANK_INGREDIENTS = 8;

    public static final String INGREDIENTS = "ingredients";
    public static final String SERVED = "served";
    public static final String DRINK = "drink";
    public static final String PROGRESS = "progress";
    public static final String TEMPERATURE = "temperature";
    public static final String WANTED = "wanted";
    public static final String LID = "lid";
    /**
     * ACTION_LID and LID share a string, but one names a custom action and the other a control, so
     * the two never collide.
     */
    public static final String ACTION_LID = "lid";
    public static final String OPEN = "open";

    public static final SlotRef SERVED_SLOT = SlotRef.of(SERVED, 0);

    // Custom actions and their data keys.
    public static final String ACTION_USE = "use";
    public static final String AT = "at";
    public static final String MOUTH = "mouth";
    public static final String TAP = "tap";
    public static final String ALL = "all";
    public static final String FROM_INVENTORY = "from_inventory";
    public static final String FROM = "from";
    public static final String ACTION_FILL = "fill";
    public static final String DISH = "dish";
    public static final String FLUID = "fluid";
    public static final String LEFT = "left";
    public static final String AMOUNT = "amount";
    public static final String COUNT = "count";
    public static final String VESSEL = "vessel";

    public static final ResourceLocation EFFECT_POURED = HandsOnDelight.id("poured");
    public static final ResourceLocation EFFECT_TAPPED = HandsOnDelight.id("tapped");

    /**
     * The block is looked up in the registry on every get() rather than stored, so this field can
     * be created before the other mod's block is registered.
     */
    public static final Supplier<Block> KEG = () ->
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "keg"));
    public static final Supplier<Block> TANK = () ->
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(TANK_MOD_ID, "fermentation_tank"));

    /**
     * SCHEMA must stay above the StationType fields below: static fields initialize in textual
     * order, so type() would otherwise receive a null schema.
     */
    public static final StationSchema SCHEMA = schema(4, SlotRules.DEFAULT.kept());

    /**
     * Tank ingredient slots hold at most one item each.
     */
    public static final StationSchema TANK_SCHEMA = schema(TANK_INGREDIENTS,
            SlotRules.DEFAULT.kept().maxStack(1));

    /**
     * Both keg-style schemas share this layout and differ only in the ingredient count and slot
     * rules; the served slot's rules reject every stack placed into it.
     */
    private static StationSchema schema(int ingredients, SlotRules slots) {
        return StationSchema.builder()
                .slots(INGREDIENTS, ingredients, slots)
                .slots(SERVED, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
                .tank(DRINK, TankSpec.of(100))
                .control(PROGRESS, ControlSpec.stepped(0f, 1f, 100, 0f).locked())
                .control(TEMPERATURE, ControlSpec.stepped(0f, 5f, 5, 3f).locked())
                .control(WANTED, ControlSpec.stepped(0f, 5f, 5, 0f).locked())
                .control(LID, ControlSpec.stepped(0f, 1f, 1, 0f).locked())
                .build();
    }

    /**
     * Builds one station type: the when predicate picks the block states it covers, each station
     * gets a new KegLogic, and opens() gates the UI.
     */
    private static StationType type(ResourceLocation id, Supplier<Block> block,
                                    StationSchema schema, Predicate<BlockState> when) {
        return Diegesis.station(id)
                .block(block)
                .when(when)
                .schema(schema)
                .logic(KegLogic::new)
                .orientation(StationType.Orientation.PLAYER)
                .openWhen(KegStation::opens)
                .hidesBlock()
                .idleLogic()
                .build();
    }

    /** Registers station types for profiles where the block is present. */
    public static void register() {
        // Only the two keg types register here; the tank has its own mod check in registerTank().
        if (!Platform.INSTANCE.isLoaded(MOD_ID)) return;
        Diegesis.register(TYPE);
        Diegesis.register(STANDING_TYPE);
    }

    /**
     * Both keg types bind the same block, and their predicates are complementary, so each keg
     * state matches exactly one of them.
     */
    public static final StationType STANDING_TYPE =
            type(STANDING_ID, KEG, SCHEMA, KegStation::isStanding);

    public static final StationType TYPE =
            type(ID, KEG, SCHEMA, state -> !isStanding(state));

    /**
     * The tank type accepts every state of its block.
     */
    public static final StationType TANK_TYPE =
            type(TANK_ID, TANK, TANK_SCHEMA, state -> true);

    /** Registers the fermentation tank where its mod is present. */
    public static void registerTank() {
        if (!Platform.INSTANCE.isLoaded(TANK_MOD_ID)) return;
        Diegesis.register(TANK_TYPE);
    }

    /** Reads the block's boolean {@code vertical} property by name; false when it has none. */
    public static boolean isStanding(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals("vertical") && property instanceof BooleanProperty vertical) {
                return state.getValue(vertical);
            }
        }
        return false;
    }

    /** Opens only when the held item is neither tapped nor poured by the keg itself. */
    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Crouching never opens the station.
        if (player.isSecondaryUseActive()) return false;
        KitchenKeg keg = KitchenKeg.of(player.level().getBlockEntity(pos));
        ItemStack held = player.getMainHandItem();
        // The null check comes first, and && short-circuits, so a null keg never reaches
        // handson$canTap and keeps the station closed.
        return keg != null && !keg.handson$canTap(held) && !keg.handson$canPour(held);
    }
}
