package com.galtaria.handson_delight.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.Projector;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vectorwing.farmersdelight.common.block.CuttingBoardBlock;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/** The board book's tab, on the loader each subclass names. */
abstract class BoardBookPlay {
    /** "fabric" or "neoforge". */
    abstract String loader();

    /**
     * The board opens with its book; the player points at the book's third tab and clicks it. The
     * tabs are all pages (the compass), the board dishes the player was sent, and the knife's
     * cutting recipes.
     */
    public static class ClickTheKnifeTab implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            BlockPos pos = Start.AT;
            Item knife = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("farmersdelight:iron_knife"), new Item());
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("farmersdelight:cutting/beef"),
                    new CuttingBoardRecipe(Ingredient.of(Items.BEEF), Ingredient.of(knife), List.of(new ItemStack(Items.COOKED_BEEF))))));
            start.place(pos, "farmersdelight:cutting_board", new CuttingBoardBlock());
            start.say("player used the board: " + start.use(pos));
            // The focus moves in and the book opens, as frames go by.
            frames(start, 60);
            // The knife tab's middle: three tabs start 7 page units in from the left page's outer
            // edge, 18 apart and 16 wide, so the third's middle is 51 in; it hangs 14 above the
            // page's top, so 7 above is its middle.
            Vector2f at = onPage(51, -7);
            Screen screen = Minecraft.getInstance().screen;
            screen.mouseMoved(at.x, at.y);
            start.frame();
            screen.mouseClicked(at.x, at.y, 0);
            screen.mouseReleased(at.x, at.y, 0);
            start.say("the book's tab: " + BookTabs.get("handson_delight:cutting_board"));
        }
    }

    /** The client draws the frames 20 ms apart, as time goes by. */
    static void frames(Start start, int count) {
        for (int i = 0; i < count; i++) {
            start.frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Where on the screen the focused station's open book has the point x, y in page units: x runs
     * from the left page's outer edge (0) over the fold (72) to the right page's (144), y down
     * from the pages' top. Each page lies tilted up from the fold, 0.06 of the node per page unit.
     */
    static Vector2f onPage(float x, float y) {
        float angle = 1.4625f, tilt = (float) Math.PI / 2 - angle;
        float along = x < 72 ? 4.32f - x * 0.06f : (x - 72) * 0.06f;
        Vector3f point = new Vector3f(Math.signum(72 - x) * along * (float) Math.cos(tilt), along * (float) Math.sin(tilt)
                + ((float) Math.sin(angle) + 0.09f) * 0.72f, 2.88f - y * 0.06f);
        var station = FocusController.get().station();
        station.scene().node("book_open").matrix().transformPosition(point);
        Vec3 world = station.toWorld(point.x, point.y, point.z);
        return Projector.toScreen(world);
    }

    @Test
    void theKnifeTabIsClickedAndTheBookTurnsToIt(@TempDir Path dir) {
        System.setProperty("config.dir", dir.toString());
        List<String> lines = MixinHost.play(loader(), ClickTheKnifeTab.class.getName());
        assertTrue(lines.contains("the book's tab: knife"), lines::toString);
    }
}
