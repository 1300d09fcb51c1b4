/*
 * Plays two Cooking for Blockheads oven scenarios on Fabric and matches the lines they print.
 * Burners places an oven and uses its top face near two corners, first with a skillet and a pot,
 * then with an empty hand and a stick, printing the oven's tool slots through CfbOven after each
 * step; it ends by printing the baking recipes CfbOven reads from the level. Smelted fuels the
 * oven, bakes beef in place 0 for CfbOven.bakeTicks(), takes it out and passes it to onTaken,
 * printing whether the smelted event fired and the crafted statistic.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.campfire;
import static com.galtaria.handson_delight.station.CookingStationScenarios.registered;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.blay09.mods.cookingforblockheads.api.event.OvenItemSmeltedEvent;
import net.blay09.mods.cookingforblockheads.block.OvenBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Cooking for Blockheads' oven from the start: its burners used through its top face, and its recipes. */
@Tag("fabric")
class CfbOvenTest {
    @Test
    void aSkilletAndAPotStandOnTwoBurnersOneIsTakenBackAStickIsRefusedAndTheRecipesAreRead() {
        List<String> lines = MixinHost.play("fabric", Burners.class.getName());
        // The skillet, used near the (0.2, 0.2) corner, lands in slot 2, and the pot, used near
        // (0.8, 0.8), in slot 1. An empty hand at the first corner takes the skillet back and
        // clears slot 2, while a stick is refused: it stays held and the slots are unchanged. Each
        // recipe prints as its id, ticks and kind.
        assertTrue(lines.containsAll(List.of(
                "on the burners: [0 minecraft:air, 1 farmersdelight:cooking_pot, 1 farmersdelight:skillet, 0 minecraft:air], held 0",
                "taken back: held 1 farmersdelight:skillet, burners [0 minecraft:air, 1 farmersdelight:cooking_pot, 0 minecraft:air, 0 minecraft:air]",
                "a stick: held 1 minecraft:stick, burners [0 minecraft:air, 1 farmersdelight:cooking_pot, 0 minecraft:air, 0 minecraft:air]",
                "recipes: [test:beef 200 campfire]")), lines::toString);
    }

    @Test
    void aBakedItemTakenFromTheOvenIsCraftedByThePlayerAndFiresTheSmeltedEvent() {
        List<String> lines = MixinHost.play("fabric", Smelted.class.getName());
        assertTrue(lines.containsAll(List.of("baked: 1 minecraft:cooked_beef", "smelted event heard", "beef crafted 1")), lines::toString);
    }

    /** Beef laid on the rack of a fuelled oven bakes; the baked beef is taken and handed to the oven's onTaken. */
    public static final class Smelted implements Consumer<Start> {
        /**
         * The oven block is registered when the scenario object is built, before accept runs.
         */
        private final Block oven = registered("cookingforblockheads:oven", new OvenBlock());

        @Override
        public void accept(Start start) {
            start.recipes(List.of(campfire("beef", Items.BEEF, Items.COOKED_BEEF)));
            start.place(AT, "cookingforblockheads:oven", oven);
            // The listener must be registered before onTaken is called for "smelted event heard"
            // to be printed.
            OvenItemSmeltedEvent.EVENT.register(event -> start.say("smelted event heard"));
            CfbOven cfb = CfbOven.of(start.level().getBlockEntity(AT));
            cfb.setPlace(0, new ItemStack(Items.BEEF));
            cfb.setFuel(new ItemStack(Items.COAL));
            // Ticking for exactly the oven's bake time is what turns the beef into cooked beef in
            // place 0.
            start.tick(CfbOven.bakeTicks());
            ItemStack baked = cfb.place(0);
            // Place 0 is emptied before onTaken, as if the player had already lifted the stack out
            // of the oven.
            cfb.setPlace(0, ItemStack.EMPTY);
            start.say("baked: " + baked);
            cfb.onTaken(start.player(), baked);
            // onTaken is expected to count the stack as crafted, making this statistic 1.
            start.say("beef crafted " + start.player().getStats().getValue(Stats.ITEM_CRAFTED.get(Items.COOKED_BEEF)));
        }
    }

    /** A skillet used at the oven's top near one corner and a pot near the other; the skillet taken back with an empty hand; a stick used there. */
    public static final class Burners implements Consumer<Start> {
        private final Block oven = registered("cookingforblockheads:oven", new OvenBlock());
        private final Item skillet = item("farmersdelight:skillet");
        private final Item pot = item("farmersdelight:cooking_pot");

        @Override
        public void accept(Start start) {
            start.recipes(List.of(campfire("beef", Items.BEEF, Items.COOKED_BEEF)));
            start.place(AT, "cookingforblockheads:oven", oven);
            CfbOven cfb = CfbOven.of(start.level().getBlockEntity(AT));
            // y + 1 is the oven's top face; x and z sit 0.2 in from the block's minimum corner.
            Vec3 corner = new Vec3(AT.getX() + 0.2, AT.getY() + 1, AT.getZ() + 0.2);
            start.hold(new ItemStack(skillet));
            start.use(AT, corner);
            start.hold(new ItemStack(pot));
            start.use(AT, new Vec3(AT.getX() + 0.8, AT.getY() + 1, AT.getZ() + 0.8));
            // A held count of 0 shows the pot stack was used up by placing it.
            start.say("on the burners: " + burners(cfb) + ", held " + start.player().getMainHandItem().getCount());
            start.hold(ItemStack.EMPTY);
            start.use(AT, corner);
            start.say("taken back: held " + start.player().getMainHandItem() + ", burners " + burners(cfb));
            start.hold(new ItemStack(Items.STICK));
            start.use(AT, corner);
            start.say("a stick: held " + start.player().getMainHandItem() + ", burners " + burners(cfb));
            start.say("recipes: " + CfbOven.recipesOf(start.level()).stream().map(baking -> baking.id() + " " + baking.ticks() + " " + baking.kind()).toList());
        }

        private static List<ItemStack> burners(CfbOven cfb) {
            // One entry per tool slot; the expected lines show four.
            return IntStream.range(0, cfb.tools()).mapToObj(cfb::tool).toList();
        }

        private static Item item(String id) {
            // Plain items registered under Farmer's Delight's ids, which is all the oven looks at
            // to accept them as burner tools.
            return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), new Item(new Item.Properties()));
        }
    }
}
