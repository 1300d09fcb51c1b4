package com.galtaria.diegesis.impl.client;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtaria.diegesis.gametest.ModGameTests;
import com.galtaria.diegesis.impl.client.hud.HudSlide;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

@Tag("neoforge")
class NeoForgeClientTest {
    /**
     * As the focus comes in, the game's Gui draws the hotbar slid down off its edge, measured from what it draws
     * with: each frame it is lower, and never further than its own height and four pixels (22 + 4 on a 240 high
     * GUI); after Esc it comes back.
     */
    @Test
    void theHotbarSlidesOffTheBottomEdgeAndBack() {
        List<String> lines = MixinHost.play("neoforge", Hotbar.class.getName());
        assertEquals(List.of("hotbar slid down step by step within 26: true, back true"), FabricClientTest.said(lines), lines::toString);
    }

    public static class Hotbar implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            List<Float> shifts = new ArrayList<>();
            // The shift the hotbar layer was drawn with, read before any listener ends its layer.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RenderGuiLayerEvent.Post.class, event -> {
                if (event.getName().equals(VanillaGuiLayers.HOTBAR)) shifts.add(event.getGuiGraphics().pose().last().pose().m31());
            });
            start.place(AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            start.use(AT);
            for (int frame = 0; frame < 100 && !HudSlide.gone(); frame++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                start.frame();
            }
            boolean stepwise = shifts.size() > 1 && shifts.getLast() > 13f;
            for (int i = 1; i < shifts.size(); i++) {
                stepwise &= shifts.get(i) >= shifts.get(i - 1) && shifts.get(i) <= 26f;
            }
            start.escape();
            start.live(10);
            start.say("shifts " + shifts);
            start.say("> hotbar slid down step by step within 26: " + stepwise + ", back " + (!shifts.isEmpty() && shifts.getLast() == 0f));
        }
    }

    /** diegesis's scene game test passes, the blocks its scenes name among the game's. */
    @Test
    void theSceneGameTestPasses() {
        MixinHost.play("neoforge", Scenes.class.getName());
    }

    public static class Scenes implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ModGameTests.scenesParseAndReportErrors(new GameTestHelper(start.level(), AT));
        }
    }
}
