/*
 * Runs the shared scenarios on NeoForge and extends them to add-on pots that become stations
 * there: Miner's Delight's copper pot, Dungeons Delight's monster pot and Farmer's Spell's
 * alchemist pot. It also covers a hopper feeding a pot, a cutting board ignoring movement keys,
 * and block models hidden while focused. CooksAndServes is the common path for the add-on pots: it
 * registers one recipe, places the registered pot on a campfire, opens it, and feeds STEW's two
 * items while stirring. ServedByUse wraps a CooksAndServes and has a second player without the
 * mods serve the meal by using the pot with a bowl. Each test plays its scenario class in a fresh
 * game and checks that the expected lines were said.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.start.Start.AT;

import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.start.Start;

import com.chenjdy.farmers_spell.recipe.AlchemistCookingRecipe;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotRecipe;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The same on NeoForge, and the add-on pots NeoForge's mixins make stations of. */
@Tag("neoforge")
class CookingStationsNeoForgeTest extends CookingStationScenarios {
    /**
     * This is the exact line openOnCampfire says when the right-click opens the pot; each add-on
     * pot test expects it, so a pot that fails to become a station fails here.
     */
    private static final String OPENED = "used: SUCCESS, sent ClientboundUpdateRecipesPacket, StateSync, Opened";
    private static final String SERVED = "served: 1 minecraft:mushroom_stew";
    private static final String SERVED_BY_USE = "served by use: 1 minecraft:mushroom_stew, stews crafted 1";
    /**
     * Beetroot then potato. cook and CopperPotPlacedByUse feed exactly these two items with
     * cookStirred, so changing this list means changing those calls too.
     */
    private static final NonNullList<Ingredient> STEW = inputs(Items.BEETROOT, Items.POTATO);

    @Override
    String loader() {
        return "neoforge";
    }

    @Test
    void minersDelightsCopperPotCooksAFarmersDelightMealAndServesIt() {
        played(CopperPot.class, OPENED, SERVED);
    }

    @Test
    void dungeonsDelightsMonsterPotCooksItsOwnMealAndServesIt() {
        played(MonsterPot.class, OPENED, SERVED);
    }

    @Test
    void farmersSpellsAlchemistPotCooksItsOwnMealAndServesIt() {
        played(AlchemistPot.class, OPENED, SERVED);
    }

    @Test
    void aFocusedCopperPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(CopperPotQuiet.class, "in 5 ticks, the focused copper_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aFocusedMonsterPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(MonsterPotQuiet.class, "in 5 ticks, the focused monster_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aFocusedAlchemistPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(AlchemistPotQuiet.class, "in 5 ticks, the focused alchemist_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aMealServedByUsingTheCopperPotIsCraftedByThePlayer() {
        played(CopperPotServed.class, SERVED_BY_USE);
    }

    @Test
    void aMealServedByUsingTheMonsterPotIsCraftedByThePlayer() {
        played(MonsterPotServed.class, SERVED_BY_USE);
    }

    @Test
    void aMealServedByUsingTheAlchemistPotIsCraftedByThePlayer() {
        played(AlchemistPotServed.class, SERVED_BY_USE);
    }

    /**
     * A scenario reaches MixinHost.play only as a class name, so each pot's served-by-use scenario
     * is its own class that fixes its pot in the constructor.
     */
    public static final class CopperPotServed extends ServedByUse {
        public CopperPotServed() {
            super(new CopperPot());
        }
    }

    public static final class MonsterPotServed extends ServedByUse {
        public MonsterPotServed() {
            super(new MonsterPot());
        }
    }

    public static final class AlchemistPotServed extends ServedByUse {
        public AlchemistPotServed() {
            super(new AlchemistPot());
        }
    }

    /** The pot's stew cooked while stirred, then served by a player without the mods who uses the pot with a bowl. */
    abstract static class ServedByUse implements Consumer<Start> {
        private final CooksAndServes pot;

        ServedByUse(CooksAndServes pot) {
            this.pot = pot;
        }

        @Override
        public void accept(Start start) {
            // The stew is cooked by the player with the mods, because stirring goes through
            // station actions.
            pot.cook(start);
            // The joined player has none of the mods and holds a plain bowl, so serving must
            // happen through an ordinary block use.
            ServerPlayer other = start.joinWithoutTheMods();
            other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOWL));
            start.use(other, AT);
            // The result of the use is not said; the test checks only the stews in that player's
            // inventory and that player's crafting statistic.
            start.say("served by use: " + new ItemStack(Items.MUSHROOM_STEW, other.getInventory().countItem(Items.MUSHROOM_STEW)) + ", stews crafted " + stewsCrafted(other));
        }
    }

    /** The copper pot's particles and sounds, as Farmer's Delight's pot's. */
    public static final class CopperPotQuiet extends QuietWhileFocused {
        /**
         * Only the id changes: the base scenario places a second pot on its own campfire, puts a
         * carrot in each through KitchenPot, and counts effects in each pot's own block.
         */
        public CopperPotQuiet() {
            super("minersdelight:copper_pot");
        }
    }

    public static final class MonsterPotQuiet extends QuietWhileFocused {
        public MonsterPotQuiet() {
            super("dungeonsdelight:monster_pot");
        }
    }

    public static final class AlchemistPotQuiet extends QuietWhileFocused {
        public AlchemistPotQuiet() {
            super("farmers_spell:alchemist_pot");
        }
    }

    /**
     * The copper pot cooks Farmer's Delight's own CookingPotRecipe type, unlike the monster and
     * alchemist pots, which cook their mods' recipe types.
     */
    public static final class CopperPot extends CooksAndServes {
        public CopperPot() {
            super("minersdelight:copper_pot",
                    new CookingPotRecipe("", null, STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60));
        }
    }

    @Test
    void aCopperPotCooksADishOfTheDataPacksCupConversionInCups() {
        played(CopperPotInCups.class, "meal: 2 test:stew_cup, served: 1 test:stew_cup");
    }

    /** The test's data pack turns test:stew into test:stew_cup (its remainder the copper cup): cooked, the meal is in cups and served into a cup. */
    public static final class CopperPotInCups extends CooksAndServes {
        /**
         * test:stew is registered while the scenario is constructed. test:stew_cup waits until
         * accept, because its craft remainder is the copper cup, which is looked up in the
         * registry first.
         */
        public CopperPotInCups() {
            super("minersdelight:copper_pot", new CookingPotRecipe("", null, STEW,
                    new ItemStack(item("test:stew", new Item())), new ItemStack(Items.BOWL), 0, 60));
        }

        private static Item item(String id, Item item) {
            return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), item);
        }

        @Override
        public void accept(Start start) {
            // The cup Miner's Delight registered as it loaded.
            Item cup = BuiltInRegistries.ITEM.get(ResourceLocation.parse("minersdelight:copper_cup"));
            item("test:stew_cup", new Item(new Item.Properties().craftRemainder(cup)));
            cook(start);
            // The test expects the cooked meal to read 2 test:stew_cup, and scooping with one
            // copper cup to leave 1 test:stew_cup carried.
            start.say("meal: " + KitchenPot.of(start.level().getBlockEntity(AT)).handson$meal() + ", served: " + scoop(start, AT, cup));
        }
    }

    public static final class MonsterPot extends CooksAndServes {
        public MonsterPot() {
            super("dungeonsdelight:monster_pot",
                    new MonsterPotRecipe("", null, STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60));
        }
    }

    public static final class AlchemistPot extends CooksAndServes {
        public AlchemistPot() {
            // The alchemist recipe takes one more constructor argument than the other two recipes,
            // passed as null here.
            super("farmers_spell:alchemist_pot", new AlchemistCookingRecipe("", null,
                    STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60, null));
        }
    }

    @Test
    void aCopperPotPlacedByThePlayersUseOfItsItemOpensAndCooks() {
        played(CopperPotPlacedByUse.class, "the placed pot opened and served: 1 minecraft:mushroom_stew");
    }

    /** The copper pot's item, as Miner's Delight registered it when it loaded, used on a campfire's top: the pot placed there opens and cooks. */
    public static final class CopperPotPlacedByUse implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The recipe is registered before the pot exists, just as cook does.
            start.recipes(List.of(holder("stew", new CookingPotRecipe("", null, STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60))));
            start.place(AT.below(), "minecraft:campfire", Blocks.CAMPFIRE);
            // The item comes from the registry, as Miner's Delight registered it, rather than from
            // a block this test registers.
            start.hold(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minersdelight:copper_pot"))));
            // Using the item on the campfire at AT.below() places the pot at AT, on top of the
            // campfire.
            start.use(AT.below());
            // One tick passes before the pot is opened, as in the shared PlacedByUse scenario.
            start.tick(1);
            open(start, AT);
            cookStirred(start, AT, Items.BEETROOT, Items.POTATO);
            start.say("the placed pot opened and served: " + scoop(start, AT, Items.BOWL));
        }
    }

    @Test
    void atAFocusedBoardWithAirOnEachSideTheMovementKeysAndLettersOpenNothing() {
        played(BoardBesideAir.class, "keys and letters typed: in focus true, stations open 1");
    }

    /** A cutting board with air on each side, opened; each movement key pressed and its letter typed, as the game hands them to the focus screen. */
    public static final class BoardBesideAir implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The board stands alone at AT with no campfire, so every side of it is air.
            start.place(AT, "farmersdelight:cutting_board", block("farmersdelight:cutting_board"));
            open(start, AT);
            // Ten live frames pass between steps so the focus screen is showing and has handled
            // the previous input.
            start.live(10);
            for (int key : new int[] {GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D}) {
                Minecraft.getInstance().screen.keyPressed(key, 0, 0);
                // GLFW letter key codes equal the upper-case ASCII letters, so for example
                // GLFW_KEY_W is 'W' and its typed character here is 'w'.
                Minecraft.getInstance().screen.charTyped(Character.toLowerCase((char) key), 0);
                start.live(10);
            }
            // The expected line is still in focus on AT with exactly one station open, meaning no
            // key or letter opened another station or ended the focus.
            start.say("keys and letters typed: in focus " + FocusController.get().station().pos().equals(AT)
                    + ", stations open " + StationManager.get(start.level().getServer()).activeCount());
        }
    }

    /** The pot on a campfire, opened, its one recipe cooked while stirred and served into a bowl. */
    abstract static class CooksAndServes implements Consumer<Start> {
        /**
         * A registry id, not a block: block(pot) resolves it at cook time to the block the add-on
         * mod registered as the game loaded.
         */
        private final String pot;
        private final Recipe<?> recipe;

        CooksAndServes(String pot, Recipe<?> recipe) {
            this.pot = pot;
            this.recipe = recipe;
        }

        @Override
        public void accept(Start start) {
            // cook is kept separate from scooping so that CopperPotInCups and ServedByUse can cook
            // and then end their scenarios their own way.
            cook(start);
            start.say("served: " + scoop(start, AT, Items.BOWL));
        }

        /** The pot on a campfire, opened and its recipe cooked while stirred. */
        void cook(Start start) {
            // Each pot's single recipe is registered as test:stew, replacing whatever recipes the
            // start provides.
            start.recipes(List.of(holder("stew", recipe)));
            openOnCampfire(start, block(pot));
            cookStirred(start, AT, Items.BEETROOT, Items.POTATO);
        }
    }

    @Test
    void aPotFedByAHopperShowsItsFoodOnTheClient() {
        played(HopperFed.class, "fed by the hopper: server 1 minecraft:potato, client 1 minecraft:potato");
    }

    /** A pot under a hopper holding a potato, which the hopper pushes in through the pot's item handler on the server. */
    public static final class HopperFed implements Consumer<Start> {
        /**
         * The pot gets no campfire here: only its item slot is checked, not cooking.
         */
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            start.place(AT, "farmersdelight:cooking_pot", pot);
            start.place(AT.above(), "minecraft:hopper", Blocks.HOPPER);
            ((HopperBlockEntity) start.level().getBlockEntity(AT.above())).setItem(0, new ItemStack(Items.POTATO));
            // Two ticks pass before reading slot 0 of the pot both on the server and on the
            // client's copy of the block entity.
            start.tick(2);
            start.say("fed by the hopper: server " + KitchenPot.of(start.level().getBlockEntity(AT)).handson$getItem(0)
                    + ", client " + KitchenPot.of(Minecraft.getInstance().level.getBlockEntity(AT)).handson$getItem(0));
        }
    }

    /**
     * Baked at the start, a focused skillet's and oven's blocks draw no quads while focused and draw
     * their six again once the focus ends; a pot, which does not hide, always draws.
     */
    @Test
    void aFocusedSkilletsAndOvensBlocksDrawNoQuadsThroughTheirSwappedModels() {
        played(HiddenBlocks.class, "farmersdelight:skillet focused 0, pot 6, after 6 6", "culturaldelights:oven focused 0, pot 6, after 6 6");
    }

    public static final class HiddenBlocks implements Consumer<Start> {
        private final Block skillet = registered("farmersdelight:skillet", new SkilletBlock());
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            // The control pot stands two blocks west of AT, so it is never the focused station.
            BlockPos potAt = AT.offset(-2, 0, 0);
            start.place(potAt, "farmersdelight:cooking_pot", pot);
            // The skillet is the block this class registers, while the oven is looked up from
            // Cultural Delights' registration. Both are opened on the same spot, so the oven
            // replaces the skillet.
            for (Block station : List.of(skillet, block("culturaldelights:oven"))) {
                openOnCampfire(start, station);
                // A tick passes after opening and again after escaping, before the models are
                // read.
                start.tick(1);
                // The focused counts are taken before escape, because escaping ends the focus and
                // the same quads are read again afterwards.
                String focused = quads(AT) + ", pot " + quads(potAt);
                start.escape();
                start.tick(1);
                start.say(BuiltInRegistries.BLOCK.getKey(station) + " focused " + focused + ", after " + quads(AT) + " " + quads(potAt));
            }
        }

        /** The quads the block at the position draws as its chunk is meshed: its model with its data there, side by side. */
        private static int quads(BlockPos pos) {
            Minecraft client = Minecraft.getInstance();
            BlockState state = client.level.getBlockState(pos);
            BakedModel model = client.getBlockRenderer().getBlockModel(state);
            ModelData data = model.getModelData(client.level, pos, state, ModelData.EMPTY);
            // Quads without a side are counted first, then one list for each of the six faces,
            // each asked with a fresh RandomSource. The pot is expected to total 6.
            int count = model.getQuads(state, null, RandomSource.create(), data, null).size();
            for (Direction side : Direction.values()) count += model.getQuads(state, side, RandomSource.create(), data, null).size();
            return count;
        }
    }
}
