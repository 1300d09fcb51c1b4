package com.galtaria.handson_delight.client;

import static com.galtaria.handson_delight.client.BoardBookPlay.frames;
import static com.galtaria.handson_delight.client.BoardBookPlay.onPage;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector2f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.SkilletBlock;

/** A campfire recipe of the tests' own data pack reaches the client's skillet book as the game sends recipes. */
@Tag("fabric")
class SkilletBookDataPackTest {
    @Test
    void theDataPacksCampfireRecipeListsInTheSkilletsBookAndAgainAsAReloadChangesIt() {
        List<String> lines = MixinHost.play("fabric", DataPack.class.getName());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("the book lists") && line.contains("item.minecraft.baked_potato")), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("reloaded, the book lists") && line.contains("item.minecraft.dried_kelp")
                && !line.contains("item.minecraft.baked_potato")), lines::toString);
    }

    /**
     * The skillet, on a campfire, opens with its book, which lists the data pack's baked potato; the
     * pack's file then gives dried kelp and the server reloads its data. The dishes are read under
     * the pointer on each well of the book's first page.
     */
    public static class DataPack implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT.below(), "minecraft:campfire", Blocks.CAMPFIRE);
            start.place(AT, "farmersdelight:skillet", new SkilletBlock());
            start.use(AT);
            frames(start, 60);
            start.say("the book lists " + dishes(start));
            try {
                Path file = Path.of(getClass().getClassLoader().getResource("data/test/recipe/baked_potato_from_campfire_cooking.json").toURI());
                String pack = Files.readString(file);
                try {
                    Files.writeString(file, pack.replace("minecraft:baked_potato", "minecraft:dried_kelp"));
                    start.level().getServer().reloadResources();
                    start.tick(1);
                    frames(start, 60);
                    start.say("reloaded, the book lists " + dishes(start));
                } finally {
                    Files.writeString(file, pack);
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }

        /** What the book's node shows with the pointer on each well of the first page, three across and four down. */
        private static List<String> dishes(Start start) {
            List<String> shown = new ArrayList<>();
            for (int well = 0; well < 12; well++) {
                Vector2f at = onPage(15 + well % 3 * 18, 13 + well / 3 * 18);
                Minecraft.getInstance().screen.mouseMoved(at.x, at.y);
                start.frame();
                shown.add(FocusController.get().station().scene().node("book_open").tooltip().getString());
            }
            return shown;
        }
    }
}
