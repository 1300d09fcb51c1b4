/*
 * Client-side runtime of one placed station. It holds the station's StationState, its
 * SceneInstance animation and the registered StationBehavior. The state is shared with the block
 * entity when the schemas match, and is a private copy otherwise. Callers drive it through tick()
 * once per game tick and frame(dt) once per render frame. frame hands state changes to the
 * behaviour, then advances the scene, emitters, pour streams and particles. Actions go through
 * perform(), which either applies them locally, routes them to the menu session or sends them to
 * the server, depending on the type's authority. Most input-facing calls only act while the local
 * player is focused here, and every call into behaviour or logic code is guarded so an exception
 * is logged instead of propagating.
 */
package com.galtaria.diegesis.impl.client;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.MenuAccess;
import com.galtaria.diegesis.api.client.MenuRefusal;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.ParticleStyle;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.EmitterDefinition;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.state.StationHost;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.action.ActionHandler;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.focus.FocusInput;
import com.galtaria.diegesis.impl.client.fx.PourStreams;
import com.galtaria.diegesis.impl.client.fx.SceneParticles;
import com.galtaria.diegesis.impl.client.fx.StationLoop;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;
import com.galtaria.diegesis.impl.client.scene.SceneLibrary;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.network.Presence;
import com.galtaria.diegesis.platform.ClientPlatform;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A placed station's runtime: its state, its animation instance and its behaviour. */
public final class ClientStation implements StationView, StationContext {
  private final StationType type;
  private final ClientLevel level;
  private final BlockPos pos;
  /**
   * Not final: setFacing() can change it. stationToWorld() reads it on every call, so transforms
   * follow a turned block.
   */
  private Direction facing;

  /**
   * Either the host block entity's state object (see hostState) or one owned by this station; it
   * is never replaced after construction.
   */
  private final StationState state;

  /**
   * The same vector instance is handed out by cameraMove(), so readers see later moveCamera()
   * calls without asking again.
   */
  private final Vector3f cameraMove = new Vector3f();

  /** The mirror plane, or NaN for none. */
  private float cameraMirror = Float.NaN;
  /** Whether [state] lives in the block entity. */
  private final boolean hostState;

  /** Client-side logic, for client-authority stations. */
  private final StationLogic logic;

  /**
   * Logic of a server-authority station, run while nobody works at it.
   */
  private final StationLogic idleLogic;
  /**
   * Not null once the constructor finishes: a missing or failing factory leaves an empty
   * StationBehavior whose hooks do nothing.
   */
  private StationBehavior behavior;
  /**
   * Null when the scene library has no definition for type.scene(); every scene-dependent method
   * checks for this.
   */
  private SceneInstance scene;
  /**
   * What other players hold at this station, by player.
   * */
  private final Map<UUID, RemoteHolding> remote = new HashMap<>();

  private final SceneParticles particles = new SceneParticles();
  private final PourStreams pourStreams = new PourStreams();
  /**
   * Looping sounds by the caller's name. A stopped loop stays in the map until the next
   * loopSound() call with positive volume replaces it.
   */
  private final Map<String, StationLoop> loops = new HashMap<>();
  /**
   * Static and concurrent, so each unknown particle id is warned about only once across all
   * stations.
   */
  private static final Set<ResourceLocation> WARNED_PARTICLES = ConcurrentHashMap.newKeySet();
  /** Reused by [toLevel] so it doesn't allocate a matrix. */
  private final Matrix4f toWorldMatrix = new Matrix4f();

  /**
   * Sum of every dt passed to frame(). rebuildScene() treats a value of exactly 0 as the first
   * build.
   */
  private float age;
  /**
   * Cleared only through setFocusedInternal(), which also resets carriedHidden and inSession on
   * losing focus.
   */
  private boolean focused;
  /** Whether a session runs here, as set by [setInSession]. */
  private boolean inSession;
  /** Which seat the player chose here, or `null`. */
  private String seat;
  /** What the block should read. Clears on its own, see [showCaption]. */
  private Component caption;
  /**
   * captionStart and captionEnd are Util.getMillis() timestamps; captionEnd is Long.MAX_VALUE for
   * a caption that never expires.
   */
  private long captionStart;
  private long captionEnd;

  /** Whether the current session was opened by the player using the block. */
  private boolean openedByUse;

  /** Which items may enter the inventory, or `null` for any. */
  private Predicate<ItemStack> inventoryFilter;
  /**
   * Whether the player's carried item is hidden.
   */
  private boolean carriedHidden;

  ClientStation(StationType type, ClientLevel level, BlockPos pos, Direction facing) {
    this.type = type;
    this.level = level;
    this.pos = pos.immutable();
    this.facing = facing;

    // Shares the block entity's state only when its schema is the very same object as the type's
    // schema (reference comparison); any mismatch gets a fresh private state.
    StationState shared = null;
    if (level.getBlockEntity(pos) instanceof StationHost host
            && host.stationState().schema() == type.schema()) {
      shared = host.stationState();
    }
    this.hostState = shared != null;
    this.state = shared != null ? shared : new StationState(type.schema());
    // Client logic exists only for CLIENT authority; other authorities get StationLogic.NONE.
    this.logic = type.authority() == Authority.CLIENT ? type.logic().create(this) : StationLogic.NONE;
    // Idle logic is created for SERVER authority only when the type asks for it, and runs before
    // the scene is built, so the first scene pose already sees its output.
    this.idleLogic = type.authority() == Authority.SERVER && type.idleLogic()
            ? startIdleLogic() : StationLogic.NONE;

    // The scene is built before the behaviour exists, so the sceneReady() inside rebuildScene()
    // skips on its null check. The sceneReady() call after the behaviour is created then fires
    // onSceneReady exactly once.
    rebuildScene();
    this.behavior = ClientRegistry.behavior(type.id())
            .map(this::safeCreate).orElse(new StationBehavior() {});
    sceneReady();
  }

  /** Creates the idle logic and runs its first tick. */
  private StationLogic startIdleLogic() {
    // One tick plus a storage poll fills the state before anything reads it. A throwing logic is
    // logged and replaced by NONE, so the station still loads without idle work.
    try {
      var idle = type.logic().create(this);
      idle.tick(this);
      this.state.pollStorages();
      return idle;
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Idle logic of station {} at {} failed to start", type.id(), pos, e);
      return StationLogic.NONE;
    }
  }

  /**
   * A factory that throws leaves an empty behaviour instead of aborting the station's
   * construction.
   */
  private StationBehavior safeCreate(StationBehavior.Factory factory) {
    try {
      return factory.create(this);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Behaviour of station {} failed to start", type.id(), e);
      return new StationBehavior() {};
    }
  }

  /**
   * Needs both a scene and a behaviour, so it does nothing during construction and when a rebuild
   * finds no scene.
   */
  private void sceneReady() {
    if (scene != null && behavior != null) fire(() -> behavior.onSceneReady(this));
  }

  /** Builds the animation from the scene. */
  void rebuildScene() {
    var definition = SceneLibrary.INSTANCE.scene(type.scene());
    // The warning fires when a scene that existed has gone missing, or on the very first build.
    // Repeated rebuilds that keep finding nothing stay quiet, because scene is already null and
    // age has grown.
    if (definition == null) {
      // Warns on the first build or when a scene goes missing.
      if (scene != null || age == 0f) {
        DiegesisMod.LOGGER.warn("Station {} has no scene {} (assets/{}/diegesis/scenes/{}.json)",
                type.id(), type.scene(), type.scene().getNamespace(), type.scene().getPath());
      }
      scene = null;
      return;
    }
    // Each rebuild makes a new instance and poses it from the current state with dt 0, so it looks
    // right before the next frame.
    scene = new SceneInstance(this, definition);
    scene.update(state, 0f);
    sceneReady();
  }

  @Override public StationType type() { return type; }
  @Override public Level level() { return level; }
  @Override public BlockPos pos() { return pos; }
  @Override public BlockState blockState() { return level.getBlockState(pos); }
  @Override public Direction facing() { return facing; }

  void setFacing(Direction value) {
    if (value != facing) facing = value;
  }

  @Override public StationState state() { return state; }

  /**
   * Only the local player can be reported, and only while focused; otherwise the list is empty.
   */
  @Override public Collection<? extends Player> users() {
    var player = Minecraft.getInstance().player;
    return focused && player != null ? List.of(player) : List.of();
  }

  @Override public boolean isFocused() { return focused; }
  @Override public boolean isInUse() { return isInSession(); }

  @Override public boolean isBlockHidden() {
    return type.hidesBlock() && HiddenBlocks.isStoodIn(pos);
  }

  @Override public float age() { return age; }

  /** The seat the player chose here, if any. */
  @Override public java.util.Optional<String> seat() { return java.util.Optional.ofNullable(seat); }

  /**
   * Only the local player's seat is known here; any other player gets empty.
   */
  @Override
  public java.util.Optional<String> seatOf(Player player) {
    return player == Minecraft.getInstance().player ? seat() : java.util.Optional.empty();
  }

  /** A `null` or empty value clears the seat. */
  public void setSeat(String value) {
    this.seat = (value == null || value.isEmpty()) ? null : value;
  }

  /**
   * The fade-in restarts only when the text changes (or is null), so re-showing the same text
   * extends it without flashing. For example, seconds 2.5 gives captionEnd = now + 2500, and
   * seconds ≤ 0 gives a caption that never expires.
   */
  @Override public void showCaption(Component text, float seconds) {
    long now = Util.getMillis();
    if (text == null || !text.equals(caption)) captionStart = now;
    caption = text;
    captionEnd = seconds > 0f ? now + (long) (seconds * 1000f) : Long.MAX_VALUE;
  }

  /** The caption worth drawing now, or `null`. */
  public Component caption() {
    return caption != null && Util.getMillis() < captionEnd ? caption : null;
  }

  /** 0 to 1: fading in on appearing and out before the end. */
  public float captionAlpha() {
    long now = Util.getMillis();
    float in = (now - captionStart) / 200f;
    float out = captionEnd == Long.MAX_VALUE ? 1f : (captionEnd - now) / 300f;
    return Mth.clamp(Math.min(in, out), 0f, 1f);
  }

  @Override public java.util.Optional<NodeView> node(String id) {
    return scene == null ? java.util.Optional.empty()
            : java.util.Optional.ofNullable(scene.node(id));
  }

  /** World position of a point in station space, read through the block's sub-level. */
  @Override
  public net.minecraft.world.phys.Vec3 toWorld(float x, float y, float z) {
    return com.galtaria.diegesis.impl.SubLevels.toWorld(level, pos, toLevel(x, y, z), true);
  }

  /**
   * Maps a station-space point through stationToWorld(), then adds the block position. It reuses
   * toWorldMatrix, so each call overwrites the matrix the previous call used.
   */
  public net.minecraft.world.phys.Vec3 toLevel(float x, float y, float z) {
    var local = new Vector3f(x, y, z);
    stationToWorld(toWorldMatrix).transformPosition(local);
    // Through doubles, so positions far from the origin keep their precision.
    return new net.minecraft.world.phys.Vec3(
            (double) pos.getX() + local.x, (double) pos.getY() + local.y, (double) pos.getZ() + local.z
    );
  }

  /** The block's transform into the world, through its sub-level. */
  public org.joml.Matrix4d blockToWorld(org.joml.Matrix4d dest) {
    return com.galtaria.diegesis.impl.SubLevels.blockToWorld(level, pos, true, dest);
  }

  public net.minecraft.world.phys.Vec3 center() {
    return com.galtaria.diegesis.impl.SubLevels.center(level, pos, true);
  }

  /**
   * Ignored unless focused. The tag is copied so that later edits by the caller cannot change the
   * queued action.
   */
  @Override public void sendAction(String action, CompoundTag data) {
    if (focused) perform(new StationAction.Custom(action, data.copy()));
  }

  /**
   * Spawns at the node, or over the work plane without one.
   */
  @Override
  public void spawnParticles(ResourceLocation particle, String node, int count, int color) {
    // Default origin is (8, work plane, 8), the middle of the block in sixteenths, or y 16 with no
    // scene; a known node's translation replaces it. Styles with gravity above 20 get an upward
    // speed of 16, others 2.
    var style = style(particle);
    if (style == null) return;
    var origin = new Vector3f(8f, scene == null ? 16f : scene.definition().workPlane(), 8f);
    if (node != null && scene != null && scene.node(node) != null) {
      scene.node(node).matrix().getTranslation(origin);
    }
    var velocity = new Vector3f(0f, style.gravity() > 20f ? 16f : 2f, 0f);
    particles.spawn(style, origin, velocity, 0.4f, count, color);
  }

  @Override
  public void spawnParticles(ResourceLocation particle, org.joml.Vector3fc at,
                             org.joml.Vector3fc velocity, float spread, int count, int color) {
    var style = style(particle);
    if (style != null) particles.spawn(style, at, velocity, spread, count, color);
  }

  /**
   * Returns null for unregistered particles, and every caller skips spawning in that case.
   */
  private static ParticleStyle style(ResourceLocation particle) {
    // Warns once per unknown particle.
    var style = ClientRegistry.particle(particle);
    if (style == null && WARNED_PARTICLES.add(particle)) {
      DiegesisMod.LOGGER.warn("Unknown scene particle {}: register it with DiegesisClient.registerParticle",
              particle);
    }
    return style;
  }

  public SceneParticles particles() {
    return particles;
  }

  @Override
  public void pourStream(String key, org.joml.Vector3fc from, org.joml.Vector3fc to,
                         int color, float flow, String liquidNode) {
    // Without a scene the stream is dropped. A liquidNode that is null or unknown feeds the stream
    // with no target node.
    if (scene != null) {
      pourStreams.feed(key, from, to, color,
              liquidNode == null ? null : scene.node(liquidNode), flow);
    }
  }

  public PourStreams pourStreams() {
    return pourStreams;
  }

  @Override public void setInventoryFilter(
          java.util.function.Predicate<ItemStack> filter) {
    inventoryFilter = filter;
  }

  @Override
  public void setPlacingVisible(boolean visible) {
    if (scene != null) scene.setPlacingVisible(visible);
  }

  @Override public boolean hasRoomFor(ItemStack stack) {
    return scene != null && scene.hasRoomFor(stack);
  }

  @Override
  public void setSurfaceVisible(int surface, boolean visible) {
    if (scene != null) scene.setSurfaceVisible(surface, visible);
  }

  @Override
  public void setSurfaceTransform(int surface, org.joml.Matrix4fc transform) {
    if (scene != null) scene.setSurfaceTransform(surface, transform);
  }

  @Override public void setCarriedHidden(boolean hidden) { carriedHidden = hidden; }

  @Override public void holdStroke() {
    if (focused) com.galtaria.diegesis.impl.client.focus.FocusInput.get().holdStroke(this);
  }

  /**
   * Reports false whenever the player is not focused, whatever was last set.
   */
  @Override public boolean openedByUse() { return focused && openedByUse; }

  /** Marks whether the session was opened by using the block. */
  public void setOpenedByUse(boolean value) { openedByUse = value; }

  @Override
  public void takeFromInventory(int slot) {
    // Only player inventory slots 0 to 35 are accepted; anything else, or no focus, is ignored.
    if (!focused || slot < 0 || slot >= 36) return;
    perform(new StationAction.Click(new StationAction.Target.Inventory(slot), 0,
            StationAction.ClickKind.PICKUP));
  }

  @Override public void putAwayCarried() {
    var player = Minecraft.getInstance().player;
    // Needs focus and a non-empty carried stack. The put-down sound plays only when perform()
    // predicts success.
    if (!focused || player == null || player.containerMenu.getCarried().isEmpty()) return;
    if (perform(new StationAction.Click(new StationAction.Target.Inventory(0), 1,
            StationAction.ClickKind.PUT_AWAY))) {
      com.galtaria.diegesis.impl.client.focus.UiSounds.putDown(center());
    }
  }

  @Override public MenuAccess menu() {
    return com.galtaria.diegesis.impl.client.menu.MenuSession.get().accessFor(this);
  }

  /** Tells the behaviour the menu opened. */
  public void menuOpened() {
    fire(() -> behavior.onMenuOpened(this));
  }

  /** Tells the behaviour the menu was refused, and [why]. */
  public void menuRefused(MenuRefusal why) {
    fire(() -> behavior.onMenuRefused(this, why));
  }

  /** Whether the carried item is hidden; only while focused. */
  public boolean isCarriedHidden() {
    return carriedHidden && focused;
  }

  /** Which items may enter the inventory: those the filter allows, or all of them. */
  public java.util.function.Predicate<ItemStack> inventoryFilter() {
    // A null filter is turned into one that accepts every stack, so callers never see null.
    return inventoryFilter == null ? stack -> true : inventoryFilter;
  }

  @Override public void setInventoryOpen(boolean open) {
    if (focused) com.galtaria.diegesis.impl.client.focus.FocusInput.get().setInventoryOpen(open);
  }

  @Override
  public boolean isInventoryOpen() {
    return focused && com.galtaria.diegesis.impl.client.focus.FocusInput.get().isInventoryOpen();
  }

  @Override
  public boolean glance(String node) {
    return focused && com.galtaria.diegesis.impl.client.focus.FocusInput.get().glance(node);
  }

  @Override public void moveCamera(float x, float y, float z) {
    cameraMove.set(x, y, z);
  }

  /** Starts at zero. */
  @Override
  public org.joml.Vector3fc cameraMove() {
    return cameraMove;
  }

  @Override public void mirrorCamera(float plane) {
    cameraMirror = plane;
  }

  /** The mirror plane, or NaN when there is none. */
  @Override
  public float cameraMirror() {
    return cameraMirror;
  }

  @Override public void glanceBack() {
    if (focused) com.galtaria.diegesis.impl.client.focus.FocusInput.get().glanceBack();
  }

  @Override
  public java.util.Optional<String> currentGlance() {
    return focused ? java.util.Optional.ofNullable(
            com.galtaria.diegesis.impl.client.focus.FocusInput.get().currentGlance())
            : java.util.Optional.empty();
  }

  @Override
  public void showOverlay(com.galtaria.diegesis.api.client.ScreenOverlay overlay) {
    if (focused) com.galtaria.diegesis.impl.client.focus.FocusScreen.showOverlay(overlay);
  }

  /**
   * A new loop starts only when none exists or the old one stopped, and only for positive volume.
   * It is placed at the block centre as it stands at that moment. The loop's condition keeps it
   * alive only while ClientStations still maps pos to this same instance, so a replaced station's
   * sound ends. Every call then sets the wanted volume and pitch.
   */
  @Override
  public void loopSound(String name, SoundEvent sound, float volume, float pitch) {
    var loop = loops.get(name);
    if (loop == null || loop.isStopped()) {
      if (volume <= 0f) return;
      var at = center();
      loop = new StationLoop(sound, at.x, at.y, at.z, pitch, () ->
              com.galtaria.diegesis.impl.client.ClientStations.get().at(pos) == this);
      loops.put(name, loop);
      Minecraft.getInstance().getSoundManager().play(loop);
    }
    loop.want(volume, pitch);
  }

  @Override
  public void playSound(SoundEvent sound, String node, float volume, float pitch) {
    // An unknown node falls back to the block centre, just like a null node.
    var at = node == null ? center()
            : node(node).map(NodeView::worldPosition).orElseGet(this::center);
    Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            sound, SoundSource.BLOCKS, volume, pitch,
            level.getRandom(), at.x, at.y, at.z));
  }

  @Override
  public void effect(ResourceLocation effect, String node, CompoundTag data) {
    // An empty node name is treated the same as null before reaching the handlers.
    playEffect(effect, node != null && !node.isEmpty() ? node : null, data);
  }

  public SceneInstance scene() { return scene; }

  /** The client's side of this station, every station has one. */
  public StationBehavior behavior() { return behavior; }

  /** True while a session runs here or the player is focused on it. */
  public boolean isInSession() { return inSession || focused; }

  /**
   * Asks the behaviour whether it holds the block; `false` without a scene.
   * */
  boolean holdsBlock() {
    // Also false before the behaviour exists and when its hook throws.
    if (behavior == null || scene == null) return false;
    try {
      return behavior.holdsBlock(this);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
      return false;
    }
  }

  void setInSession(boolean inSession) { this.inSession = inSession; }

  /** Whether the state lives in the world rather than in client memory. */
  boolean hasHostState() { return hostState; }

  /**
   * Whether this block should look like itself while nobody is at it: it has a scene
   * that asks to be seen idle, and still has its block entity.
   */
  boolean isIdleVisible() {
    // Needs a scene whose definition asks to be seen idle, and a block entity still present at
    // pos.
    return scene != null && scene.definition().idleVisible()
            && level.getBlockEntity(pos) != null;
  }

  /** Opens or closes the station's logic and behaviour when the focus changes. */
  public void setFocusedInternal(boolean focused) {
    // Returning early on an unchanged value makes the open and close hooks fire once per
    // transition. Losing focus also drops carriedHidden and inSession.
    if (focused == this.focused) return;
    this.focused = focused;
    if (!focused) {
      this.carriedHidden = false;
      this.inSession = false;
    }

    var player = Minecraft.getInstance().player;
    if (focused) {
      // For CLIENT authority, outputs are refreshed before onOpen so the logic opens on current
      // values. Logic hooks need a player, but behaviour hooks always run.
      if (type.authority() == Authority.CLIENT && player != null) {
        fire(() -> {
          logic.updateOutputs(this);
          logic.onOpen(this, player);
        });
      }
      fire(() -> behavior.onOpen(this));
    } else {
      if (type.authority() == Authority.CLIENT && player != null) fire(() -> logic.onClose(this, player));
      fire(() -> behavior.onClose(this));
    }
  }

  public Matrix4f stationToWorld(Matrix4f dest) {
    // NORTH and any other value give 0, EAST 90, SOUTH 180 and WEST 270.
    float yaw = switch (facing) {
      case EAST -> 90f;
      case SOUTH -> 180f;
      case WEST -> 270f;
      default -> 0f;
    };
    // Applied to a point, this first scales station units (sixteenths) to blocks, then rotates
    // about the block centre by −yaw. Example for EAST: (16, 0, 8) becomes (1, 0, 0.5), moves to
    // (0.5, 0, 0), rotates to (0, 0, 0.5) and ends at (0.5, 0, 1).
    return dest.identity()
            .translate(0.5f, 0f, 0.5f)
            .rotateY((float) Math.toRadians(-yaw))
            .translate(-0.5f, 0f, -0.5f).scale(1f / 16f);
  }

  /** Applies the action where the station's authority runs it; returns whether it is expected to succeed. */
  public boolean perform(StationAction action) {
    var player = Minecraft.getInstance().player;
    // With no local player nothing is applied or sent.
    if (player == null) return false;

    if (type.authority() == Authority.CLIENT) {
      // For CLIENT authority, actions that move items are refused outright (false); the rest run
      // against the client logic.
      return !ActionHandler.movesItems(action) && ActionHandler.apply(this, logic, player, action);
    }

    if (type.authority() == Authority.MENU) {
      return com.galtaria.diegesis.impl.client.menu.MenuSession.get().perform(this, action);
    }

    // Server-authority actions are always sent; the return value is only a local prediction. An
    // output click needs a non-empty output, PUT_AWAY needs a carried stack, Custom and Press
    // count as success, and anything else is applied locally with no logic to guess.
    boolean wouldSucceed = true;
    if (action instanceof StationAction.Click click
            && click.target() instanceof StationAction.Target.Output output) {
      wouldSucceed = !state.getOutput(output.output()).isEmpty();
    } else if (action instanceof StationAction.Click click
            && click.kind() == StationAction.ClickKind.PUT_AWAY) {
      wouldSucceed = !player.containerMenu.getCarried().isEmpty();
    } else if (action instanceof StationAction.Custom || action instanceof StationAction.Press) {
      // Nothing to check locally.
    } else {
      wouldSucceed = ActionHandler.apply(this, StationLogic.NONE, player, action);
    }

    ClientPlatform.INSTANCE.sendToServer(new Packets.Action(pos, action));
    return wouldSucceed;
  }

  void tick() {
    // Client logic ticks only while focused. Idle logic ticks only while no session runs, and
    // polls storages after each tick. The behaviour ticks every time.
    if (type.authority() == Authority.CLIENT && focused) fire(() -> logic.tick(this));
    if (idleLogic != StationLogic.NONE && !isInSession()) {
      fire(() -> {
        idleLogic.tick(this);
        state.pollStorages();
      });
    }
    fire(() -> behavior.tick(this));
  }

  /** Runs on every render frame. */
  public void frame(float dt) {
    age += dt;
    // Changes are drained every frame, and the behaviour is told only when there are some, before
    // its frame hook runs.
    var changes = state.takeChanges();
    if (!changes.isEmpty()) fire(() -> behavior.onStateChanged(this, changes));
    fire(() -> behavior.frame(this, dt));

    // Remote holdings ease toward their targets before the scene update reads them.
    for (var holding : remote.values()) holding.update(dt);

    if (scene != null) {
      scene.update(state, dt);
      emit(dt);
      feedRemoteStreams();
      pourStreams.update(dt, this, scene.definition().pouring());
    }
    particles.update(dt);
  }

  /** Feeds pour streams from items other players hold into the nodes they pour into. */
  private void feedRemoteStreams() {
    // Feeds a stream only when the holder's node has a pourer, the pour-into node exists with a
    // liquid, and the flow is positive.
    for (var holding : remote.values()) {
      var hand = holding.node == null ? null : scene.node(holding.node);
      var source = hand == null ? null : hand.pourer();
      var surface = holding.pourInto.isEmpty() ? null : scene.node(holding.pourInto);
      if (source != null && surface != null
              && surface.liquid() != null && holding.flow > 0f) {
        pourStreams.feed(source, surface, holding.flow);
      }
    }
  }

  /** Spawns particles from the scene's emitters and from burning placed items. */
  private void emit(float dt) {
    // Runs only with a scene, since frame() calls it inside its scene check.
    burnPlaced(dt);

    for (var node : scene.nodes()) {
      if (!node.isEmitting() || !node.isVisible()) continue;
      var emitter = node.definition().emitter().orElseThrow();
      // emitDue turns the elapsed time and rate into a whole number of particles due now; zero or
      // fewer skips the node.
      int count = node.emitDue(dt, node.emitRate());
      if (count <= 0) continue;

      var style = style(emitter.particle());
      if (style == null) continue;

      if (emitter.inLiquid()) {
        emitInLiquid(node, emitter, style, count);
      } else {
        var at = node.matrix().transformPosition(new Vector3f(emitter.offset()));
        var velocity = new Vector3f(emitter.velocity());
        float speed = velocity.length();
        // The direction is rotated by the node but its length is kept. Example: velocity (0, 2, 0)
        // on a node scaled twice comes out of transformDirection with length 4, and is normalised
        // and scaled back to 2.
        if (speed > 0f) node.matrix().transformDirection(velocity).normalize().mul(speed);
        particles.spawn(style, at, velocity, emitter.spread(), count,
                emitter.color().orElse(0), emitter.scale());
      }
    }
  }

  /**
   * Flames over placed items that are burning.
   */
  private void burnPlaced(float dt) {
    // When FLAME is unregistered, burns(dt) is never called, because the null check short-circuits
    // first.
    var flame = style(DiegesisParticles.FLAME);
    for (var node : scene.placedNodes()) {
      if (flame != null && node.placed().burns(dt)) {
        particles.spawn(flame, node.placed().flamePosition(),
                new Vector3f(0f, 0.15f, 0f), 0.05f, 1, 0, 1.3f);
      }
    }
  }

  @Override
  public void spawnInLiquid(ResourceLocation particle, String node, int count, int color,
                            org.joml.Vector3fc velocity) {
    var style = style(particle);
    // Silently does nothing without a scene, a node name, a known node or a registered style.
    var target = scene == null || node == null ? null : scene.node(node);
    if (style == null || target == null) return;
    inLiquid(target, style, count, color, velocity, 1f);
  }

  @Override
  public void spawnOnLiquid(ResourceLocation particle, String node, int count, int color,
                            org.joml.Vector3fc velocity) {
    var style = style(particle);
    var target = scene == null || node == null ? null : scene.node(node);
    // Needs the node to have a tank binding; a node without one spawns nothing.
    var tank = target == null ? null : target.definition().tank().orElse(null);
    // An empty tank has no surface to stand on.
    if (style == null || tank == null || state.getTank(tank.tank()).isEmpty()) return;
    particles.spawnOnLiquid(style, target.matrix(), tank.inner(), surfaceOf(target, tank),
            velocity, count, color, 1f);
  }

  /**
   * Where the cursor meets the plane at [height], while focused.
   */
  @Override
  public java.util.Optional<Vector3f> cursorOn(float height) {
    return focused ? FocusInput.get().cursorOn(this, height) : java.util.Optional.empty();
  }

  /** Where a screen point meets the plane at [height], while focused. */
  @Override
  public java.util.Optional<Vector3f> screenOn(float x, float y, float height) {
    return focused ? FocusInput.get().screenOn(this, x, y, height) : java.util.Optional.empty();
  }

  /**
   * Where the pointer meets the plane at [height] over the node, while focused.
   */
  @Override
  public java.util.Optional<Vector3f> pointerOn(String node, float height) {
    // Empty unless focused and the scene has that node.
    var tool = scene == null ? null : scene.node(node);
    return focused && tool != null
            ? FocusInput.get().pointerOn(this, tool, height)
            : java.util.Optional.empty();
  }

  @Override
  public void spawnAtLiquidEdge(ResourceLocation particle, String node, int count, int color,
                                float scale) {
    var style = style(particle);
    var target = scene == null || node == null ? null : scene.node(node);
    var tank = target == null ? null : target.definition().tank().orElse(null);
    // A missing style, node or tank binding spawns nothing, just as an empty tank does.
    if (style == null || tank == null) return;
    // An empty tank has no edge to spawn at.
    if (state.getTank(tank.tank()).isEmpty()) return;
    particles.spawnAtEdge(style, target.matrix(), tank.inner(), surfaceOf(target, tank),
            count, color, scale, target.liquid());
  }

  /** The height a tank's liquid stands at, within its authored inner box. */
  private static float surfaceOf(NodeInstance node, TankBinding tank) {
    var inner = tank.inner();
    // Linear in the fill fraction. Example: an inner box from y 2 to y 14 at fraction 0.5 gives 2
    // + 12 × 0.5 = 8.
    return inner.from().y() + (inner.to().y() - inner.from().y()) * node.liquid().fraction();
  }

  /**
   * Offers a shift-click to [behavior]. Returns `true` when the behaviour took it.
   * */
  public boolean inventoryShiftClick(int slot, ItemStack stack) {
    // A throwing hook counts as not taken, so the caller falls back to its own handling; the same
    // holds for key, typed, scroll and itemClick.
    try {
      return behavior.onInventoryShiftClick(this, slot, stack);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
      return false;
    }
  }

  /** Offers a focused keystroke to the behaviour: returns `true` when it read it. */
  public boolean key(int keyCode, int scanCode, int modifiers) {
    try {
      return behavior.onKey(this, keyCode, scanCode, modifiers);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
      return false;
    }
  }

  /** Offers a typed character to the behaviour: returns `true` when it read it. */
  public boolean typed(char character, int modifiers) {
    try {
      return behavior.onChar(this, character, modifiers);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
      return false;
    }
  }

  /** Offers a scroll to the behaviour: returns `true` when it read it. */
  public boolean scroll(String node, double delta) {
    try {
      return behavior.onScroll(this, node, delta);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
      return false;
    }
  }

  /** Offers an item click to the behaviour: returns `true` when it read it. */
  public boolean itemClick(String node, ItemStack stack, int button, boolean shift) {
    try {
      return behavior.onItemClick(this, node, stack, button, shift);
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
      return false;
    }
  }

  /** Emits into the node's liquid. */
  private void emitInLiquid(NodeInstance node, EmitterDefinition emitter,
                            ParticleStyle style, int count) {
    inLiquid(node, style, count, emitter.color().orElse(0), emitter.velocity(), emitter.scale());
  }

  /**
   * Spawns inside the node's tank liquid, if the tank holds any.
   */
  private void inLiquid(NodeInstance node, ParticleStyle style, int count, int color,
                        org.joml.Vector3fc velocity, float scale) {
    // The bound tank must also be declared in the type's schema and must hold something; otherwise
    // nothing spawns.
    var tank = node.definition().tank().orElse(null);
    var spec = tank == null ? null : type.schema().tanks().get(tank.tank());
    if (spec == null) return;

    var contents = state.getTank(tank.tank());
    if (contents.isEmpty()) return;

    particles.spawnInLiquid(style, node.matrix(), tank.inner(), surfaceOf(node, tank),
            velocity, count, color, scale, node.liquid());
  }

  public void onEvent(SceneEvent event) {
    fire(() -> behavior.onEvent(this, event));
  }

  void playEffect(ResourceLocation effect, String node, CompoundTag data) {
    // A registered effect handler runs first, then the behaviour. Each is guarded separately, so a
    // failing handler does not stop the behaviour from hearing about it.
    ClientRegistry.effect(effect).ifPresent(handler -> fire(() -> handler.play(this, node, data)));
    fire(() -> behavior.onEffect(this, effect, node, data));
  }

  /** One player's holding, animated toward what the server saw. */
  public static final class RemoteHolding {
    /**
     * Null when the presence named no node.
     */
    private final String node;
    private final ItemStack item;

    /** Where the item was last reported. */
    private final Vector3f target = new Vector3f();

    /**
     * Copied straight from each presence without easing, unlike the position.
     */
    private final Vector3f rotation = new Vector3f();
    /** Eases toward [target]. */
    private final Vector3f shown = new Vector3f();
    /**
     * The first update snaps shown to target, so a new holding does not glide in from the origin.
     */
    private boolean placed;

    /** The node it pours into, or empty for none. */
    private String pourInto = "";

    private float flow;

    RemoteHolding(Presence presence) {
      this.node = presence.node().isEmpty() ? null : presence.node();
      this.item = presence.carried();
    }

    /**
     * A holding is reused only while both the node and the item match under ItemStack.matches,
     * which keeps its eased position continuous.
     */
    boolean matches(Presence presence) {
      return (node == null ? presence.node().isEmpty() : node.equals(presence.node()))
              && ItemStack.matches(item, presence.carried());
    }

    void update(float dt) {
      if (!placed) {
        shown.set(target);
        placed = true;
      }
      // Frame-rate independent easing with a 0.06 s half-life. dt 0.06 gives k = 0.5, and dt 0.016
      // gives k ≈ 0.169.
      float k = 1f - (float) Math.pow(0.5, dt / 0.06f);
      shown.lerp(target, k);
    }

    public net.minecraft.world.item.ItemStack item() { return item; }

    public org.joml.Vector3fc position() { return shown; }
    public org.joml.Vector3fc rotation() { return rotation; }
  }

  void setRemote(UUID player, Presence presence) {
    // The old holding is removed first. Its node's remote carry and tilt are reset when the player
    // left or moved to another node; a player staying on the same node is simply re-posed below.
    var previous = remote.remove(player);
    // Resets the node the previous holding showed.
    if (previous != null && previous.node != null && scene != null
            && (presence.isEmpty() || !previous.node.equals(presence.node()))) {
      var node = scene.node(previous.node);
      if (node != null) {
        node.showRemoteCarry(null);
        node.setTilt(new Vector3f(1f, 0f, 0f), 0f, 0f);
      }
    }
    // An empty presence only removes the holding.
    if (presence.isEmpty()) return;

    var holding = previous != null && previous.matches(presence) ? previous
            : new RemoteHolding(presence);
    holding.target.set(presence.pos());
    holding.rotation.set(presence.rotation());
    holding.pourInto = presence.pourInto();
    holding.flow = presence.flow();
    remote.put(player, holding);

    // The presence is applied to the node's pose only while the scene has that node and the local
    // player is not holding it.
    if (holding.node != null && scene != null) {
      var node = scene.node(holding.node);
      if (node != null && !node.isHeld()) {
        // A node held locally keeps its local pose.
        node.showRemoteCarry(presence.pos());
        node.setTilt(presence.tilt(), presence.tilt().length(), presence.turn());
      }
    }
  }

  /**
   * A live view of the map's values, which changes as setRemote() runs.
   */
  public Collection<RemoteHolding> remoteHoldings() { return remote.values(); }

  /** Drops every remote holding. */
  void clearRemote() {
    // The keys are copied first because setRemote() removes entries; iterating the live key set
    // while it changes would fail.
    for (var player : List.copyOf(remote.keySet())) setRemote(player, Presence.NONE);
  }

  /** One broken hook must not take out the rest. */
  private void fire(Runnable callback) {
    // Only RuntimeException is caught; Errors still propagate.
    try {
      callback.run();
    } catch (RuntimeException e) {
      DiegesisMod.LOGGER.error("Client code of station {} at {} failed", type.id(), pos, e);
    }
  }
}
