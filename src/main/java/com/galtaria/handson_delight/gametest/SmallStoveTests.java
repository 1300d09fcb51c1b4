/*
 * Game test that StoveCooking and StoveLogic work on a Farmer's Delight stove block entity that
 * reports only four places, all drawn at offset zero. The small stove is built by hand over a lit
 * stove block. Placing, ticking, taking and turning are checked against it, including at a place
 * it does not have. It is then handed back to Farmer's Delight, its save is loaded into the
 * replacement, and finally it is set back into the world and driven through StoveLogic's place and
 * take actions.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.StoveCooking;
import com.galtaria.handson_delight.station.StoveLogic;
import com.galtaria.handson_delight.station.StoveStation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec2;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * A stove with fewer places grills on those it has.
 */
public final class SmallStoveTests {
    /** The places the test stove has. */
    private static final int PLACES = 4;

    private SmallStoveTests() {}

    /**
     * Grilling fills the places the stove has and nothing past them.
     */
    public static void aStoveWithFewerPlacesGrillsOnThoseItHas(final GameTestHelper helper) {
        final BlockPos at = new BlockPos(1, 1, 1);
        final BlockState lit = (BlockState) FarmersDelightContent.STOVE.get().defaultBlockState()
                .setValue((Property) AbstractStoveBlock.LIT, true);
        // The stove block is placed already lit, so its state carries LIT = true from the start.
        helper.setBlock(at, lit);
        helper.setBlock(at.above(), Blocks.AIR);

        final BlockPos pos = helper.absolutePos(at);
        // The stove's registered block entity type is looked up by id, so the hand-built subclass
        // carries the same type as Farmer's Delight's stove.
        final BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE
                .get(FarmersDelightContent.id("stove"));
        /* A stove block entity with only four places, all at the same offset. */
        final AbstractStoveBlockEntity stove = new AbstractStoveBlockEntity((BlockEntityType) type,
                pos, lit, RecipeType.CAMPFIRE_COOKING) {
            protected int getInventorySlotCount() {
                return 4;
            }

            public Vec2 getStoveItemOffset(final int index) {
                return Vec2.ZERO;
            }
        };
        // A block entity built with new has no level until this call. It is only put into the
        // world itself much later.
        stove.setLevel(helper.getLevel());

        // Six beef are offered with -1 as the place. The return must equal PLACES: one beef on
        // each of the four places, with two left over.
        helper.assertTrue(StoveCooking.place(stove, new ItemStack(Items.BEEF, 6), -1) == PLACES,
                "beef on each of its four places");
        StoveCooking.tick(stove);

        /* A place past the ones the stove has holds nothing and cannot be turned. */
        helper.assertTrue(StoveCooking.take(stove, PLACES + 1).isEmpty()
                        && !StoveCooking.turn(stove, PLACES + 1),
                "a place it does not have holds nothing");

        /* Handed back, Farmer's Delight's own block entity stands at the position. */
        StoveCooking.handToFarmersDelight(stove);
        // The block entity is read back from the world after the hand-over. It must exist and be a
        // different object from the small stove.
        final AbstractStoveBlockEntity reloaded = (AbstractStoveBlockEntity) helper.getLevel().getBlockEntity(pos);
        helper.assertTrue(reloaded != null && reloaded != stove, "Farmer's Delight's stove stands there");
        /* The small stove's save is loaded into it, and the beef has to still be there. */
        reloaded.loadWithComponents(stove.saveWithoutMetadata(helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        // Ticked, offered six more beef, and ticked again before place 3 is taken. The assertion
        // only requires beef at place 3.
        StoveCooking.tick(reloaded);
        StoveCooking.place(reloaded, new ItemStack(Items.BEEF, 6), -1);
        StoveCooking.tick(reloaded);
        helper.assertTrue(StoveCooking.take(reloaded, 3).is(Items.BEEF),
                "the loaded stove kept the beef it was saved with");
        // After this second hand-over, the small stove is set into the world directly, so the
        // StoveLogic steps below act on it.
        StoveCooking.handToFarmersDelight(reloaded);

        helper.getLevel().setBlockEntity(stove);
        helper.assertTrue(helper.getLevel().getBlockEntity(pos) == stove, "the small stove stands in the world");

        // Every place is full, so placing by use leaves the beef in the hand.
        final PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos,
                StoveStation.TYPE);
        final StoveLogic logic = new StoveLogic(station);
        final Player cook = helper.makeMockPlayer(GameType.CREATIVE);
        cook.inventoryMenu.setCarried(new ItemStack(Items.BEEF));
        logic.onCustomAction(station, cook, "place", new CompoundTag());
        // All four places still hold beef from the first place call, so the single carried beef
        // cannot go anywhere.
        helper.assertTrue(cook.inventoryMenu.getCarried().getCount() == 1, "no free place: the beef stays in the hand");

        // Taking from its last place.
        final CompoundTag take = new CompoundTag();
        // Places are numbered from zero, so 3 is the last of four.
        take.putInt("place", 3);
        logic.onCustomAction(station, cook, "take", take);
        helper.assertTrue(Platform.INSTANCE.getItem(stove, 3).isEmpty()
                && cook.getInventory().countItem(Items.BEEF) == 1, "its last place is taken");
        // One logic tick runs after the take; the test then succeeds ten ticks later.
        logic.tick(station);
        helper.runAfterDelay(10L, helper::succeed);
    }
}
