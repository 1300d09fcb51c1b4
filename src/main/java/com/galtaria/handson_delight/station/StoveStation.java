/*
 * Declares the Diegesis station type for a Farmer's Delight stove, along with the names that its
 * logic, actions and effects share. The schema gives six grill slots that refuse direct placement
 * and one ordinary hand slot. Each station gets its own StoveLogic, and opens decides whether a
 * right-click enters the station at all. register hands TYPE to Diegesis.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * The Diegesis {@linkplain StationType station} for a Farmer's Delight stove: six grill slots on the
 * stove top and one hand slot.
 */
public final class StoveStation {

    /**
     * Only static members, so the class is never instantiated.
     */
    private StoveStation() {}

    public static final ResourceLocation ID = HandsOnDelight.id("stove");

    /** The six cooking slots on the stove top. */
    public static final String GRILL = "grill";
    /** The single hand slot. */
    public static final String HAND = "hand";
    /** Grill facing: down. */
    public static final String DOWN = "down";
    /** Grill facing: up. */
    public static final String UP = "up";
    /** Grill facing: by hand. */
    public static final String BY_HAND = "by_hand";
    /** Whether the stove is on. */
    public static final String LIT = "lit";
    /** Action fired when a held item is set on a grill slot. */
    public static final String ACTION_PLACE = "place";

    public static final String ACTION_TURN = "turn";

    public static final String ACTION_TAKE = "take";

    /** An action's datum: place just one from the stack. */
    public static final String ONE = "one";
    /** An action's datum: where the item comes from. */
    public static final String FROM = "from";
    public static final String PLACE = "place";

    /** Effects the outside plays for what the logic just did. */
    public static final ResourceLocation EFFECT_PLACED = HandsOnDelight.id("stove_placed");
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("stove_refused");
    public static final ResourceLocation EFFECT_TURNED = HandsOnDelight.id("stove_turned");
    public static final ResourceLocation EFFECT_UNTURNED = HandsOnDelight.id("stove_unturned");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("stove_taken");
    public static final ResourceLocation EFFECT_GRILLED = HandsOnDelight.id("grilled");

    public static final String STACK = "stack";

    /**
     * The grill group's accepts predicate is always false, so ordinary slot moves never put
     * anything on the grill. Items reach it only through the logic's own handling of actions such
     * as ACTION_PLACE.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(GRILL, 6, SlotRules.DEFAULT.kept().accepts(s -> false))
            .slots(HAND, 1, SlotRules.DEFAULT)
            .build();

    /**
     * TYPE is given both this block tag and the stove block itself.
     */
    public static final TagKey<Block> STOVES =
            TagKey.create(Registries.BLOCK, HandsOnDelight.id("stoves"));

    /**
     * openWhen routes every attempted entry through opens. Each station built from this type gets
     * a fresh StoveLogic made from its context.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(FarmersDelightContent.STOVE)
            .tag(STOVES)
            .schema(SCHEMA)
            .logic(StoveLogic::new)
            .orientation(StationType.Orientation.BLOCK)
            .openWhen(StoveStation::opens)
            .idleLogic()
            .build();

    public static void register() {
        Diegesis.register(TYPE);
    }

    /** The grill slot at the given index. */
    public static SlotRef place(int cell) {
        // Performs no bounds check; the schema defines grill cells 0 to 5 only.
        return SlotRef.of(GRILL, cell);
    }

    /**
     * Open-when: not sneaking, the stove is uncovered, and the main hand is empty, holds something
     * the skillet can cook, or holds a kitchen thing.
     */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Sneaking always refuses before any block entity is looked up. A position whose block
        // entity is not a stove refuses as well.
        if (player.isSecondaryUseActive()) return false;
        if (!(player.level().getBlockEntity(pos) instanceof AbstractStoveBlockEntity stove)) return false;
        if (StoveCooking.isCovered(stove)) return false;
        var held = player.getMainHandItem();
        // An empty hand always opens. Otherwise the held item must either have a skillet recipe in
        // this level or pass isKitchenThing.
        return held.isEmpty()
                || SkilletCooking.recipe(player.level(), held).isPresent()
                || isKitchenThing(player.level(), held);
    }

    /**
     * Is {@code held} something belonging at the stove? Non-food block items, fire starters, shovels
     * and buckets are not; food, cutting tools, bowls and glass bottles are.
     */
    static boolean isKitchenThing(Level level, ItemStack held) {
        // Because && binds tighter than ||, only block items without a food component are excluded
        // by the first term, so a block item that is food passes on and returns true. The
        // exclusions run before Cutting.isTool, so a shovel or bucket is refused even if it would
        // count as a cutting tool.
        Item item = held.getItem();
        boolean food = held.has(DataComponents.FOOD);
        if (item instanceof BlockItem && !food
                || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem
                || item instanceof ShovelItem
                || item instanceof BucketItem) return false;
        return food
                || Cutting.isTool(level, held)
                || held.is(Items.BOWL)
                || held.is(Items.GLASS_BOTTLE);
    }
}
