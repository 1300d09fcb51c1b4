package com.galtaria.handson_delight.station;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.block.StoveBlock;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Farmer's Delight's pot, skillet and stove, used from the start as a player uses them, on the
 * loader each subclass names.
 */
abstract class CookingStationScenarios {
    /** The loader the game starts with: "fabric" or "neoforge". */
    abstract String loader();

    @Test
    void thePotCooksTwoMealsWhileStirredAndServesThemIntoTheirContainers() {
        played(Pot.class, "stew served: 1 minecraft:mushroom_stew", "an apple serves nothing: 1 minecraft:apple",
                "honey served: 1 minecraft:honey_bottle");
    }

    @Test
    void thePotCooksTheSplitOfItsPileThatServesMost() {
        played(PotSplit.class, "cooked: 2 minecraft:bread");
    }

    @Test
    void theSkilletFriesTwoFoodsTossedOnceEachAndRefusesATossTooSoon() {
        played(Skillet.class, "an apple stays out of the pan: carried 1 minecraft:apple", "a toss too soon: down 0.0, up 1.0", "fried 1 minecraft:cooked_beef, 1 minecraft:cooked_chicken");
    }

    @Test
    void theStoveGrillsTheFoodTurnedAndGivesItBack() {
        played(Stove.class, "grilled and taken: 1 minecraft:cooked_mutton");
    }

    @Test
    void aMealServedByUsingThePotWithItsContainerIsCraftedByThePlayer() {
        played(PotServed.class, "a bowl at an empty pot: 1 minecraft:bowl, stews crafted 0",
                "served by use: 1 minecraft:mushroom_stew, stews crafted 1");
    }

    @Test
    void aPotThePlayerPlacesByUseIsOpenedByThatPlayer() {
        played(PlacedByUse.class, "the placed pot opened, in focus true");
    }

    @Test
    void aClientWithoutTheModsLaysFoodOnTheStoveTheFarmersDelightWay() {
        played(StoveWithoutTheMods.class, "laid: 1 minecraft:mutton, held 0", "grilled: 1 minecraft:cooked_mutton");
    }

    @Test
    void aFocusedPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(QuietWhileFocused.class, "in 5 ticks, the focused cooking_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aFocusedPotsRendererIsLeftOutWhileItsSceneIsDrawn() {
        played(RendererLeftOut.class, RENDERER_LEFT_OUT);
    }

    /** What {@link #rendererRuns} says when the focused station's renderer is left out only while its scene is drawn. */
    static final String[] RENDERER_LEFT_OUT = {"focused: the station's renderer 0, the other's 1", "escaped and away: the station's renderer 1, the other's 1"};

    /** Plays the scenario in a new game and checks that it said each line. */
    void played(Class<?> scenario, String... said) {
        List<String> lines = MixinHost.play(loader(), scenario.getName());
        assertTrue(lines.containsAll(List.of(said)), lines::toString);
    }

    /** Two meals, each fed by hand, stirred until it is cooked and scooped out with what is carried. */
    public static final class Pot implements Consumer<Start> {
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            start.recipes(List.of(cooking("stew", Items.MUSHROOM_STEW, Items.BOWL, Items.BROWN_MUSHROOM, Items.CARROT),
                    cooking("honey", Items.HONEY_BOTTLE, Items.GLASS_BOTTLE, Items.APPLE, Items.SUGAR)));
            openOnCampfire(start, pot);
            cookStirred(start, AT, Items.BROWN_MUSHROOM, Items.CARROT);
            start.say("stew served: " + scoop(start, AT, Items.BOWL));
            cookStirred(start, AT, Items.APPLE, Items.SUGAR);
            start.say("an apple serves nothing: " + scoop(start, AT, Items.APPLE));
            start.say("honey served: " + scoop(start, AT, Items.GLASS_BOTTLE));
        }
    }

    /**
     * Two beetroots and four carrots for a meal of a beetroot or a carrot, a beetroot and a carrot:
     * the beetroots taking the first two serve once, carrots taking the first serve twice.
     */
    public static final class PotSplit implements Consumer<Start> {
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            start.recipes(List.of(holder("bread", new CookingPotRecipe("", null, NonNullList.of(Ingredient.EMPTY,
                    Ingredient.of(Items.BEETROOT, Items.CARROT), Ingredient.of(Items.BEETROOT), Ingredient.of(Items.CARROT)),
                    new ItemStack(Items.BREAD), new ItemStack(Items.BOWL), 0, 60))));
            openOnCampfire(start, pot);
            cookStirred(start, AT, new ItemStack(Items.BEETROOT, 2), new ItemStack(Items.CARROT, 4));
            start.say("cooked: " + KitchenPot.of(start.level().getBlockEntity(AT)).handson$meal());
        }
    }

    /** An apple kept out; beef and then chicken laid in the pan, tossed once their first side is done, and taken out. */
    public static final class Skillet implements Consumer<Start> {
        private final Block skillet = registered("farmersdelight:skillet", new SkilletBlock());

        @Override
        public void accept(Start start) {
            start.recipes(List.of(campfire("beef", Items.BEEF, Items.COOKED_BEEF), campfire("chicken", Items.CHICKEN, Items.COOKED_CHICKEN)));
            openOnCampfire(start, skillet);
            SkilletBlockEntity pan = (SkilletBlockEntity) start.level().getBlockEntity(AT);
            Frying frying = SkilletCooking.frying(pan);
            start.player().inventoryMenu.setCarried(new ItemStack(Items.APPLE));
            start.act(AT, StationActions.plain(SkilletStation.ACTION_PLACE));
            start.say("an apple stays out of the pan: carried " + start.player().inventoryMenu.getCarried());
            for (Item food : List.of(Items.BEEF, Items.CHICKEN)) {
                start.player().inventoryMenu.setCarried(new ItemStack(food));
                start.act(AT, StationActions.plain(SkilletStation.ACTION_PLACE));
                tickUntil(start, frying::waits);
                start.act(AT, StationActions.plain(SkilletStation.ACTION_TOSS));
                if (food == Items.BEEF) {
                    start.act(AT, StationActions.plain(SkilletStation.ACTION_TOSS));
                    start.say("a toss too soon: down " + frying.down() + ", up " + frying.up());
                }
                tickUntil(start, () -> SkilletCooking.isDone(start.level(), pan.getStoredStack()));
                start.act(AT, StationActions.plain(SkilletStation.ACTION_TAKE));
            }
            start.say("fried " + inventory(start, Items.COOKED_BEEF) + ", " + inventory(start, Items.COOKED_CHICKEN));
        }
    }

    /** Mutton laid on a lit stove, turned once its first side is done, grilled through and taken back. */
    public static final class Stove implements Consumer<Start> {
        private final Block stove = registered("farmersdelight:stove", new StoveBlock());

        @Override
        public void accept(Start start) {
            litStoveForMutton(start, stove);
            start.use(AT);
            AbstractStoveBlockEntity top = (AbstractStoveBlockEntity) start.level().getBlockEntity(AT);
            Grill grill = StoveCooking.grill(top);
            start.player().inventoryMenu.setCarried(new ItemStack(Items.MUTTON));
            start.act(AT, StationActions.plain(StoveStation.ACTION_PLACE));
            tickUntil(start, () -> grill.waits(0));
            start.act(AT, StationActions.place(StoveStation.ACTION_TURN, 0));
            tickUntil(start, () -> top.items().getFirst().is(Items.COOKED_MUTTON));
            start.act(AT, StationActions.place(StoveStation.ACTION_TAKE, 0));
            start.say("grilled and taken: " + inventory(start, Items.COOKED_MUTTON));
        }
    }

    /**
     * A bowl used at the empty pot serves nothing but opens it; a stew cooked, the station left, and
     * the bowl used at the pot serves it the game's way, counted as crafted by the player.
     */
    public static final class PotServed implements Consumer<Start> {
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            start.recipes(List.of(cooking("stew", Items.MUSHROOM_STEW, Items.BOWL, Items.BROWN_MUSHROOM, Items.CARROT)));
            openOnCampfire(start, pot);
            start.escape();
            start.hold(new ItemStack(Items.BOWL));
            // A bowl at the empty pot opens it, as any other item would.
            open(start, AT);
            start.say("a bowl at an empty pot: " + start.player().getMainHandItem() + ", stews crafted " + stewsCrafted(start.player()));
            cookStirred(start, AT, Items.BROWN_MUSHROOM, Items.CARROT);
            start.escape();
            // The client's pot learns of the meal and its container by the block entity update the next tick sends.
            start.tick(1);
            start.hold(new ItemStack(Items.BOWL));
            start.say("used with a bowl: " + start.use(AT));
            start.say("served by use: " + inventory(start, Items.MUSHROOM_STEW) + ", stews crafted " + stewsCrafted(start.player()));
        }
    }

    /** The player uses the pot's item on the planks below, which places it on the server; the server ticks, and the player opens it. */
    public static final class PlacedByUse implements Consumer<Start> {
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            start.place(AT.below(), "minecraft:oak_planks", Blocks.OAK_PLANKS);
            start.hold(new ItemStack(pot.asItem()));
            start.use(AT.below());
            start.tick(1);
            open(start, AT);
            start.say("the placed pot opened, in focus " + AT.equals(FocusController.get().station().pos()));
        }
    }

    /** A lit stove used by a player whose client has none of the mods: the mutton is laid on it and grilled by Farmer's Delight. */
    public static final class StoveWithoutTheMods implements Consumer<Start> {
        private final Block stove = registered("farmersdelight:stove", new StoveBlock());

        @Override
        public void accept(Start start) {
            litStoveForMutton(start, stove);
            ServerPlayer other = start.joinWithoutTheMods();
            other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUTTON));
            start.say("used without the mods: " + start.use(other, AT));
            AbstractStoveBlockEntity top = (AbstractStoveBlockEntity) start.level().getBlockEntity(AT);
            start.say("laid: " + top.items().getFirst() + ", held " + other.getMainHandItem().getCount());
            tickUntil(start, () -> top.items().getFirst().isEmpty());
            start.say("grilled: " + start.level().getEntitiesOfClass(ItemEntity.class, new AABB(AT).inflate(2)).getFirst().getItem());
        }
    }

    /**
     * Two heated pots with a carrot in each; one opened, so focused, the other not; the client ticks five times.
     * A subclass plays another station the same way: what its client's station holds, and where its effects are made.
     */
    public static class QuietWhileFocused implements Consumer<Start> {
        private final String id;

        public QuietWhileFocused() {
            this("farmersdelight:cooking_pot");
        }

        QuietWhileFocused(String id) {
            this.id = id;
        }

        @Override
        public void accept(Start start) {
            Block pot = block(id);
            BlockPos other = new BlockPos(AT.getX() - 2, AT.getY(), AT.getZ());
            start.place(other.below(), "minecraft:campfire", Blocks.CAMPFIRE);
            start.place(other, BuiltInRegistries.BLOCK.getKey(pot).toString(), pot);
            openOnCampfire(start, pot);
            // The server's stations are set cooking; the block updates of the next tick bring them to the client's.
            for (BlockPos at : List.of(AT, other)) cooking(start, at);
            ClientLevel shown = Minecraft.getInstance().level;
            shown.particles.clear();
            shown.sounds.clear();
            start.tick(5);
            BlockPos focused = madeAt(AT), unfocused = madeAt(other);
            start.say("in 5 ticks, the focused " + BuiltInRegistries.BLOCK.getKey(pot).getPath() + ": " + within(shown.particles, focused)
                    + " particles, " + within(shown.sounds, focused) + " sounds; the other: " + within(shown.particles, unfocused)
                    + " particles, " + within(shown.sounds, unfocused) + " sounds");
        }

        /** The server's pot at {@code at} takes a carrot. */
        void cooking(Start start, BlockPos at) {
            KitchenPot.of(start.level().getBlockEntity(at)).handson$setItem(0, new ItemStack(Items.CARROT));
        }

        /** Where the station at {@code at} makes its bubbles and sounds. */
        BlockPos madeAt(BlockPos at) {
            return at;
        }

        /** How many of the places lie in the block at {@code pos}. */
        static long within(List<Vec3> places, BlockPos pos) {
            return places.stream().filter(at -> BlockPos.containing(at.x, at.y, at.z).equals(pos)).count();
        }
    }

    /** Two pots, one opened and drawn as a scene: its renderer is left out while focused, and runs once away. */
    public static final class RendererLeftOut implements Consumer<Start> {
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            BlockPos other = new BlockPos(AT.getX() - 2, AT.getY(), AT.getZ());
            start.place(other, "farmersdelight:cooking_pot", pot);
            openOnCampfire(start, pot);
            rendererRuns(start, other);
        }
    }

    // The steps the scenarios share.

    /**
     * A renderer registered for the type of the station focused at the start's spot counts the block entities the
     * dispatcher runs it for (a scene may run it itself), in the second frame while focused (the first hides a block
     * that hides itself) and in one after the player has
     * escaped and walked out of the scene's range; said for the station and for {@code other}, of the same type.
     */
    static void rendererRuns(Start start, BlockPos other) {
        start.frame();
        List<BlockPos> ran = new ArrayList<>();
        BlockEntityRenderers.register(Minecraft.getInstance().level.getBlockEntity(AT).getType(),
                context -> (entity, partialTick, poseStack, buffers, light, overlay) -> {
                    if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().endsWith("BlockEntityRenderDispatcher"))))
                        ran.add(entity.getBlockPos());
                });
        start.frame();
        start.say("focused: the station's renderer " + Collections.frequency(ran, AT) + ", the other's " + Collections.frequency(ran, other));
        ran.clear();
        start.escape();
        start.live(10);
        ran.clear();
        start.move(AT.getX() + 44, AT.getY(), AT.getZ());
        start.frame();
        start.say("escaped and away: the station's renderer " + Collections.frequency(ran, AT) + ", the other's " + Collections.frequency(ran, other));
    }

    /** The stove set lit at the start's spot, with mutton's campfire recipe. */
    static void litStoveForMutton(Start start, Block stove) {
        start.recipes(List.of(campfire("mutton", Items.MUTTON, Items.COOKED_MUTTON)));
        BlockState lit = start.place(AT, "farmersdelight:stove", stove).setValue(AbstractStoveBlock.LIT, true);
        start.level().setBlock(AT, lit, Block.UPDATE_ALL);
    }

    static RecipeHolder<Recipe<?>> cooking(String id, Item meal, Item container, Item... ingredients) {
        return holder(id, new CookingPotRecipe("", null, inputs(ingredients), new ItemStack(meal), new ItemStack(container), 0, 60));
    }

    static NonNullList<Ingredient> inputs(Item... ingredients) {
        NonNullList<Ingredient> inputs = NonNullList.create();
        for (Item ingredient : ingredients) inputs.add(Ingredient.of(ingredient));
        return inputs;
    }

    static RecipeHolder<Recipe<?>> campfire(String id, Item raw, Item cooked) {
        return holder(id, new CampfireCookingRecipe(Ingredient.of(raw), new ItemStack(cooked), 60));
    }

    static RecipeHolder<Recipe<?>> holder(String id, Recipe<?> recipe) {
        return new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", id), recipe);
    }

    /**
     * A station's block registered under its id as its mod registers it: before the game loads, so
     * the station knows its block when NeoForge's model event reads it.
     */
    static Block registered(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse(id), block);
    }

    /** The block its mod registered under the id as the game loaded. */
    static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    /** The station's block, registered under its id, on a lit campfire, opened by the player's right-click. */
    static void openOnCampfire(Start start, Block block) {
        start.place(AT.below(), "minecraft:campfire", Blocks.CAMPFIRE);
        start.place(AT, BuiltInRegistries.BLOCK.getKey(block).toString(), block);
        start.say("used: " + open(start, AT));
    }

    /** The lit campfire under the station put out, as a splash of water puts it out. */
    static void putOutCampfire(Start start) {
        BlockState fire = start.level().getBlockState(AT.below());
        start.level().setBlock(AT.below(), fire.setValue(BlockStateProperties.LIT, false), Block.UPDATE_ALL);
    }

    /** The scenario played on NeoForge with handson_delight's config (written in {@code dir}) switching {@code station} off; its lines. */
    static List<String> playedWithout(String station, Path dir, Class<?> scenario) throws IOException {
        String was = System.getProperty("config.dir");
        try {
            System.setProperty("config.dir", dir.toString());
            Files.writeString(dir.resolve("handson_delight.properties"), station + " = false\n");
            return MixinHost.play("neoforge", scenario.getName());
        } finally {
            System.setProperty("config.dir", was);
        }
    }

    /** The player's right-click on the station at {@code at}, which opens it; what the use returned. */
    static String open(Start start, BlockPos at) {
        String used = start.use(at);
        assertTrue(used.endsWith("Opened"), used);
        return used;
    }

    /**
     * Puts one of each ingredient from the cursor into the pot's ingredient slots in turn;
     * left unstirred past its cook time the pot holds the meal back, so it is stirred every ten
     * ticks until the meal is cooked.
     */
    static void cookStirred(Start start, BlockPos pot, Item... ingredients) {
        cookStirred(start, pot, Arrays.stream(ingredients).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    /** Puts each stack from the cursor into the pot's ingredient slots in turn and stirs until the meal is cooked. */
    static void cookStirred(Start start, BlockPos pot, ItemStack... ingredients) {
        for (int slot = 0; slot < ingredients.length; slot++) {
            start.player().inventoryMenu.setCarried(ingredients[slot]);
            start.act(pot, new StationAction.Click(new StationAction.Target.Station(
                    SlotRef.of(CookingPotStation.INGREDIENTS, slot)), 0, StationAction.ClickKind.PICKUP));
        }
        KitchenPot kitchen = KitchenPot.of(start.level().getBlockEntity(pot));
        start.tick(80);
        if (!kitchen.handson$meal().isEmpty()) throw new AssertionError("cooked unstirred: " + kitchen.handson$meal());
        for (int tick = 0; kitchen.handson$meal().isEmpty(); tick++) {
            if (tick == 200) throw new AssertionError("nothing cooked in " + tick + " ticks");
            if (tick % 10 == 0) start.act(pot, StationActions.plain(CookingPotStation.ACTION_STIR));
            start.tick(1);
        }
    }

    /** Scoops the meal with one of the item carried; what is carried afterwards. */
    static ItemStack scoop(Start start, BlockPos pot, Item carried) {
        start.player().inventoryMenu.setCarried(new ItemStack(carried));
        start.act(pot, StationActions.plain(CookingPotStation.ACTION_SCOOP));
        return start.player().inventoryMenu.getCarried();
    }

    static void tickUntil(Start start, BooleanSupplier done) {
        for (int tick = 0; !done.getAsBoolean(); tick++) {
            if (tick == 400) throw new AssertionError("not done in " + tick + " ticks");
            start.tick(1);
        }
    }

    /** How many stews the player is counted as having crafted. */
    static int stewsCrafted(ServerPlayer player) {
        return player.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.MUSHROOM_STEW));
    }

    static ItemStack inventory(Start start, Item item) {
        return new ItemStack(item, start.player().getInventory().countItem(item));
    }
}
