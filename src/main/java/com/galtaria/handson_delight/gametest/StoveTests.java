/*
 * Game tests that drive the grill on a lit Farmer's Delight stove through StoveLogic, acting for a
 * creative mock player. Each test builds its fixture with stove(), which bundles a recording
 * StationContext, the logic, the stove's block entity and the player into a Top record. Top turns
 * place, turn and take into onCustomAction calls whose CompoundTag carries the place index. Timed
 * tests schedule checks with runAfterDelay at multiples of BEEF_SIDE, so each check depends on the
 * state left by the steps scheduled before it. One test changes the global cooking times and
 * restores them in a finally block.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.Grill;
import com.galtaria.handson_delight.station.StoveCooking;
import com.galtaria.handson_delight.station.StoveLogic;
import com.galtaria.handson_delight.station.StoveStation;
import com.galtaria.handson_delight.station.StoveTop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * The grill, against the real Farmer's Delight stove and a real campfire recipe.
 */
public final class StoveTests {

    /** beef: 600 cooking ticks, one side's share at a time setting of 1.0. */
    private static final int BEEF_SIDE = StoveCooking.sideTicks(600, 1.0F);

    /**
     * Holds only static test methods and is never instantiated.
     */
    private StoveTests() {}

    /** A lit stove and a cook, through the real logic. */
    private static Top stove(GameTestHelper helper) {
        // Relative to the test structure; absolutePos converts it for the level lookups below.
        BlockPos at = new BlockPos(1, 1, 1);
        helper.setBlock(at, FarmersDelightContent.STOVE.get().defaultBlockState()
                .setValue(AbstractStoveBlock.LIT, true));
        helper.setBlock(at.above(), Blocks.AIR); // nothing above, so the grill is open
        BlockPos pos = helper.absolutePos(at);
        // The station and the block entity both use the absolute position, so the logic and the
        // cast stove refer to the same block.
        Station station = new Station(helper.getLevel(), pos);
        // The cast expects the stove block set above to carry an AbstractStoveBlockEntity; any
        // other block entity throws a ClassCastException and fails the test here.
        var stove = (vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // A creative mock player is the cook; Top.place puts stacks on its inventoryMenu carried
        // slot, and the logic draws from there.
        return new Top(station, new StoveLogic(station), stove,
                helper.makeMockPlayer(GameType.CREATIVE));
    }

    /** A stack on the palm lays one piece a place; they grill in halves and wait. */
    public static void aPieceGrillsInHalvesAndWaitsToBeTurned(GameTestHelper helper) {
        Top top = stove(helper);
        // Three carried pieces should fill places 0 to 2 and leave the carried slot empty.
        top.place(Items.BEEF, 3);
        helper.assertTrue(top.on(0).is(Items.BEEF) && top.on(1).is(Items.BEEF)
                && top.on(2).is(Items.BEEF) && top.on(3).isEmpty(),
                "a stack goes on one by one, a piece a place");
        helper.assertTrue(top.cook.inventoryMenu.getCarried().isEmpty()
                && top.grill().byHand(0), "all three, laid by hand");
        // The lower side done, the piece waits for the turn.
        helper.runAfterDelay(BEEF_SIDE + 10, () -> {
            // Ten ticks past one side's time (210 ticks when BEEF_SIDE is 200) gives slack for the
            // grill to mark the piece as waiting; up(0) is still zero because only the lower side
            // has cooked.
            helper.assertTrue(top.grill().waits(0) && top.grill().up(0) == 0F,
                    "the lower side is done, the piece waits");
            // Turning swaps the sides, so up holds the finished side at 1 or more and down
            // restarts at 0.
            top.at("turn", 0);
            helper.assertTrue(top.grill().up(0) >= 1F && top.grill().down(0) == 0F,
                    "a click turns it over");
        });
        // The second side done: cooked beef, ready.
        helper.runAfterDelay(2 * BEEF_SIDE + 25, () -> {
            // At 2 * BEEF_SIDE + 25 (425 ticks) the piece turned at 210 has finished its second
            // side; places 1 and 2 were never turned, so they still wait.
            helper.assertTrue(top.on(0).is(Items.COOKED_BEEF),
                    "turned once, it is done and waits on the grill");
            helper.assertTrue(top.on(1).is(Items.BEEF) && top.grill().waits(1),
                    "the others still wait to be turned");
            // Taking moves the cooked piece into the cook's inventory and clears the place's
            // by-hand mark.
            top.at("take", 0);
            helper.assertTrue(top.cook.getInventory().countItem(Items.COOKED_BEEF) == 1
                    && top.on(0).isEmpty(), "taken");
            helper.assertFalse(top.grill().byHand(0), "the place starts over");
            helper.succeed();
        });
    }

    /**
     * A done piece and one still waiting to be turned, handed to Farmer's Delight's
     * stove: the done one comes off by itself and the other cooks on in its time.
     */
    public static void piecesLaidByHandGoFarmersDelightsWay(GameTestHelper helper) {
        Top top = stove(helper);
        top.place(Items.BEEF, 2);
        helper.runAfterDelay(BEEF_SIDE + 10, () -> top.at("turn", 0));
        helper.runAfterDelay(2 * BEEF_SIDE + 25, () -> {
            helper.assertTrue(top.on(0).is(Items.COOKED_BEEF)
                    && top.grill().waits(1), "one is done, the other waits to be turned");
            // The handover runs while one piece is done and the other waits, so a single call has
            // to deal with both states.
            StoveCooking.handToFarmersDelight(top.stove);
            helper.assertFalse(top.grill().byHand(0) || top.grill().byHand(1),
                    "both are Farmer's Delight's now");
        });
        // The done piece came off itself, near the stove.
        helper.runAfterDelay(2 * BEEF_SIDE + 50, () -> {
            // Checked 25 ticks after the handover, which gives the stove's own ticking time to
            // drop the finished piece.
            helper.assertTrue(top.on(0).isEmpty(), "the done one came off the grill");
            var pos = top.stove.getBlockPos();
            // Searches the stove's block box, inflated by 3 blocks on each side, for a cooked beef
            // item entity.
            helper.assertTrue(!helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(pos).inflate(3.0), e -> e.getItem().is(Items.COOKED_BEEF)).isEmpty(),
                    "where the player can pick it up");
            // handson$progress is read through the StoveTop interface that the block entity is
            // cast to; a value above 10 at place 1 shows the stove kept counting after the
            // handover.
            helper.assertTrue(top.on(1).is(Items.BEEF)
                    && ((StoveTop) top.stove).handson$progress()[1] > 10,
                    "the other cooks, counting Farmer's Delight's time");
            helper.succeed();
        });
    }

    /**
     * The grill's tick follows the config: at 1.0 a side takes 200 ticks, at 2.0
     * each tick covers half as far, and the handover takes the current setting.
     */
    public static void theGrillingTimeFollowsTheConfig(GameTestHelper helper) {
        Top top = stove(helper);
        top.place(Items.BEEF, 2);
        // All three current settings are saved so that the finally block can put every one of them
        // back.
        float pot = HandsOnConfig.cookingPotTime();
        float skillet = HandsOnConfig.skilletTime();
        float stove = HandsOnConfig.stoveTime();
        float[] steps = new float[2];
        int[] handed = new int[2];
        try {
            for (int i = 0; i < 2; i++) {
                // Iteration 0 sets the stove time to 1.0 and iteration 1 sets it to 2.0. Each
                // iteration measures how far one tick moves piece i's lower side, and uses its own
                // piece so the first tick does not skew the second measurement.
                HandsOnConfig.setCookingTimes(pot, skillet, 1.0F + i);
                float before = top.grill().down(i);
                StoveCooking.tick(top.stove);
                steps[i] = top.grill().down(i) - before;
            }
            // The handover takes the stove time that is in force when it is called, here 2.0.
            HandsOnConfig.setCookingTimes(pot, skillet, 2.0F);
            StoveCooking.handToFarmersDelight(top.stove);
            // handson$times holds the total cooking time handed to the stove for each place.
            handed[0] = ((StoveTop) top.stove).handson$times()[0];
            handed[1] = ((StoveTop) top.stove).handson$times()[1];
        } finally {
            // The restore runs before any assertion and even if the try block throws, so the
            // changed setting cannot leak into other tests.
            HandsOnConfig.setCookingTimes(pot, skillet, stove);
        }
        // At 1.0 one tick should advance 1 / BEEF_SIDE of a side, and BEEF_SIDE must equal 200,
        // one third of beef's 600 ticks.
        helper.assertTrue(Math.abs(steps[0] - 1.0F / BEEF_SIDE) < 1e-6F
                && BEEF_SIDE == 200, "1.0: a side in today's 200 ticks");
        // Doubling the setting halves the step, so steps[0] should equal 2 * steps[1] within 1e-6.
        helper.assertTrue(Math.abs(steps[0] - 2.0F * steps[1]) < 1e-6F,
                "2.0: half as far a tick, " + steps[1]);
        // The handed time is 600 scaled by 2.0, so both places should hold 1200.
        helper.assertTrue(handed[0] == 1200 && handed[1] == 1200,
                "handed over at 2.0: twice Farmer's Delight's 600, got " + handed[0]);
        helper.succeed();
    }

    /** Farmer's Delight's own right click still works, and its piece stays its own. */
    public static void farmersDelightsWayStaysItsOwn(GameTestHelper helper) {
        Top top = stove(helper);
        ItemStack beef = new ItemStack(Items.BEEF);
        // placeFood with the stove's own recipe lookup bypasses StoveLogic, so the piece lands
        // without a by-hand mark.
        top.stove.placeFood(top.cook, beef,
                top.stove.getCookingRecipe(beef).orElseThrow());
        helper.assertTrue(top.on(0).is(Items.BEEF) && !top.grill().byHand(0),
                "Farmer's Delight's own right click: its way");
        helper.runAfterDelay(20L, () -> {
            // Twenty ticks later, the stove's own progress counter for place 0 should be past 10.
            helper.assertTrue(((StoveTop) top.stove).handson$progress()[0] > 10,
                    "and it counts its own time");
            // The place action takes the next free place, 1, because place 0 holds the stove's
            // piece.
            top.place(Items.CHICKEN, 1);
            helper.assertTrue(top.on(1).is(Items.CHICKEN) && top.grill().byHand(1),
                    "a piece laid at the station beside it is the cook's");
            helper.succeed();
        });
    }

    /** The grill cooks food and nothing else; opened by use shows it. */
    public static void onlyFoodGoesOnAnOpenGrill(GameTestHelper helper) {
        Top top = stove(helper);
        // A stick on the palm bounces off the grill.
        top.place(Items.STICK, 2);
        // A refused stick leaves place 0 empty and both sticks still carried.
        helper.assertTrue(top.on(0).isEmpty()
                && top.cook.inventoryMenu.getCarried().getCount() == 2,
                "no stick on the grill");
        // Opened by use with beef in hand, it would go on the grill.
        helper.assertTrue(StoveCooking.takes(top.stove, new ItemStack(Items.BEEF)),
                "opened by use with beef, it goes on the grill");
        // Until it is full: six places, six pieces.
        top.place(Items.BEEF, 10);
        // The grill has six free places, so ten carried beef leave four in the hand.
        helper.assertTrue(top.cook.inventoryMenu.getCarried().getCount() == 4,
                "six places, six pieces");
        // takes reports whether a held stack would go onto the grill; at a full grill the answer
        // is no.
        helper.assertFalse(StoveCooking.takes(top.stove, new ItemStack(Items.BEEF)),
                "opened by use at a full grill, it stays in the hand");
        // One piece per carry click: one onto the empty place, the rest stay.
        top.at("take", 4);
        // Taking from place 4 frees exactly one place. The place action, flagged "one" and aimed
        // at place 4, should then move a single porkchop from a carried stack of three.
        CompoundTag one = new CompoundTag();
        one.putBoolean("one", true);
        one.putInt("place", 4);
        top.cook.inventoryMenu.setCarried(new ItemStack(Items.PORKCHOP, 3));
        top.act("place", one);
        helper.assertTrue(top.on(4).is(Items.PORKCHOP)
                && top.cook.inventoryMenu.getCarried().getCount() == 2,
                "one onto the place picked");
        // Free a place first, so only the cover can keep the next piece off the grill.
        top.at("take", 5);
        // A pot on top covers the grill: nothing goes onto it.
        helper.setBlock(new BlockPos(1, 2, 1), FarmersDelightContent.COOKING_POT.get());
        // The pot was set at relative (1, 2, 1), directly above the stove at (1, 1, 1), which is
        // what isCovered detects.
        helper.assertTrue(StoveCooking.isCovered(top.stove), "a pot on top covers the grill");
        // With the pot above, the single carried beef must stay in the hand.
        top.place(Items.BEEF, 1);
        helper.assertTrue(top.cook.inventoryMenu.getCarried().getCount() == 1
                && top.on(5).isEmpty(),
                "nothing goes onto a covered stove");
        helper.succeed();
    }

    /** The stoves tag: every stove reads as the station and grills. */
    public static void everyStoveOfTheTagIsAStation(GameTestHelper helper) {
        List<Block> stoves = new ArrayList<>();
        // getTagOrEmpty yields holders, which are unwrapped here to blocks; an unbound tag gives
        // an empty list, and the assertion that follows catches that case.
        BuiltInRegistries.BLOCK.getTagOrEmpty(StoveStation.STOVES).forEach(it ->
                stoves.add(it.value()));
        helper.assertTrue(stoves.contains(FarmersDelightContent.STOVE.get()),
                "Farmer's Delight's stove is one");
        BlockPos at = new BlockPos(1, 1, 1);
        for (Block stove : stoves) {
            BlockState state = stove.defaultBlockState();
            // Each stove's default state replaces the previous one at the same spot, so the block
            // entity checked is always the one the new block creates.
            helper.setBlock(at, state);
            helper.assertTrue(StoveStation.TYPE.matches(state),
                    BuiltInRegistries.BLOCK.getKey(stove) + " opens as the station");
            helper.assertTrue(helper.getBlockEntity(at) instanceof AbstractStoveBlockEntity,
                    BuiltInRegistries.BLOCK.getKey(stove) + " grills on a stove's block entity");
        }
        helper.succeed();
    }

    /**
     * An empty hand, food, a knife and the like open the grill; the stove's own
     * tools and blocks keep its own use.
     */
    public static void kitchenThingsOpenTheStove(GameTestHelper helper) {
        Top top = stove(helper);
        BlockPos pos = top.station.pos();
        BlockState state = helper.getLevel().getBlockState(pos);
        // The knife and the pot item are looked up by their Farmer's Delight ids in the item
        // registry.
        var knife = BuiltInRegistries.ITEM.get(FarmersDelightContent.id("iron_knife"));
        var pot = BuiltInRegistries.ITEM.get(FarmersDelightContent.id("cooking_pot"));
        for (ItemStack held : java.util.List.of(ItemStack.EMPTY, new ItemStack(Items.BEEF),
                new ItemStack(knife), new ItemStack(Items.BOWL),
                new ItemStack(Items.BREAD), new ItemStack(Items.CARROT),
                new ItemStack(Items.SWEET_BERRIES))) {
            top.cook.setItemInHand(InteractionHand.MAIN_HAND, held);
            // An empty hand, food, a knife or a bowl must each open the station.
            helper.assertTrue(StoveStation.opens(top.cook, pos, state),
                    held + " opens the grill");
        }
        for (ItemStack held : java.util.List.of(new ItemStack(Items.FLINT_AND_STEEL),
                new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.WATER_BUCKET),
                new ItemStack(pot), new ItemStack(Items.COBBLESTONE))) {
            top.cook.setItemInHand(InteractionHand.MAIN_HAND, held);
            // Fire starters, a shovel, a water bucket, the cooking pot item and a plain block must
            // each leave the stove to its own use.
            helper.assertFalse(StoveStation.opens(top.cook, pos, state),
                    held + " keeps the stove's own use");
        }
        helper.succeed();
    }

    /** An egg is refused at the grill and left out of its recipe book. */
    public static void anEggStaysOffTheGrill(GameTestHelper helper) {
        Top top = stove(helper);
        top.place(Items.EGG, 3);
        helper.assertTrue(top.on(0).isEmpty()
                && top.cook.inventoryMenu.getCarried().getCount() == 3, "no egg on the grill");
        // The station records every effect it is sent, so the refusal can be checked after the
        // place action.
        helper.assertTrue(top.station.effects.contains(StoveStation.EFFECT_REFUSED),
                "it bounces back to the hand");
        helper.assertFalse(StoveCooking.takes(top.stove, new ItemStack(Items.EGG)),
                "opened by use with an egg, it stays in the hand");
        // Farmer's Delight's own right click is its own way.
        ItemStack egg = new ItemStack(Items.EGG);
        // The stove's own path still accepts the egg through its campfire recipe, and the grill's
        // by-hand mark stays off.
        top.stove.placeFood(top.cook, egg, top.stove.getCookingRecipe(egg).orElseThrow());
        helper.assertTrue(top.on(0).is(Items.EGG) && !top.grill().byHand(0),
                "Farmer's Delight's right click is its own way");
        // The book shows what the grill cooks: the beef, not the egg.
        boolean eggRecipe = false;
        // Walks every campfire recipe and looks at its first ingredient: one that matches an egg
        // must lose the egg through grillable, and one that matches beef must keep the beef.
        for (RecipeHolder<CampfireCookingRecipe> holder : helper.getLevel().getRecipeManager()
                .getAllRecipesFor(RecipeType.CAMPFIRE_COOKING)) {
            Ingredient food = holder.value().getIngredients().get(0);
            if (food.test(new ItemStack(Items.EGG))) {
                eggRecipe = true;
                helper.assertFalse(StoveCooking.grillable(food).test(new ItemStack(Items.EGG)),
                        "the book shows no egg");
            }
            if (food.test(new ItemStack(Items.BEEF))) {
                helper.assertTrue(StoveCooking.grillable(food).test(new ItemStack(Items.BEEF)),
                        "the book keeps the beef");
            }
        }
        // eggRecipe shows that at least one recipe matched an egg, so the check inside the loop
        // actually ran.
        helper.assertTrue(eggRecipe, "Farmer's Delight fries an egg over the fire");
        helper.succeed();
    }

    /** The stove through the real logic, with its state and the player beside it. */
    private record Top(Station station, StoveLogic logic, AbstractStoveBlockEntity stove,
            net.minecraft.world.entity.player.Player cook) {

        void act(String action, CompoundTag data) {
            // Every interaction goes through the same logic, station and cook, which keeps all the
            // tests on one path.
            logic.onCustomAction(station, cook, action, data);
        }

        void place(Item item, int count) {
            // The stack goes on the carried slot. An empty tag then leaves the choice of places to
            // the logic, which updates the carried stack in place.
            cook.inventoryMenu.setCarried(new ItemStack(item, count));
            act("place", new CompoundTag());
        }

        void at(String action, int place) {
            CompoundTag data = new CompoundTag();
            // Turn and take name their place through the "place" key.
            data.putInt("place", place);
            act(action, data);
        }

        ItemStack on(int place) {
            // Reads a place's stack through the platform's item access on the stove block entity.
            return Platform.INSTANCE.getItem(stove, place);
        }

        Grill grill() {
            // Looked up on each call rather than stored, so every assertion reads the grill as it
            // is at that moment.
            return StoveCooking.grill(stove);
        }
    }

    /** A stand-in station context that records the effects it is sent. */
    private static final class Station implements StationContext {
        private final Level level;
        private final BlockPos pos;
        /**
         * Built from the stove station's schema.
         */
        private final StationState state = new StationState(StoveStation.SCHEMA);

        Station(Level level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        public StationType type() { return StoveStation.TYPE; }
        @Override public Level level() { return level; }
        @Override public BlockPos pos() { return pos; }
        public BlockState blockState() { return level.getBlockState(pos); }
        /**
         * Facing is always north, whatever the block state says.
         */
        public Direction facing() { return Direction.NORTH; }
        @Override public StationState state() { return state; }
        /**
         * Reports no users.
         */
        @Override public Collection<? extends Player> users() { return List.of(); }

        /**
         * Effects are appended in order and never cleared, so a test sees every effect sent since
         * the fixture was built.
         */
        final List<ResourceLocation> effects = new ArrayList<>();

        @Override
        public void effect(ResourceLocation effect, String node, CompoundTag data) {
            // Only the effect id is kept; the node and the data are dropped.
            effects.add(effect);
        }
    }
}
