package com.galtaria.diegesis.impl.client;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import dev.isxander.controlify.api.vmousesnapping.ISnapBehaviour;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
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
            Minecraft client = Minecraft.getInstance();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            RenderChunkRegion region = new RenderChunkRegion(client.level);
            start.say("> hidden: air " + region.getBlockState(AT).isAir());

            FocusController.get().requestExit();
            start.tick(1);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            boolean air = region.getBlockState(AT).isAir();
            for (int i = 0; i < 3; i++) HiddenBlocks.frame();
            start.say("> shown: air " + air + ", tracked after 3 frames " + HiddenBlocks.isStoodIn(AT));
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
