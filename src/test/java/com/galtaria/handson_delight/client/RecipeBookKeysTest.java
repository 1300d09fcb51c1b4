package com.galtaria.handson_delight.client;

import static com.galtaria.handson_delight.client.BoardBookPlay.frames;
import static com.galtaria.handson_delight.client.BoardBookPlay.onPage;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.joml.Vector2f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.CuttingBoardBlock;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The focus screen's keys and typed letters reach the open book of the station in focus. */
@Tag("fabric")
class RecipeBookKeysTest {
    @Test
    void typingNarrowsTheBoardsBookAndAPageKeyTurnsThePots(@TempDir Path dir) throws IOException {
        System.setProperty("config.dir", dir.toString());
        // The player once moved the book up and to the left, clear of the hotbar's rows, and it keeps that place.
        Files.writeString(dir.resolve("handson_delight-book.properties"), "book.x=6\nbook.y=4\n");
        List<String> lines = MixinHost.play("fabric", Keys.class.getName());
        assertTrue(lines.containsAll(List.of("typed pie: item.minecraft.pumpkin_pie, pie",
                "backspaced: item.minecraft.pumpkin_pie, item.minecraft.beetroot_soup",
                "the pot's first page: item.minecraft.mushroom_stew", "page down: item.minecraft.pumpkin_pie",
                "shut, z typed: \"\"")), lines::toString);
    }

    /**
     * At the board, whose book holds the soup and the pie sent at the join, "pie" is typed and taken
     * off again; at the pot, with twelve stews and a pie, a page key turns to the pie, then the book
     * is shut by its ribbon and a letter typed. The book's node shows the dish under the pointer,
     * else the search.
     */
    public static class Keys implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            List<RecipeHolder<?>> recipes = new ArrayList<>(start.level().getRecipeManager().getRecipes());
            for (int i = 0; i < 13; i++)
                recipes.add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "meal" + i), new CookingPotRecipe("", null,
                        NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.CARROT)), new ItemStack(i < 12 ? Items.MUSHROOM_STEW : Items.PUMPKIN_PIE),
                        new ItemStack(Items.BOWL), 0, 60)));
            start.recipes(recipes);
            // The kitchen recipes go to the client as after the game reloads its data.
            start.level().getServer().getPlayerList().reloadResources();
            start.tick(1);
            start.place(AT, "farmersdelight:cutting_board", new CuttingBoardBlock());
            start.use(AT);
            frames(start, 60);
            for (char letter : "pie".toCharArray()) Minecraft.getInstance().screen.charTyped(letter, 0);
            start.say("typed pie: " + shown(start, 15, 13) + ", " + shown(start, 33, 13));
            for (int i = 0; i < 3; i++) Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            start.say("backspaced: " + shown(start, 15, 13) + ", " + shown(start, 33, 13));

            start.escape();
            // The camera flies back to the eyes over the ticks after Esc; till then a click on a station is taken by the leaving focus.
            start.live(10);
            BlockPos pot = AT.offset(2, 0, 0);
            start.place(pot, "farmersdelight:cooking_pot", new CookingPotBlock());
            start.use(pot);
            frames(start, 60);
            start.say("the pot's first page: " + shown(start, 15, 13));
            Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_PAGE_DOWN, 0, 0);
            frames(start, 30);
            start.say("page down: " + shown(start, 15, 13));
            Vector2f ribbon = onPage(137, 6);
            Screen screen = Minecraft.getInstance().screen;
            screen.mouseMoved(ribbon.x, ribbon.y);
            start.frame();
            screen.mouseClicked(ribbon.x, ribbon.y, 0);
            screen.mouseReleased(ribbon.x, ribbon.y, 0);
            screen.charTyped('z', 0);
            frames(start, 5);
            start.say("shut, z typed: \"" + tooltip() + "\"");
        }

        /** What the book's node shows with the pointer at x, y on its pages. */
        private static String shown(Start start, float x, float y) {
            Vector2f at = onPage(x, y);
            Minecraft.getInstance().screen.mouseMoved(at.x, at.y);
            start.frame();
            return tooltip();
        }

        private static String tooltip() {
            return FocusController.get().station().scene().node("book_open").tooltip().getString();
        }
    }
}
