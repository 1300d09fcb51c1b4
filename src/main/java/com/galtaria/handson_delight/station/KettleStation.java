/*
 * Declares the two kettle station types plus the string keys that KettleLogic and the station UI
 * share for slots, controls, actions, station data and effects. Each type is bound to one block,
 * looked up lazily in the registry, and both use KettleLogic. They differ only in ingredient count
 * and slot rules, and each registers only when its mod is loaded. Static helpers read the block's
 * lid property by name, and opens() keeps the UI shut for crouching players and for held items the
 * kettle serves into or pours from.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stations for the Farmer's Respite kettle and the Youkai's Feasts kettle:
 * ingredient slots, a drink tank, and progress, heat, boil and lid controls.
 */
public final class KettleStation {
    private KettleStation() {
    }

    public static final String MOD_ID = "farmersrespite";
    /**
     * ID and YOUKAI_ID are the only ids isKettle accepts.
     */
    public static final ResourceLocation ID = HandsOnDelight.id("kettle");

    /** Youkai's Feasts' kettle. */
    public static final String YOUKAI_MOD_ID = "youkaisfeasts";
    public static final ResourceLocation YOUKAI_ID = HandsOnDelight.id("youkai_kettle");

    public static final String INGREDIENTS = "ingredients";

    public static final String DRINK = "drink";
    public static final String PROGRESS = "progress";
    public static final String HEATED = "heated";
    public static final String BOIL = "boil";
    public static final String LID = "lid";
    /**
     * ACTION_LID and LID share a string, but one names a custom action and the other a control.
     */
    public static final String ACTION_LID = "lid";
    public static final String OPEN = "open";

    /** Custom actions and their data keys. */
    public static final String ACTION_USE = "use";
    public static final String AT = "at";
    /**
     * An AT value equal to SPOUT selects the spout; KettleLogic handles anything else as the
     * mouth.
     */
    public static final String MOUTH = "mouth";
    public static final String SPOUT = "spout";
    /**
     * In a use, ALL repeats while the stack still qualifies; in a fill it asks for 16 sets instead
     * of 1.
     */
    public static final String ALL = "all";
    /** {@code from_inventory} serves into a container from the inventory;
     * {@code from} is an inventory slot index, absent for the carried stack. */
    public static final String FROM_INVENTORY = "from_inventory";
    public static final String FROM = "from";
    public static final String ACTION_FILL = "fill";
    public static final String DISH = "dish";

    /** Keys of the station data and the effect data. */
    public static final String FLUID = "fluid";
    /**
     * LEFT holds the remaining ticks rounded up to whole seconds; FLUID is an empty string when
     * the kettle holds no fluid.
     */
    public static final String LEFT = "left";
    public static final String AMOUNT = "amount";
    public static final String COUNT = "count";
    public static final String VESSEL = "vessel";

    /** Server effects for served and poured vessels. */
    public static final ResourceLocation EFFECT_POURED =
            HandsOnDelight.id("kettle_poured");
    public static final ResourceLocation EFFECT_SERVED =
            HandsOnDelight.id("kettle_served");

    /**
     * Looked up on each get(), so creating this field doesn't need the block to be registered yet.
     */
    public static final Supplier<Block> KETTLE = () ->
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "kettle"));
    public static final Supplier<Block> YOUKAI_KETTLE = () ->
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(YOUKAI_MOD_ID, "kettle"));

    /**
     * Two ingredient slots; both schemas must stay above TYPE and YOUKAI_TYPE, since static fields
     * initialize in textual order.
     */
    public static final StationSchema SCHEMA = schema(2, SlotRules.DEFAULT.kept());

    /**
     * Four ingredient slots that hold one item each.
     */
    public static final StationSchema YOUKAI_SCHEMA = schema(4, SlotRules.DEFAULT.kept().maxStack(1));

    /**
     * Unlike the keg schema there is no served slot; the progress, heat, lid and boil controls are
     * written by KettleLogic.refresh().
     */
    private static StationSchema schema(int ingredients, SlotRules slots) {
        return StationSchema.builder()
                .slots(INGREDIENTS, ingredients, slots)
                .tank(DRINK, TankSpec.of(100))
                .control(PROGRESS, ControlSpec.stepped(0f, 1f, 100, 0f).locked())
                .control(HEATED, ControlSpec.stepped(0f, 1f, 1, 0f).locked())
                .control(LID, ControlSpec.stepped(0f, 1f, 1, 0f).locked())
                .control(BOIL, ControlSpec.stepped(0f, 1f, 100, 1f).locked())
                .build();
    }

    /**
     * There is no when predicate, so each type covers every state of its block.
     */
    private static StationType type(ResourceLocation id, Supplier<Block> block, StationSchema schema) {
        return Diegesis.station(id)
                .block(block)
                .schema(schema)
                .logic(KettleLogic::new)
                .orientation(StationType.Orientation.PLAYER)
                .openWhen(KettleStation::opens)
                .hidesBlock()
                .idleLogic()
                .build();
    }

    /** Registers station types for profiles where the block is present. */
    public static void register() {
        // The two checks are independent, so either kettle, both or neither can register.
        if (Platform.INSTANCE.isLoaded(MOD_ID)) Diegesis.register(TYPE);
        if (Platform.INSTANCE.isLoaded(YOUKAI_MOD_ID)) Diegesis.register(YOUKAI_TYPE);
    }

    public static final StationType TYPE =
            type(ID, KETTLE, SCHEMA);

    public static final StationType YOUKAI_TYPE =
            type(YOUKAI_ID, YOUKAI_KETTLE, YOUKAI_SCHEMA);

    /**
     * A null id matches neither and gives false.
     */
    public static boolean isKettle(ResourceLocation id) {
        return ID.equals(id) || YOUKAI_ID.equals(id);
    }

    /** The block's boolean {@code lid} property, or null when it has none. */
    public static BooleanProperty lidProperty(BlockState state) {
        // Matched by name and type, so any block with a boolean property named lid qualifies; the
        // first match is returned.
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals("lid") && property instanceof BooleanProperty lid) {
                return lid;
            }
        }
        return null;
    }

    /** Open when the block has a lid property and it is false. */
    public static boolean isOpen(BlockState state) {
        BooleanProperty lid = lidProperty(state);
        // A lid value of true means closed, and a block without the property never counts as open.
        return lid != null && !state.getValue(lid);
    }

    /** Opens only when the held item is neither served into nor poured by the kettle itself. */
    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Crouching never opens the station.
        if (player.isSecondaryUseActive()) return false;
        // A null kettle keeps the station closed, and the && order skips both checks in that case.
        KitchenKettle kettle = KitchenKettle.of(player.level().getBlockEntity(pos));
        ItemStack held = player.getMainHandItem();
        // Only the main-hand item is checked; the off hand is not consulted.
        return kettle != null && !kettle.handson$canServe(held) && !kettle.handson$canPour(held);
    }
}
