/*
 * Game tests for the skillet station. Each test builds a campfire with a Farmer's Delight skillet
 * on top through pan(). It then drives SkilletLogic with the custom actions "place", "toss" and
 * "take" from a creative mock player, and checks the skillet block entity and the Frying state
 * that SkilletCooking reads back from it. Timed checks run through runAfterDelay at multiples of
 * TWO_BEEF_SIDE plus a few ticks of slack, so they move together whenever sideTicks changes. Two
 * tests change HandsOnConfig and restore it before their assertions.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.Frying;
import com.galtaria.handson_delight.station.SkilletCooking;
import com.galtaria.handson_delight.station.SkilletLogic;
import com.galtaria.handson_delight.station.SkilletStation;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/**
 * The skillet: batches fry and wait to be turned, eggs do not.
 */
public final class SkilletTests {
    private SkilletTests() {}

    /* The ticks one side takes with two beef in the pan, at the base cooking time. */
    private static final int TWO_BEEF_SIDE = SkilletCooking.sideTicks(120, 2, 1.0f);

    /**
     * A StationContext with no station block behind it. The type is always the skillet's, facing
     * is fixed to north, there are no users, and effects are dropped. Only the level, the position
     * and the state reach SkilletLogic.
     */
    private static final class Station implements StationContext {
        private final Level level;
        private final BlockPos pos;
        /**
         * A new state for each Station, laid out by the skillet schema. The SkilletLogic built in
         * pan() gets this same Station, so the logic reads and writes this one state.
         */
        private final StationState state = new StationState(SkilletStation.SCHEMA);

        Station(final Level level, final BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        public StationType type() {
            return SkilletStation.TYPE;
        }

        @Override
        public Level level() {
            return this.level;
        }

        @Override
        public BlockPos pos() {
            return this.pos;
        }

        public BlockState blockState() {
            return this.level.getBlockState(this.pos);
        }

        public Direction facing() {
            return Direction.NORTH;
        }

        @Override
        public StationState state() {
            return this.state;
        }

        @Override
        public Collection<? extends Player> users() {
            return List.of();
        }

        @Override
        public void effect(final ResourceLocation effect, final String node, final CompoundTag data) {
        }
    }

    /**
     * Every action goes through the logic's onCustomAction with the same station and cook, as a
     * click at the station would.
     */
    private record Pan(Station station, SkilletLogic logic, SkilletBlockEntity skillet, Player cook) {
        void act(final String action, final CompoundTag data) {
            this.logic.onCustomAction(this.station, this.cook, action, data);
        }

        /**
         * The stack goes on the cook's cursor first because "place" takes what is carried.
         * Whatever the pan refuses stays on the cursor for the test to count.
         */
        void place(final Item item, final int count) {
            this.cook.inventoryMenu.setCarried(new ItemStack(item, count));
            this.act("place", new CompoundTag());
        }

        void toss() {
            this.act("toss", new CompoundTag());
        }

        /**
         * Called anew in every assertion, never kept in a variable across ticks.
         */
        Frying frying() {
            return SkilletCooking.frying(this.skillet);
        }

        /** How many of the item lie as dropped items within three blocks of the pan. */
        int jumpedOut(final Item item) {
            // Sums stack counts rather than entities, so one dropped entity holding two steaks
            // counts as two. The box is the pan's block grown by three in every direction.
            return this.station.level.getEntitiesOfClass(ItemEntity.class, new AABB(this.station.pos).inflate(3.0))
                    .stream().filter(entity -> entity.getItem().is(item))
                    .mapToInt(entity -> entity.getItem().getCount()).sum();
        }
    }

    /**
     * A pan over a campfire, with a cook at hand and no dropped items around it.
     */
    private static Pan pan(final GameTestHelper helper) {
        // Positions are relative to the test structure. The block entity is then looked up at the
        // absolute position and cast, which relies on setBlock having created a skillet block
        // entity there.
        final BlockPos fire = new BlockPos(1, 1, 1);
        helper.setBlock(fire, Blocks.CAMPFIRE);
        helper.setBlock(fire.above(), FarmersDelightContent.SKILLET.get());

        final BlockPos pos = helper.absolutePos(fire.above());
        final Station station = new Station(helper.getLevel(), pos);
        final SkilletBlockEntity skillet = (SkilletBlockEntity) helper.getLevel().getBlockEntity(pos);
        // Dropped items already lying around are cleared, so jumpedOut counts only this pan's.
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3.0))
                .forEach(Entity::discard);
        // The station and the logic share one Station object, so the logic's state is the one the
        // Pan sees.
        return new Pan(station, new SkilletLogic(station), skillet,
                helper.makeMockPlayer(GameType.CREATIVE));
    }

    /**
     * A batch of beef fries in halves and waits there to be turned.
     */
    public static void aBatchFriesInHalvesAndWaitsToBeTurned(final GameTestHelper helper) {
        final Pan pan = pan(helper);
        pan.place(Items.BEEF, 2);

        helper.assertTrue(pan.skillet.getStoredStack().getCount() == 2
                        && pan.cook.inventoryMenu.getCarried().isEmpty(),
                "both go into the pan");
        helper.assertTrue(pan.frying().byHand(), "put in at the station, it fries by hand");

        // Ten ticks past one side, the bottom is complete, the top untouched, and the batch is
        // holding.
        helper.runAfterDelay(TWO_BEEF_SIDE + 10, () -> {
            helper.assertTrue(pan.frying().down() >= 1.0f && pan.frying().up() == 0.0f,
                    "the side on the pan is done, the top raw");
            helper.assertTrue(pan.frying().waits(), "it waits to be turned");
        });

        // A whole side later with no toss, the stack is still two raw beef, so waiting does not
        // finish it. The toss here swaps the sides: the done side goes up and the new bottom
        // starts at zero.
        helper.runAfterDelay(2 * TWO_BEEF_SIDE + 20, () -> {
            helper.assertTrue(pan.skillet.getStoredStack().is(Items.BEEF)
                            && pan.skillet.getStoredStack().getCount() == 2,
                    "untouched, nothing more happens: it is not done");
            pan.toss();
            helper.assertTrue(pan.frying().up() >= 1.0f && pan.frying().down() == 0.0f,
                    "a toss turns it over");
        });

        // The toss came at 2 × side + 20, so the second side ends near 3 × side + 20. Checking at
        // + 35 leaves fifteen ticks of slack, and a jumpedOut count of zero shows the finished
        // batch was not dropped.
        helper.runAfterDelay(3 * TWO_BEEF_SIDE + 35, () -> {
            helper.assertTrue(pan.skillet.getStoredStack().is(Items.COOKED_BEEF)
                            && pan.skillet.getStoredStack().getCount() == 2,
                    "both sides done: both are steaks at once, waiting in the pan");
            helper.assertTrue(pan.jumpedOut(Items.COOKED_BEEF) == 0, "nothing jumps out: the cook takes it");
        });

        // Waiting is all a done batch does.
        helper.runAfterDelay(3 * TWO_BEEF_SIDE + 60, () -> {
            helper.assertTrue(pan.skillet.getStoredStack().is(Items.COOKED_BEEF), "still there a while later");

            // "take" moves the whole stack into the cook's inventory and resets the pan, as the
            // next two assertions show.
            pan.act("take", new CompoundTag());

            helper.assertTrue(pan.cook.getInventory().countItem(Items.COOKED_BEEF) == 2
                            && pan.skillet.getStoredStack().isEmpty(),
                    "taken into the inventory");
            helper.assertFalse(pan.frying().byHand(), "an empty pan starts over");

            // Twenty beef offered: sixteen go in, the other four stay in the hand.
            pan.place(Items.BEEF, 20);
            helper.assertTrue(pan.skillet.getStoredStack().getCount() == 16
                            && pan.cook.inventoryMenu.getCarried().getCount() == 4,
                    "a batch at most goes in");

            helper.succeed();
        });
    }

    /**
     * Eggs fry through from below, without a turn.
     */
    public static void anEggFriesWithoutATurn(final GameTestHelper helper) {
        final Pan pan = pan(helper);
        // The same delays as the beef test, but with half the slack, since eggs never wait.
        pan.place(Items.EGG, 2);

        helper.assertTrue(pan.skillet.getStoredStack().is(Items.EGG)
                        && pan.skillet.getStoredStack().getCount() == 2,
                "both eggs go into the pan, got " + pan.skillet.getStoredStack());

        // Past one side's time the egg is still frying, cooked evenly through.
        helper.runAfterDelay(TWO_BEEF_SIDE + 5, () -> {
            helper.assertTrue(pan.skillet.getStoredStack().is(Items.EGG),
                    "past one side's time it still fries");
            helper.assertFalse(pan.frying().waits(), "and does not wait to be turned");
            // Just past one side, top and bottom are equal and more than 0.4 done. So both sides
            // advance together, rather than one side at a time as with beef.
            helper.assertTrue(pan.frying().up() == pan.frying().down() && pan.frying().down() > 0.4f,
                    "it cooks through from below");
        });

        // At 2 × side + 10 both eggs have turned into something else. Only the count and the
        // absence of eggs are checked, not the result item.
        helper.runAfterDelay(2 * TWO_BEEF_SIDE + 10, () -> {
            final ItemStack inPan = pan.skillet.getStoredStack();
            helper.assertTrue(inPan.getCount() == 2 && !inPan.is(Items.EGG),
                    "done in the time of both sides, never tossed, got " + inPan);
            helper.succeed();
        });
    }

    /**
     * The station turned off hands the pan back: Farmer's Delight's own thing cooks from then on.
     */
    public static void aStationTurnedOffHandsThePanToFarmersDelight(final GameTestHelper helper) {
        final Pan pan = pan(helper);
        pan.place(Items.BEEF, 1);
        helper.assertTrue(pan.frying().byHand(), "put in at the station, it fries by hand");

        // Turned off, the pan is left to Farmer's Delight's own cooking.
        HandsOnConfig.setSkillet(false);
        // The flag is restored first in the callback, before any assertion can fail and end the
        // test. That way a failure does not leave the station switched off.
        helper.runAfterDelay(140L, () -> {
            HandsOnConfig.setSkillet(true);
            helper.assertFalse(pan.frying().byHand(), "with the station off it is Farmer's Delight's");
            // An empty pan and one cooked beef lying nearby mean Farmer's Delight finished the
            // beef and dropped it within the 140 ticks.
            helper.assertTrue(pan.skillet.getStoredStack().isEmpty()
                            && pan.jumpedOut(Items.COOKED_BEEF) == 1,
                    "cooked in its own time and out of the pan, never tossed");
            helper.succeed();
        });
    }

    /**
     * The frying time follows the config.
     */
    public static void theFryingTimeFollowsTheConfig(final GameTestHelper helper) {
        final Pan pan = pan(helper);
        pan.place(Items.BEEF, 1);

        // The three current times are saved so the finally block can put them back.
        // setCookingTimes always sets all three at once.
        final float pot = HandsOnConfig.cookingPotTime();
        final float skillet = HandsOnConfig.skilletTime();
        final float stove = HandsOnConfig.stoveTime();
        // steps[0] holds one fry call's progress at a skillet time of 1.0; steps[1] holds it at
        // 2.0.
        final float[] steps = new float[2];
        /* The cooking times are set in memory and put back exactly afterwards. */
        try {
            // One fry step at a skillet time of 1.0, then of 2.0.
            for (int i = 0; i < 2; i++) {
                HandsOnConfig.setCookingTimes(pot, i + 1.0f, stove);
                final float before = pan.frying().down();
                // A direct fry call, so the difference before and after is exactly one step. It
                // does not depend on when the world ticks.
                SkilletCooking.fry(pan.skillet, pan.skillet.getStoredStack());
                steps[i] = pan.frying().down() - before;
            }
        } finally {
            HandsOnConfig.setCookingTimes(pot, skillet, stove);
        }

        final int side = SkilletCooking.sideTicks(120, 1, 1.0f);
        // One beef at the base time gives a side of 40 ticks. So the assertion expects a step of
        // 1/40 = 0.025 at 1.0, and half of that, 0.0125, at 2.0.
        helper.assertTrue(side == 40 && Math.abs(steps[0] - 1.0f / side) < 1.0E-6f,
                "1.0: a side in today's 40 ticks, got " + steps[0]);
        helper.assertTrue(Math.abs(steps[0] - 2.0f * steps[1]) < 1.0E-6f,
                "2.0: half as far a tick, " + steps[1]);
        helper.succeed();
    }

    /**
     * Farmer's Delight's own right-click cooks its way: inserted items never wait to be turned.
     */
    public static void farmersDelightsRightClickCooksItsWay(final GameTestHelper helper) {
        final Pan pan = pan(helper);
        // addItemToCook is Farmer's Delight's own insertion and bypasses SkilletLogic. This is why
        // byHand stays false afterwards.
        pan.skillet.addItemToCook(new ItemStack(Items.BEEF), pan.cook);
        helper.assertTrue(pan.skillet.getStoredStack().is(Items.BEEF), "Farmer's Delight takes it");
        helper.assertFalse(pan.frying().byHand(), "and cooks it");

        // After 130 ticks the pan is empty and one cooked beef lies nearby. It got there with no
        // toss, so Farmer's Delight's cooking never waits for a turn.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(pan.skillet.getStoredStack().isEmpty()
                            && pan.jumpedOut(Items.COOKED_BEEF) == 1,
                    "done in its own time, never waiting to be turned");
            helper.succeed();
        });
    }

    /**
     * The food goes in and comes back, by use and by shift-click, and only food goes in.
     */
    public static void theFoodComesBackAndOnlyFoodGoesIn(final GameTestHelper helper) {
        final Pan pan = pan(helper);

        // By use, any carried food goes in: a stick is none, and stays in the hand.
        pan.place(Items.STICK, 3);
        helper.assertTrue(pan.skillet.getStoredStack().isEmpty(), "a stick is no food for the pan");
        helper.assertTrue(pan.cook.inventoryMenu.getCarried().getCount() == 3, "it stays in the hand");
        // The cursor is cleared so the sticks do not ride along into the next place call.
        pan.cook.inventoryMenu.setCarried(ItemStack.EMPTY);

        // With chicken in the pan, more chicken is taken; beef is not.
        helper.assertTrue(SkilletCooking.takes(pan.skillet, new ItemStack(Items.CHICKEN)),
                "opened by use with chicken, it goes in");
        pan.place(Items.CHICKEN, 3);
        helper.assertFalse(SkilletCooking.takes(pan.skillet, new ItemStack(Items.BEEF)),
                "opened by use with other food, it stays in the hand");

        // And once chicken is in, another food does not go in at all.
        pan.cook.inventoryMenu.setCarried(new ItemStack(Items.BEEF));
        // Beef offered on top of chicken is refused whole: the pan keeps the chicken and the beef
        // stays carried.
        pan.act("place", new CompoundTag());
        helper.assertTrue(pan.skillet.getStoredStack().is(Items.CHICKEN)
                && pan.cook.inventoryMenu.getCarried().is(Items.BEEF), "one kind at a time");
        pan.cook.inventoryMenu.setCarried(ItemStack.EMPTY);
        // Slot 5 is passed as "from", the shift-click form of place, which moves the whole stack.
        // The three chicken already in plus these two make five.
        pan.cook.getInventory().setItem(5, new ItemStack(Items.CHICKEN, 2));
        final CompoundTag shift = new CompoundTag();
        shift.putInt("from", 5);
        pan.act("place", shift);
        helper.assertTrue(pan.skillet.getStoredStack().getCount() == 5
                        && pan.cook.getInventory().getItem(5).isEmpty(),
                "shift + click in the inventory puts the whole stack in");

        // Tossed, then taken out: all five into the inventory, the pan empty.
        pan.toss();
        helper.assertTrue(pan.frying().byHand(), "tossed");
        pan.act("take", new CompoundTag());
        helper.assertTrue(pan.skillet.getStoredStack().isEmpty(), "taken out");
        helper.assertTrue(pan.cook.getInventory().countItem(Items.CHICKEN) == 5, "all of it, into the inventory");
        // After "take" the pan is no longer by hand, just as it was after taking the beef batch.
        helper.assertFalse(pan.frying().byHand(), "the pan starts over");

        // A pan with no room takes nothing by use, so nothing is lost either.
        pan.place(Items.CHICKEN, 16);
        helper.assertFalse(SkilletCooking.takes(pan.skillet, new ItemStack(Items.CHICKEN)),
                "opened by use at a full pan, it stays in the hand");

        helper.succeed();
    }

    /**
     * More food cooks slower, and what one piece had done is kept: the next one slows down from
     * where it is, not from raw.
     */
    public static void moreFoodTakesLongerButKeepsWhatWasDone(final GameTestHelper helper) {
        final Pan pan = pan(helper);
        pan.place(Items.BEEF, 1);

        // At tick 20 a single beef is more than 0.3 of the way through its bottom side. Three more
        // are added within the same tick, and the progress must not move until the world ticks
        // again.
        helper.runAfterDelay(20L, () -> {
            final float one = pan.frying().down();
            helper.assertTrue(one > 0.3f, "one beef is well on its way");
            pan.place(Items.BEEF, 3);
            // Not one tick moved it.
            helper.assertTrue(Math.abs(pan.frying().down() - one) < 1.0e-3f, "until the next tick nothing changes");
        });

        // A tick on, four beef share out what the one had done.
        helper.runAfterDelay(21L, () -> {
            // One tick later the value must lie below the single beef's 0.3 but above 0.15. A
            // reset to raw would fail this window, and so would keeping the old progress
            // unchanged.
            final float four = pan.frying().down();
            helper.assertTrue(four < 0.30f && four > 0.15f,
                    "four fry slower: how far it got is shared out, not lost");
            helper.succeed();
        });
    }
}
