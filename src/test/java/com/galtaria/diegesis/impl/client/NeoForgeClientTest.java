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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

@Tag("neoforge")
class NeoForgeClientTest {
    /**
     * As the focus comes in, the hotbar slides down off its edge, measured from what it draws: each
     * frame it is lower, and never further than its own height and four pixels (22 + 4 on a 240 high GUI).
     */
    @Test
    void theHotbarSlidesOffTheBottomEdge() {
        List<String> lines = MixinHost.play("neoforge", Hotbar.class.getName());
        assertEquals(List.of("hotbar slid down step by step within 26: true"), FabricClientTest.said(lines), lines::toString);
    }

    public static class Hotbar implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            start.use(AT);
            Minecraft client = Minecraft.getInstance();
            List<Float> shifts = new ArrayList<>();
            for (int frame = 0; frame < 100 && !HudSlide.gone(); frame++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // A frame: the camera is set up, then the HUD's hotbar layer draws its sprite.
                client.gameRenderer.getMainCamera().setup(client.level, client.player, false, false, 0);
                GuiGraphics graphics = new GuiGraphics(427, 240);
                if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.HOTBAR, graphics)).isCanceled()) break;
                shifts.add(graphics.pose().last().pose().m31());
                graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/hotbar"), 427 / 2 - 91, 240 - 22, 182, 22);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(VanillaGuiLayers.HOTBAR, graphics));
            }
            boolean stepwise = shifts.size() > 1;
            for (int i = 1; i < shifts.size(); i++) {
                stepwise &= shifts.get(i) >= shifts.get(i - 1) && shifts.get(i) <= 26f;
            }
            start.say("shifts " + shifts);
            start.say("> hotbar slid down step by step within 26: " + (stepwise && shifts.getLast() > 13f));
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
