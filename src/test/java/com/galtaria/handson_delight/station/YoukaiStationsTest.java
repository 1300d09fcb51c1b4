package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.open;
import static com.galtaria.handson_delight.station.CookingStationScenarios.openOnCampfire;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.mesh.Mesh;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;
import com.galtaria.handson_delight.client.PotBehavior;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import dev.xkmc.youkaishomecoming.content.item.fluid.IYHFluidItem;
import dev.xkmc.youkaishomecoming.content.pot.cooking.core.PotCookingRecipe;
import dev.xkmc.youkaishomecoming.content.pot.kettle.KettleRecipe;
import dev.xkmc.youkaishomecoming.content.pot.steamer.SteamingRecipe;
import dev.xkmc.youkaishomecoming.content.pot.table.recipe.CuisineRecipe;
import dev.xkmc.youkaishomecoming.content.pot.ferment.SimpleFermentationRecipe;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Youkai's Feasts' stations, played from the start on NeoForge, where their mixins apply. */
@Tag("neoforge")
class YoukaiStationsTest {
    /** A custom action with the carried stack, as the station's client sends it. */
    static void act(Start start, ItemStack carried, StationAction action) {
        start.player().inventoryMenu.setCarried(carried);
        start.act(AT, action);
    }

    /** A block of the mod, as it registered it (with its item) when the game loaded. */
    static Block block(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /** A drink the mod registers, made here: its fluid, the fluid's bucket, and this drink served 250 mB at a time into its container. */
    public static final class Drink extends Item implements IYHFluidItem {
        private final Fluid fluid;
        private final Item container;

        private Drink(Fluid fluid, Item container) {
            this.fluid = fluid;
            this.container = container;
        }

        /** The drink {@code youkaisfeasts:<name>}, registered with its fluid and the fluid's bucket. */
        static Drink of(String name, Item container) {
            Fluid fluid = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.fromNamespaceAndPath("youkaisfeasts", name), new Fluid());
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("youkaisfeasts", name + "_bucket"), new Item());
            return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("youkaisfeasts", name), new Drink(fluid, container));
        }

        @Override
        public Item getContainer() {
            return container;
        }

        @Override
        public int amount() {
            return 250;
        }

        @Override
        public ItemStack asStack(int count) {
            return new ItemStack(this, count);
        }

        @Override
        public Fluid fluid() {
            return fluid;
        }
    }

    /** The fermentation tank placed, opened and its lid taken off; the tank. */
    static KitchenKeg openTank(Start start, Block tank) {
        start.place(AT, "youkaisfeasts:fermentation_tank", tank);
        open(start, AT);
        act(start, ItemStack.EMPTY, StationActions.flag("lid", "open", true));
        return KitchenKeg.of(start.level().getBlockEntity(AT));
    }

    /** A bucket offered at the tap of the empty tank draws nothing; a water bucket poured in leaves an empty bucket and a bucket of water. */
    public static final class PouringABucket implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            KitchenKeg tank = openTank(start, block("fermentation_tank"));
            act(start, new ItemStack(Items.BUCKET), StationActions.use("tap", false));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.BUCKET) && tank.handson$amount() == 0);
            act(start, new ItemStack(Items.WATER_BUCKET), StationActions.use("mouth", false));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.BUCKET));
            assertEquals(Fluids.WATER, tank.handson$fluid());
            assertEquals(1000, tank.handson$amount());
        }
    }

    @Test
    void aWaterBucketPoursIntoTheTank() {
        MixinHost.play("neoforge", PouringABucket.class.getName());
    }

    /**
     * A drink poured in by its bucket is drawn into its own container a portion at a time; an empty
     * bucket draws none of it, as a drink is served only into its own container.
     */
    public static final class DrawingADrink implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Drink mio = Drink.of("mio", Items.GLASS_BOTTLE);
            KitchenKeg tank = openTank(start, block("fermentation_tank"));
            act(start, new ItemStack(mio.fluid().getBucket()), StationActions.use("mouth", false));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.BUCKET) && tank.handson$amount() == 1000);
            act(start, new ItemStack(Items.BUCKET), StationActions.use("tap", false));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.BUCKET) && tank.handson$amount() == 1000);
            act(start, new ItemStack(Items.GLASS_BOTTLE), StationActions.use("tap", false));
            assertTrue(start.player().inventoryMenu.getCarried().is(mio));
            assertEquals(750, tank.handson$amount());
        }
    }

    @Test
    void aDrinkIsDrawnFromTheTank() {
        MixinHost.play("neoforge", DrawingADrink.class.getName());
    }

    /**
     * Youkai's kettle on a campfire, its lid off: two teas brewed from water brought to the boil,
     * each poured into its own container; a bottle offered to the tea served in bowls takes none.
     */
    public static final class Brewing implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Drink green = Drink.of("green_tea", Items.GLASS_BOTTLE);
            Drink cocoa = Drink.of("cocoa", Items.BOWL);
            start.recipes(List.of(
                    new RecipeHolder<>(ResourceLocation.parse("youkaisfeasts:kettle/green_tea"), new KettleRecipe(
                            List.of(Ingredient.of(Items.SWEET_BERRIES), Ingredient.of(Items.SUGAR)), 20, new FluidStack(green.fluid(), 1000))),
                    new RecipeHolder<>(ResourceLocation.parse("youkaisfeasts:kettle/cocoa"), new KettleRecipe(
                            List.of(Ingredient.of(Items.COCOA_BEANS), Ingredient.of(Items.SUGAR)), 20, new FluidStack(cocoa.fluid(), 1000)))));
            openOnCampfire(start, block("kettle"));
            act(start, ItemStack.EMPTY, StationActions.flag("lid", "open", true));
            assertEquals("youkaisfeasts:green_tea", KettleStationTest.brew(start, "youkaisfeasts:kettle/green_tea", Items.SWEET_BERRIES, 1030));
            act(start, new ItemStack(Items.GLASS_BOTTLE, 4), StationActions.use("spout", true));
            assertTrue(start.player().inventoryMenu.getCarried().is(green));
            assertEquals(0, KitchenKettle.of(start.level().getBlockEntity(AT)).handson$amount());
            assertEquals("youkaisfeasts:cocoa", KettleStationTest.brew(start, "youkaisfeasts:kettle/cocoa", Items.COCOA_BEANS, 1030));
            act(start, new ItemStack(Items.GLASS_BOTTLE), StationActions.use("spout", false));
            assertEquals(1000, KitchenKettle.of(start.level().getBlockEntity(AT)).handson$amount());
            act(start, new ItemStack(Items.BOWL), StationActions.use("spout", false));
            assertTrue(start.player().inventoryMenu.getCarried().is(cocoa));
        }
    }

    @Test
    void theKettleBrewsAndPoursItsTeas() {
        MixinHost.play("neoforge", Brewing.class.getName());
    }

    /** A tea set brewing and the kettle left; its idle client's kettle reads the brew's progress and time left as the server's. */
    public static final class BrewingIdle implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Drink green = Drink.of("green_tea", Items.GLASS_BOTTLE);
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("youkaisfeasts:kettle/green_tea"), new KettleRecipe(
                    List.of(Ingredient.of(Items.SWEET_BERRIES), Ingredient.of(Items.SUGAR)), 100, new FluidStack(green.fluid(), 1000)))));
            openOnCampfire(start, block("kettle"));
            act(start, ItemStack.EMPTY, StationActions.flag("lid", "open", true));
            KettleStationTest.brew(start, "youkaisfeasts:kettle/green_tea", Items.SWEET_BERRIES, 0);
            start.escape();
            start.tick(1040);
            ContainerData brewing = KitchenKettle.of(start.level().getBlockEntity(AT)).handson$data();
            start.say("the server's kettle brewed " + brewing.get(0) + " of " + brewing.get(1));
            // The client's kettle is sent the server's at the next tick.
            start.tick(1);
            StationState shown = ClientStations.get().at(AT).state();
            start.say("the client's kettle brewed " + shown.getControl(KettleStation.PROGRESS) + ", " + shown.data().getInt(KettleStation.LEFT) + " ticks left");
        }
    }

    @Test
    void anIdleClientsKettleReadsTheBrewsProgress() {
        List<String> lines = MixinHost.play("neoforge", BrewingIdle.class.getName());
        assertTrue(lines.contains("the server's kettle brewed 41 of 100"), lines::toString);
        assertTrue(lines.contains("the client's kettle brewed 0.41, 60 ticks left"), lines::toString);
    }

    /** Water in the kettle with no fire under it stays cold; a campfire put under it brings it to the boil as its heat rises. */
    public static final class Boiling implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "youkaisfeasts:kettle", block("kettle"));
            open(start, AT);
            act(start, ItemStack.EMPTY, StationActions.flag("lid", "open", true));
            act(start, new ItemStack(Items.WATER_BUCKET), StationActions.use("mouth", false));
            start.tick(20);
            float cold = boil(start), shown = KitchenKettle.of(Minecraft.getInstance().level.getBlockEntity(AT)).handson$boil();
            start.place(AT.below(), "minecraft:campfire", Blocks.CAMPFIRE);
            start.tick(250);
            float warm = boil(start);
            start.tick(750);
            start.say("boil with no fire " + cold + ", heated 250 ticks " + warm + ", 1000 ticks " + boil(start));
            // The client's kettle is sent the server's heat at the next tick.
            start.tick(1);
            start.say("the client's kettle with no fire " + shown + ", heated " + KitchenKettle.of(Minecraft.getInstance().level.getBlockEntity(AT)).handson$boil());
        }

        private static float boil(Start start) {
            return Diegesis.activeStation(start.level(), AT).orElseThrow().state().getControl(KettleStation.BOIL);
        }
    }

    @Test
    void theKettlesWaterBoilsOnlyOverAFire() {
        List<String> lines = MixinHost.play("neoforge", Boiling.class.getName());
        assertTrue(lines.contains("boil with no fire 0.0, heated 250 ticks 0.25, 1000 ticks 1.0"), lines::toString);
        assertTrue(lines.contains("the client's kettle with no fire 0.0, heated 1.0"), lines::toString);
    }

    /**
     * Water poured with the lid on stays in the bottle; the book lays two wheat with the lid off, a
     * bottle of water goes in, and under the lid they ferment into mio; then an apple the book
     * lays turns to sugar.
     */
    public static final class Fermenting implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Fluid mio = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.parse("test:mio"), new Fluid());
            start.place(AT, "youkaisfeasts:fermentation_tank", block("fermentation_tank"));
            start.recipes(List.of(
                    new RecipeHolder<>(ResourceLocation.parse("test:mio"), new SimpleFermentationRecipe(
                            List.of(Ingredient.of(Items.WHEAT), Ingredient.of(Items.WHEAT)), List.of(),
                            new FluidStack(Fluids.WATER, 250), new FluidStack(mio, 250), 20)),
                    new RecipeHolder<>(ResourceLocation.parse("test:sugar"), new SimpleFermentationRecipe(
                            List.of(Ingredient.of(Items.APPLE)), List.of(new ItemStack(Items.SUGAR)),
                            FluidStack.EMPTY, FluidStack.EMPTY, 10))));
            start.player().getInventory().setItem(0, new ItemStack(Items.WHEAT, 3));
            start.player().getInventory().setItem(1, new ItemStack(Items.APPLE));
            open(start, AT);
            KitchenKeg tank = KitchenKeg.of(start.level().getBlockEntity(AT));
            act(start, PotionContents.createItemStack(Items.POTION, Potions.WATER), StationActions.use("mouth", false));
            assertEquals(0, tank.handson$amount());
            act(start, ItemStack.EMPTY, StationActions.fill("test:mio"));
            act(start, PotionContents.createItemStack(Items.POTION, Potions.WATER), StationActions.use("mouth", false));
            assertEquals(250, tank.handson$amount());
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.GLASS_BOTTLE));
            start.tick(1);
            KitchenKeg shown = KitchenKeg.of(Minecraft.getInstance().level.getBlockEntity(AT));
            assertEquals("250 of minecraft:water over 1 minecraft:wheat", shown.handson$amount() + " of "
                    + BuiltInRegistries.FLUID.getKey(shown.handson$fluid()) + " over " + shown.handson$getItem(0), "the client's tank");
            act(start, ItemStack.EMPTY, StationActions.flag("lid", "open", false));
            start.tick(25);
            assertEquals(mio, tank.handson$fluid());
            assertTrue(tank.handson$getItem(0).isEmpty() && tank.handson$getItem(1).isEmpty());
            assertEquals(1, start.player().getInventory().countItem(Items.WHEAT));
            assertTrue(tank.handson$lidOff(), "the tank lifted its lid");
            act(start, ItemStack.EMPTY, StationActions.fill("test:sugar"));
            act(start, ItemStack.EMPTY, StationActions.flag("lid", "open", false));
            start.tick(15);
            assertTrue(tank.handson$getItem(0).is(Items.SUGAR));
        }
    }

    @Test
    void theTankFermentsUnderItsLid() {
        MixinHost.play("neoforge", Fermenting.class.getName());
    }

    /** The recipes replaced while the tank stands: the tank reads the new ones, not those it read before. */
    public static final class FermentingChanged implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "youkaisfeasts:fermentation_tank", block("fermentation_tank"));
            KitchenKeg tank = KitchenKeg.of(start.level().getBlockEntity(AT));
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("test:sugar"), new SimpleFermentationRecipe(
                    List.of(Ingredient.of(Items.APPLE)), List.of(new ItemStack(Items.SUGAR)), FluidStack.EMPTY, FluidStack.EMPTY, 10))));
            assertEquals(List.of(ResourceLocation.parse("test:sugar")), tank.handson$recipes().stream().map(KitchenKeg.Fermenting::id).toList());
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("test:bread"), new SimpleFermentationRecipe(
                    List.of(Ingredient.of(Items.WHEAT)), List.of(new ItemStack(Items.BREAD)), FluidStack.EMPTY, FluidStack.EMPTY, 10))));
            assertEquals(List.of(ResourceLocation.parse("test:bread")), tank.handson$recipes().stream().map(KitchenKeg.Fermenting::id).toList());
        }
    }

    @Test
    void theTankReadsTheRecipesAgainWhenTheyChange() {
        MixinHost.play("neoforge", FermentingChanged.class.getName());
    }

    /**
     * An apple does not go in the empty pot, water does and makes it a cooking pot; over a fire the
     * carrot and potato put in cook into a stew, then a beef into a soup, each handed to the cook;
     * an apple, in no dish of the pot, is refused.
     */
    public static final class Cooking implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block empty = block("small_iron_pot");
            Block cooking = block("cooking_small_iron_pot");
            Item pot = empty.asItem();
            Item stew = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:stew"), new Item(new Item.Properties().craftRemainder(pot)));
            Item soup = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:soup"), new Item(new Item.Properties().craftRemainder(pot)));
            start.recipes(List.of(
                    new RecipeHolder<>(ResourceLocation.parse("test:stew"), new PotCookingRecipe(
                            List.of(Ingredient.of(Items.CARROT), Ingredient.of(Items.POTATO)), new ItemStack(stew), 20)),
                    new RecipeHolder<>(ResourceLocation.parse("test:soup"), new PotCookingRecipe(
                            List.of(Ingredient.of(Items.BEEF)), new ItemStack(soup), 10))));
            openOnCampfire(start, empty);
            act(start, new ItemStack(Items.APPLE), StationActions.plain("put"));
            assertTrue(start.level().getBlockState(AT).is(empty) && start.player().inventoryMenu.getCarried().is(Items.APPLE));
            act(start, new ItemStack(Items.WATER_BUCKET), StationActions.plain("put"));
            assertTrue(start.level().getBlockState(AT).is(cooking) && start.player().inventoryMenu.getCarried().is(Items.BUCKET));
            act(start, new ItemStack(Items.CARROT), StationActions.plain("put"));
            act(start, new ItemStack(Items.POTATO), StationActions.plain("put"));
            act(start, new ItemStack(Items.APPLE), StationActions.plain("put"));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.APPLE));
            start.tick(1);
            assertEquals("[1 minecraft:carrot, 1 minecraft:potato]",
                    KitchenYoukaiPot.of(Minecraft.getInstance().level.getBlockEntity(AT)).handson$contents().toString(), "the client's pot");
            start.tick(24);
            assertEquals(1, start.player().getInventory().countItem(stew));
            act(start, new ItemStack(Items.BEEF), StationActions.plain("put"));
            start.tick(15);
            assertEquals(1, start.player().getInventory().countItem(soup));
        }
    }

    @Test
    void thePotCooksWhatIsPutIn() {
        MixinHost.play("neoforge", Cooking.class.getName());
    }

    /**
     * A stew of three seconds cooks in the focused pot: the client's pot reads the server's dish and
     * progress a tick on, and its badge shows the stew, its bar and the seconds left falling, hidden
     * once the stew is done.
     */
    public static final class CookingBadge implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block empty = block("small_iron_pot");
            Item stew = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:stew"), new Item(new Item.Properties().craftRemainder(empty.asItem())));
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("test:stew"),
                    new PotCookingRecipe(List.of(Ingredient.of(Items.CARROT)), new ItemStack(stew), 60))));
            openOnCampfire(start, empty);
            act(start, new ItemStack(Items.WATER_BUCKET), StationActions.plain("put"));
            // The focus arrives and the book opens as the frames go by.
            start.live(20);
            act(start, new ItemStack(Items.CARROT), StationActions.plain("put"));
            for (int ticks : new int[] {10, 25, 30}) {
                start.live(ticks - 1);
                String server = cooking(start.level());
                start.live(1);
                start.say("server " + server + ", client " + cooking(Minecraft.getInstance().level) + ", badge " + badge());
            }
        }

        /** The dish the pot at the start's spot in {@code level} cooks, and its progress. */
        private static String cooking(Level level) {
            KitchenYoukaiPot pot = KitchenYoukaiPot.of(level.getBlockEntity(AT));
            return "cooking " + pot.handson$cooking() + " " + pot.handson$cooked() + "/" + pot.handson$cookTime();
        }

        /** The focused pot's badge as drawn: hidden, or its dish, lit bar pixels (row 10, from -7) and the digits its dial draws (rows 13 to 17). */
        private static String badge() {
            SceneInstance scene = FocusController.get().station().scene();
            if (!scene.node("badge").isVisible()) return "hidden";
            Mesh dial = scene.node("dial").shape().mesh();
            int bar = 0;
            for (int x = -7; x < 7; x++) bar += lit(dial, x, 10) ? 1 : 0;
            List<String> digits = Arrays.stream(PotBehavior.DIGITS).map(rows -> String.join("", rows)).toList();
            String seconds = "";
            for (int x = -10; x < 10; x++) {
                StringBuilder glyph = new StringBuilder();
                for (int row = 13; row < 18; row++) for (int column = x; column < x + 3; column++) glyph.append(lit(dial, column, row) ? '#' : '.');
                int digit = digits.indexOf(glyph.toString());
                if (digit >= 0) {
                    seconds += digit;
                    x += 3;
                }
            }
            Item dish = scene.node("preview").visual().flatMap(Visual::item).orElseThrow();
            return BuiltInRegistries.ITEM.getKey(dish) + " " + bar + "/14 " + seconds + " s";
        }

        /** Whether the dial's pixel at x, y is drawn. */
        private static boolean lit(Mesh dial, int x, int y) {
            return dial.intersect(new Vector3f(x + 0.5F, -y - 0.5F, 1), new Vector3f(0, 0, -1)) >= 0;
        }
    }

    @Test
    void theClientsPotShowsItsCookingBadge() {
        List<String> lines = MixinHost.play("neoforge", CookingBadge.class.getName());
        assertTrue(lines.containsAll(List.of(
                "server cooking test:stew 9/60, client cooking test:stew 9/60, badge test:stew 2/14 3 s",
                "server cooking test:stew 34/60, client cooking test:stew 34/60, badge test:stew 8/14 2 s",
                "server cooking null 0/0, client cooking null 0/0, badge hidden")), lines::toString);
    }

    /**
     * An apple, which starts no dish, is refused; bread, beef and a shaping by hand make one dish,
     * taken off whole, and a potato and a carrot another.
     */
    public static final class Laying implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "youkaisfeasts:cuisine_board", block("cuisine_board"));
            start.recipes(List.of(
                    new RecipeHolder<>(ResourceLocation.parse("test:sandwich"), new CuisineRecipe(ResourceLocation.parse("minecraft:bread"),
                            List.of(Ingredient.of(Items.BEEF), Ingredient.EMPTY), new ItemStack(Items.MUSHROOM_STEW))),
                    new RecipeHolder<>(ResourceLocation.parse("test:potato"), new CuisineRecipe(ResourceLocation.parse("minecraft:potato"),
                            List.of(Ingredient.of(Items.CARROT)), new ItemStack(Items.BAKED_POTATO)))));
            open(start, AT);
            act(start, new ItemStack(Items.APPLE), StationActions.plain("put"));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.APPLE));
            act(start, new ItemStack(Items.BREAD), StationActions.plain("put"));
            act(start, new ItemStack(Items.BEEF), StationActions.plain("put"));
            act(start, ItemStack.EMPTY, StationActions.plain("take"));
            assertEquals(0, start.player().getInventory().countItem(Items.MUSHROOM_STEW));
            start.tick(1);
            assertEquals("[1 minecraft:bread, 1 minecraft:beef]",
                    KitchenCuisine.of(Minecraft.getInstance().level.getBlockEntity(AT)).handson$contents().toString(), "the client's board");
            act(start, ItemStack.EMPTY, StationActions.plain("shape"));
            act(start, ItemStack.EMPTY, StationActions.plain("take"));
            assertEquals(1, start.player().getInventory().countItem(Items.MUSHROOM_STEW));
            act(start, new ItemStack(Items.POTATO), StationActions.plain("put"));
            act(start, new ItemStack(Items.CARROT), StationActions.plain("put"));
            act(start, ItemStack.EMPTY, StationActions.plain("take"));
            assertEquals(1, start.player().getInventory().countItem(Items.BAKED_POTATO));
            assertTrue(start.player().inventoryMenu.getCarried().isEmpty());
        }
    }

    @Test
    void theBoardLaysAndShapesDishes() {
        MixinHost.play("neoforge", Laying.class.getName());
    }

    /**
     * An apple, which no recipe steams, is refused; with water in the pot over a fire, a rack on it,
     * a potato and a beef laid on the rack and the lid on, both steam and are taken.
     */
    public static final class Steaming implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block lid = block("steamer_lid");
            start.recipes(List.of(
                    new RecipeHolder<>(ResourceLocation.parse("test:potato"), new SteamingRecipe(Ingredient.of(Items.POTATO), new ItemStack(Items.BAKED_POTATO), 20)),
                    new RecipeHolder<>(ResourceLocation.parse("test:beef"), new SteamingRecipe(Ingredient.of(Items.BEEF), new ItemStack(Items.COOKED_BEEF), 30))));
            openOnCampfire(start, block("steamer_pot"));
            act(start, new ItemStack(Items.WATER_BUCKET), StationActions.plain("water"));
            act(start, new ItemStack(block("steamer_rack").asItem()), StationActions.plain("rack"));
            act(start, new ItemStack(Items.APPLE), StationActions.plain("put"));
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.APPLE));
            act(start, new ItemStack(Items.POTATO), StationActions.plain("put"));
            act(start, new ItemStack(Items.BEEF), StationActions.plain("put"));
            act(start, new ItemStack(lid.asItem()), StationActions.plain("lid"));
            assertTrue(start.level().getBlockState(AT.above()).is(lid));
            start.tick(35);
            // All of the first rack taken: no shared action carries a rack.
            CompoundTag all = new CompoundTag();
            all.putBoolean("all", true);
            all.putInt("rack", 0);
            act(start, ItemStack.EMPTY, new StationAction.Custom("take", all));
            assertEquals(1, start.player().getInventory().countItem(Items.BAKED_POTATO));
            assertEquals(1, start.player().getInventory().countItem(Items.COOKED_BEEF));
        }
    }

    @Test
    void theSteamerSteamsUnderItsLid() {
        MixinHost.play("neoforge", Steaming.class.getName());
    }
}
