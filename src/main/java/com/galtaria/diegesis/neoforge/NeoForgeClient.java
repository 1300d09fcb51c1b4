/*
 * Client entry point. It registers the scene library as a reload listener and its extra models. It
 * swaps the models of station blocks that hide themselves for HideableModel. It also adds a debug
 * command and a client tick hook, and draws scenes at two level stages. Each GUI layer is wrapped
 * in a HudSlide begin/end pair. The slid set and the slidAfter flag are shared between the Pre and
 * Post listeners so that every begin gets exactly one end.
 */
package com.galtaria.diegesis.neoforge;

import com.galtaria.diegesis.impl.StationRegistry;
import com.galtaria.diegesis.impl.client.DiegesisClientRuntime;
import com.galtaria.diegesis.impl.client.debug.DebugView;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.hud.HudSlide;
import com.galtaria.diegesis.impl.client.render.SceneRenderer;
import com.galtaria.diegesis.impl.client.scene.SceneLibrary;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "diegesis", dist = Dist.CLIENT)
public final class NeoForgeClient {
	// Layers whose slide was begun in their Pre event and still has to be ended.
	private static final Set<ResourceLocation> slid = new HashSet<>();
	/**
	 * Set by the HIGHEST-priority HUD Post listener and cleared by the LOWEST one, so the
	 * after-HUD slide is ended once per frame.
	 */
	private static boolean slidAfter;

	public NeoForgeClient(IEventBus modBus) {
		DiegesisClientRuntime.init();
		modBus.addListener(RegisterClientReloadListenersEvent.class, event ->
			event.registerReloadListener(SceneLibrary.INSTANCE));

		// Each model the scene library asks for is registered as a standalone model, so it is
		// baked alongside the block models.
		modBus.addListener(ModelEvent.RegisterAdditional.class, event ->
			SceneLibrary.modelsToLoad(Minecraft.getInstance().getResourceManager())
				.forEach(model -> event.register(ModelResourceLocation.standalone(model))));

		// Every block state of every block and late block of a hiding station type is mapped to
		// its model location. computeIfPresent only wraps entries that already exist and never
		// adds new ones. For example, a block with a four-value facing property gives four
		// locations, each wrapped once.
		modBus.addListener(ModelEvent.ModifyBakingResult.class, event -> {
			for (var type : StationRegistry.all()) {
				if (!type.hidesBlock())
					continue;
				Stream.concat(type.blocks().stream(), type.lateBlocks().stream())
					.flatMap(block -> block.getStateDefinition().getPossibleStates().stream())
					.map(BlockModelShaper::stateToModelLocation)
					.forEach(loc -> event.getModels().computeIfPresent(loc, (key, original) -> new HideableModel(original)));
			}
		});

		IEventBus bus = NeoForge.EVENT_BUS;
		bus.addListener(RegisterClientCommandsEvent.class, event ->
			event.getDispatcher().register(Commands.literal("diegesis")
				.then(Commands.literal("debug").executes(ctx -> {
					DebugView.toggle();
					return 1;
				}))));
		bus.addListener(ClientTickEvent.Post.class, event -> DiegesisClientRuntime.tick());

		// Chat is never cancelled by hideHud, and it is left unslid while a focus keeps chat visible.
		bus.addListener(EventPriority.LOWEST, RenderGuiLayerEvent.Pre.class, event -> {
			// Runs at LOWEST priority, so the slide begins after the other listeners of this layer
			// have run.
			FocusController focus = FocusController.get();
			ResourceLocation id = event.getName();
			boolean chat = id.equals(VanillaGuiLayers.CHAT);
			boolean hides = focus.isActive() && focus.options().hideHud() && !chat;
			// While the HUD is hidden, the crosshair is always cancelled, and other non-chat
			// layers are cancelled once HudSlide.gone() is true. Before that they fall through and
			// slide out. For example, a hotbar layer with hideHud on and the slide not yet gone is
			// added to slid and begun as "hotbar".
			if (hides && (HudSlide.gone() || id.equals(VanillaGuiLayers.CROSSHAIR))) {
				event.setCanceled(true);
				return;
			}
			if (chat && focus.isActive() && !focus.options().hideChat())
				return;
			// Recording the id lets the Post listener end only those slides begun here.
			slid.add(id);
			// Chat and hotbar use short keys. Every other layer is keyed by its full id string.
			HudSlide.begin(chat ? "chat" : id.equals(VanillaGuiLayers.HOTBAR) ? "hotbar" : id.toString(),
				event.getGuiGraphics());
		});
		bus.addListener(EventPriority.LOWEST, RenderGuiLayerEvent.Post.class, event -> {
			// remove is true only for layers begun above, so early-returned or cancelled layers
			// never end a slide that was not begun.
			if (slid.remove(event.getName()))
				HudSlide.end(event.getGuiGraphics());
		});

		// Close any slides left open, then wrap whatever later listeners draw after the HUD in one more slide.
		bus.addListener(EventPriority.HIGHEST, RenderGuiEvent.Post.class, event -> {
			// Ends one slide for each id still left in slid, meaning layers whose Post never
			// arrived. This balances the begins before the after-HUD slide opens.
			for (int i = slid.size(); i > 0; i--)
				HudSlide.end(event.getGuiGraphics());
			slid.clear();
			slidAfter = true;
			HudSlide.begin("neoforge:after_hud", event.getGuiGraphics());
		});
		bus.addListener(EventPriority.LOWEST, RenderGuiEvent.Post.class, event -> {
			if (slidAfter) {
				slidAfter = false;
				HudSlide.end(event.getGuiGraphics());
			}
		});

		// Scenes are drawn after entities, and the count rendering runs after particles.
		bus.addListener(RenderLevelStageEvent.class, event -> {
			if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
				SceneRenderer.render(event.getPoseStack(), event.getModelViewMatrix(), event.getProjectionMatrix(), event.getCamera());
			} else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
				SceneRenderer.renderCounts();
			}
		});
	}
}
