package com.galtaria.diegesis.impl.client;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;
import com.galtaria.diegesis.impl.client.hud.HudSlide;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import dev.isxander.controlify.api.vmousesnapping.ISnapBehaviour;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.MixinService;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

@Tag("fabric")
class FabricClientTest {
    /** Without Controlify the right-click opens a plain focus screen, one that names none of Controlify's classes. */
    @Test
    void withoutControlifyTheFocusScreenOpensPlain() {
        assertEquals(List.of("focus screen, Controlify's: false"), said(MixinHost.play("fabric", UsePot.class.getName())));
    }

    public static class UsePot implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            start.use(AT);
            if (Minecraft.getInstance().screen instanceof FocusScreen screen) {
                start.say("> focus screen, Controlify's: " + ((Object) screen instanceof ISnapBehaviour));
            }
        }
    }

    /**
     * On the vanilla renderer, a focused station's block that hides itself reads as air while its chunk
     * is meshed; shown again, its rebuild is seen, so it is soon no longer tracked.
     */
    @Test
    void aStationsHiddenBlockIsLeftOutOfItsChunkMesh() {
        assertEquals(List.of("hidden: air true", "shown: air false, tracked after 3 frames false"),
                said(MixinHost.play("fabric", HideBlock.class.getName())));
    }

    public static class HideBlock implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block block = new Block();
            Diegesis.station(DiegesisMod.id("hiding")).blocks(block).hidesBlock().register();
            // Registered after the join, the type reaches the client as the join's list would have brought it.
            StationManager.get(start.player().server).sendStationTypes(start.player());
            start.tick(1);
            start.place(AT, "diegesis:hiding", block);
            start.say("used: " + start.use(AT));
            start.tick(1);
            RenderChunkRegion region = new RenderChunkRegion(Minecraft.getInstance().level);
            start.say("> hidden: air " + region.getBlockState(AT).isAir());

            FocusController.get().requestExit();
            start.tick(1);
            boolean air = region.getBlockState(AT).isAir();
            for (int i = 0; i < 3; i++) HiddenBlocks.frame();
            start.say("> shown: air " + air + ", tracked after 3 frames " + HiddenBlocks.isStoodIn(AT));
        }
    }

    /** A client station whose logic throws as it opens has the failure logged, and its behaviour is still told it opened. */
    @Test
    void aClientStationWhoseLogicFailsOnOpenStillOpens() {
        assertEquals(List.of("behaviour opened"), said(MixinHost.play("fabric", FailingLogic.class.getName())));
    }

    public static class FailingLogic implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block block = new Block();
            Diegesis.station(DiegesisMod.id("failing")).blocks(block).clientOnly().logic(station -> new StationLogic() {
                @Override
                public void onOpen(StationContext station, Player player) {
                    throw new IllegalStateException("the logic fails on open");
                }
            }).register();
            DiegesisClient.registerBehavior(DiegesisMod.id("failing"), view -> new StationBehavior() {
                @Override
                public void onOpen(StationView view) {
                    start.say("> behaviour opened");
                }
            });
            // Registered after the join, the type reaches the client as the join's list would have brought it.
            StationManager.get(start.player().server).sendStationTypes(start.player());
            start.tick(1);
            start.place(AT, "diegesis:failing", block);
            start.use(AT);
            start.tick(1);
        }
    }

    /** Drawn by the game's Gui each frame, the hotbar and the hearts slide down off the bottom edge while the pot is focused, and come back after. */
    @Test
    void theHotbarAndTheHeartsSlideOffTheirEdgeAndBack() {
        assertEquals(List.of("hotbar out true, back true", "health_bar out true, back true"),
                said(MixinHost.play("fabric", HudSlides.class.getName())));
    }

    public static class HudSlides implements Consumer<Start> {
        /** The shift each element was drawn with, frame by frame. */
        private final Map<ResourceLocation, List<Float>> shifts = new LinkedHashMap<>();

        /** Registered before the game loads, so diegesis's slide wraps what each element draws. */
        public HudSlides() {
            for (ResourceLocation id : List.of(VanillaHudElements.HOTBAR, VanillaHudElements.HEALTH_BAR)) {
                List<Float> seen = shifts.computeIfAbsent(id, key -> new ArrayList<>());
                HudElementRegistry.replaceElement(id, original -> (graphics, delta) -> {
                    seen.add(graphics.pose().last().pose().m31());
                    original.extractRenderState(graphics, delta);
                });
            }
        }

        @Override
        public void accept(Start start) {
            start.place(AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            start.use(AT);
            // The client's frames, 20 ms apart, until the slide is gone.
            for (int frame = 0; frame < 100 && !HudSlide.gone(); frame++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                start.frame();
            }
            Map<ResourceLocation, Integer> drawn = new LinkedHashMap<>();
            shifts.forEach((id, seen) -> drawn.put(id, seen.size()));
            start.escape();
            start.live(10);
            for (var shift : shifts.entrySet()) {
                List<Float> seen = shift.getValue();
                // The last frame drawn before the slide was gone, and the last drawn as the focus ended over the ticks after Esc.
                start.say("> " + shift.getKey().getPath() + " out " + (seen.get(drawn.get(shift.getKey()) - 1) > 20f) + ", back " + (seen.getLast() == 0f));
            }
        }
    }

    /** Esc on the focus screen hands the pot back: the camera is still on its way over the next tick, and back at the player's eyes after. */
    @Test
    void escBringsTheCameraBackToTheEyesOverTicks() {
        assertEquals(List.of("focused away true, a tick after Esc on its way true, ten after at the eyes true"),
                said(MixinHost.play("fabric", EscHome.class.getName())));
    }

    public static class EscHome implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            start.use(AT);
            start.live(10);
            double focused = fromEyes();
            start.escape();
            start.live(1);
            double leaving = fromEyes();
            start.live(10);
            start.say("> focused away " + (focused > 0.5) + ", a tick after Esc on its way " + (leaving > 0.1)
                    + ", ten after at the eyes " + (fromEyes() == 0));
        }

        /** How far the camera of the last frame is from the player's eyes. */
        private static double fromEyes() {
            Minecraft client = Minecraft.getInstance();
            return client.gameRenderer.getMainCamera().getPosition().distanceTo(client.player.getEyePosition());
        }
    }

    /** diegesis's client mixins into classes the start does not load apply when each class loads. */
    @Test
    void theClientMixinsApplyToTheirTargets() throws ClassNotFoundException {
        MixinHost.run("fabric");
        IClassProvider classes = MixinService.getService().getClassProvider();
        for (String target : List.of("net.minecraft.client.gui.Gui", "net.minecraft.client.gui.components.ChatComponent",
                "net.minecraft.client.renderer.ItemInHandRenderer", "net.minecraft.client.renderer.chunk.RenderChunkRegion",
                "net.minecraft.client.particle.ParticleEngine", "net.minecraft.client.particle.SingleQuadParticle")) {
            classes.findClass(target, true);
        }
    }

    /** The lines a scenario said itself (each begun with "> "). */
    static List<String> said(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("> ")).map(line -> line.substring(2)).toList();
    }
}
