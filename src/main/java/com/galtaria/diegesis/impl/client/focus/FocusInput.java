/*
 * Turns the mouse over a focused station into scene actions. Each mouse event records the
 * gui-scaled cursor, turns it into a ray in the station's own space through stationRay, and picks
 * the nearest filtered node or scene inventory slot along it. A press chooses, in a fixed order,
 * among slot clicks, placing, mouse tweaks, spreads and node gestures (control drags, grabs,
 * strokes, shoves, turns). The one active gesture then gets drag, per-frame and release calls
 * until finishGesture or cancel clears it. frameFromRenderer must run every frame: it sets the
 * frame time the gestures read and advances hover, glances, neighbour hand-offs, presence and the
 * spring-driven carried stack, which comes from the player's container menu.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.mojang.blaze3d.platform.Window;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.CameraGlance;
import com.galtaria.diegesis.api.scene.CarryPlane;
import com.galtaria.diegesis.api.scene.ControlBinding;
import com.galtaria.diegesis.api.scene.Grabbable;
import com.galtaria.diegesis.api.scene.InterfaceOptions;
import com.galtaria.diegesis.api.scene.InventoryDrawer;
import com.galtaria.diegesis.api.scene.InventoryLayout;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.scene.SlotBinding;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.scene.Transform;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.DiegesisClientRuntime;
import com.galtaria.diegesis.impl.client.anim.Easing;
import com.galtaria.diegesis.impl.client.anim.Spring;
import com.galtaria.diegesis.impl.client.fx.PourStreams;
import com.galtaria.diegesis.impl.client.menu.MenuSession;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.client.scene.Placing;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;
import com.galtaria.diegesis.impl.liquid.LiquidVolume;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.network.Presence;
import com.galtaria.diegesis.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Mouse input for the focused station: the cursor becomes a ray into the
 * station's scene, the ray finds a node or slot, and clicks, drags and
 * scrolls act on what it finds.
 */
public final class FocusInput
{
    /**
     * The single instance; every caller shares its hover, gesture, spread, tweak and carry state,
     * so input from two places always meets in one set of fields.
     */
    private static final FocusInput INSTANCE = new FocusInput();

    private FocusInput() { }

    public static FocusInput get() { return INSTANCE; }

    /**
     * Two presses of the same button on an equal target less than this many milliseconds apart
     * count as a double click in clickItem, which turns a left press with a held stack into a
     * gather.
     */
    private static final long DOUBLE_CLICK_MS = 250;

    /**
     * Only the non-circular knob path uses this: the fraction moves by (dx - dy) / 160, so right
     * or up raises the value. Moving 40 px right and 40 px up gives (40 + 40) / 160 = 0.5, half
     * the range.
     */
    private static final double KNOB_TRAVEL = 160;          // screen px for a knob's full range
    /**
     * Within this radius of a circular knob's screen centre, atan2 swings wildly for tiny moves,
     * so ControlDrag ignores those drag events entirely.
     */
    private static final double KNOB_DEAD_ZONE = 4;         // px around a knob's centre
    /**
     * Shared by ControlDrag.flush and Turn.drag: at most one send per 60 ms, so a fast drag makes
     * roughly 16 sends a second instead of one per mouse event.
     */
    private static final long CONTROL_SEND_INTERVAL_MS = 60;
    /**
     * Unforced presence updates closer together than this are dropped in sendPresence; forced
     * ones, sent on transitions, always go out.
     */
    private static final long PRESENCE_INTERVAL_MS = 50;

    /** How far past the block a carried stack may go when the scene sets no carry margin. */
    private static final float FAR_LIMIT = 128;
    /**
     * Height, in the hovered slot's own space, at which the carried stack hangs over a slot or
     * scene inventory slot when carryStick is on.
     */
    private static final float STICK_HEIGHT = 1.4f;
    /** The carry owner name for the stack on the cursor. */
    private static final String HELD_STACK = "";

    /**
     * Changed only through setHovered, so the node's own hover flag and the Hover event always
     * change together.
     */
    private NodeInstance hovered;
    /**
     * The player inventory slot under the cursor, refreshed from each mouse
     * event so a press is judged against the slot it actually landed on.
     */
    private int hoveredInventory = -1;
    /** The scene-drawn inventory slot under the cursor. */
    private int sceneInventory = -1;

    /**
     * At most one gesture at a time; null when none. press refuses to start anything while it is
     * set, except that a kept grab or held stroke is finished by the next press.
     */
    private Gesture gesture;

    /**
     * Gui-scaled cursor, kept from the last mouse event so per-frame code (grabs, shoves, carry,
     * glances) can rebuild the ray without a new event.
     */
    private double mouseX;
    private double mouseY;

    /**
     * Distinct targets crossed during a spread, the press target first; drag never adds a
     * duplicate, an output, or a slot holding a different item.
     */
    private final List<StationAction.Target> spreadTargets = new ArrayList<>();
    /**
     * The spread mode: 0 splits evenly, 1 puts one in each, CLONE_SPREAD fills each to the
     * maximum; -1 means no spread, and isBusy reads it.
     */
    private int spreadButton = -1;
    /** Spread mode that fills each slot up to the stack's maximum. */
    private static final int CLONE_SPREAD = 2;
    /**
     * The physical button that started the spread, matched on release. It differs from
     * spreadButton when the pick button starts a spread in menuPick, which routes the release to
     * the pick-button branch.
     */
    private int spreadMouseButton = -1;

    /**
     * Last clicked target, button and time, compared in clickItem to detect a double click; nulled
     * after a gather so a third press starts over.
     */
    private StationAction.Target lastClicked;
    private int lastButton;
    private long lastClickTime;

    /**
     * Smooths the carried stack's station-space position; updateCarry changes its half-life per
     * case, from 0.004 for a near-instant hop to 0.045 when it hangs over a slot.
     */
    private final Spring carry = new Spring(0.03f);
    /**
     * Where the spring is heading this frame, rewritten by updateCarry before each update.
     */
    private final Vector3f carryTarget = new Vector3f();
    /**
     * Sway angles on x and z, eased toward a velocity-driven target; y stays zero.
     */
    private final Vector3f lean = new Vector3f();
    /**
     * Whether the stack is drawn in the scene rather than as a cursor icon; recomputed each frame
     * while carrying.
     */
    private boolean carryInWorld;
    /**
     * Whether the spring has been snapped since the hand last emptied; false forces a snap on the
     * next carrying frame so the stack does not fly in from an old spot.
     */
    private boolean carryPlaced;
    /**
     * Whether last frame drew the stack as an icon, so the frame it becomes a world stack can snap
     * instead of sliding from a stale position.
     */
    private boolean carriedAsIcon;
    /**
     * Item size shown for the carried stack; each slot, layout or drawer it passes over overwrites
     * it, and it is kept between pickups.
     */
    private float carrySize = 4.5f;
    /**
     * Renderer frame clock; frameFromRenderer derives dt from it, capped at 0.1 s.
     */
    private long lastFrame = Util.getNanos();
    /**
     * The capped frame time of the latest rendered frame, read by NodeGrab, which has no clock of
     * its own.
     */
    private float frameDt;

    /**
     * Scene inventory opened by the toggle key; also forced open by setInventoryOpen and shut by
     * cancel.
     */
    private boolean inventoryOpen;
    /**
     * Moves linearly toward 1 or 0 at 4 per second in frameFromRenderer, so a full open or close
     * takes 0.25 s.
     */
    private float inventoryReveal;

    /** The slot a pickup came from, armed for a drag to another slot on release. */
    private StationAction.Target dragFrom;
    /**
     * Button and gui position of the pickup press; release compares the button and measures travel
     * from this point to tell a click from a drag.
     */
    private int dragButton;
    private double dragX;
    private double dragY;

    /**
     * Both live as long as this instance and are reset by cancel; the placer's preview decides
     * whether a held stack is put down or clicked into slots.
     */
    private final Drawer drawer = new Drawer();
    private final Placer placer = new Placer();

    public NodeInstance hovered() { return hovered; }

    /**
     * A player inventory slot under the cursor wins over a scene-drawn one; -1 when neither.
     */
    public int hoveredInventorySlot() { return hoveredInventory >= 0 ? hoveredInventory : sceneInventory; }

    /** The carried stack as the station shows it, or {@code null} when the hand is empty. */
    public Carried carried()
    {
        // Returns a new snapshot each call, so the overlay never holds live fields; lean is passed
        // as the live vector itself.
        ItemStack stack = carriedStack();
        if (stack.isEmpty()) return null;
        return new Carried(stack, carry.value(), lean, carryInWorld, carrySize, mouseX, mouseY, placer.preview());
    }

    /** Whether [target] is part of a spread that covers more than one slot. */
    public boolean isSpreadTarget(StationAction.Target target)
    {
        // A single target is an ordinary click in waiting, so the overlay marks slots only once
        // the drag has crossed at least two.
        return spreadTargets.size() > 1 && spreadTargets.contains(target);
    }

    /** What [target] would hold once the spread above lands, read from the carried stack; {@link ItemStack#EMPTY} when not part of it. */
    public ItemStack spreadPreview(StationAction.Target target)
    {
        // Worked example: 10 carried, even split over 3 targets gives 3 each; a target already
        // holding 2 previews as min(2 + 3, max stack) = 5 of the carried item.
        ClientStation station = station();
        ItemStack carried = carriedStack();
        if (station == null || carried.isEmpty() || !isSpreadTarget(target)) return ItemStack.EMPTY;
        ItemStack there = itemAt(station, target);
        int already = there.isEmpty() ? 0 : there.getCount();
        return carried.copyWithCount(Math.min(already + spreadEach(carried), carried.getMaxStackSize()));
    }

    /** What's left over after the spread above, for the overlay; {@code -1} when there is no spread in progress. */
    public int spreadLeft()
    {
        // Walks the same per-slot amounts as spreadPreview and subtracts what each slot gains. 10
        // carried over 3 empty slots, even split: each gains 3, 10 - 9 = 1 left; clamped so a
        // clone spread never reports a negative.
        ClientStation station = station();
        ItemStack carried = carriedStack();
        if (station == null || carried.isEmpty() || spreadTargets.size() < 2) return -1;
        int left = carried.getCount();
        for (StationAction.Target target : spreadTargets)
        {
            ItemStack there = itemAt(station, target);
            int already = there.isEmpty() ? 0 : there.getCount();
            left -= Math.min(already + spreadEach(carried), carried.getMaxStackSize()) - already;
        }
        return Math.max(0, left);
    }

    /**
     * Callers only reach this with two or more targets, so the even split never divides by zero;
     * its remainder is what spreadLeft reports. Mode 1 gives one each, CLONE_SPREAD asks for a
     * full stack per slot, which the callers then cap.
     */
    private int spreadEach(ItemStack carried)
    {
        if (spreadButton == CLONE_SPREAD) return carried.getMaxStackSize();
        return spreadButton == 1 ? 1 : carried.getCount() / spreadTargets.size();
    }

    /** The inventory drawer, for the overlay. */
    Drawer drawer() { return drawer; }

    /** The neighbour watcher, for the overlay. */
    Neighbors neighbors() { return neighbors; }

    /** The gain pop system, for the overlay to render. */
    Gains gains() { return gains; }

    /** The glance framer, for the overlay. */
    Glance look() { return glance; }

    /** Look at the scene's glance named [id]; returns whether the scene defines it. */
    public boolean glance(String id)
    {
        // Without a focused interactive station nothing is looked up and false is returned;
        // otherwise the glance comes from the focus rig, and the before/after pair lets
        // reportGlance send end and start events.
        ClientStation station = station();
        CameraGlance wanted = station == null ? null
                : FocusController.get().rig().glance(id).orElse(null);
        if (wanted == null) return false;
        CameraGlance before = glance.current();
        glance.lookAt(wanted);
        reportGlance(station, before);
        return true;
    }

    /** Look back to the previous view. */
    public void glanceBack()
    {
        // Runs even when no station is focused; reportGlance then changes nothing but the framer
        // still steps back.
        CameraGlance before = glance.current();
        glance.lookBack();
        reportGlance(station(), before);
    }

    /** The current glance's id, for the overlay; {@code null} at the base view. */
    public String currentGlance()
    {
        CameraGlance current = glance.current();
        return current == null ? null : current.id();
    }

    /**
     * Compares by identity: an unchanged glance reports nothing, and a switch reports the old one
     * ending before the new one starting.
     */
    private void reportGlance(ClientStation station, CameraGlance before)
    {
        CameraGlance now = glance.current();
        if (station == null || now == before) return;
        if (before != null) station.onEvent(new SceneEvent.Glance(before.id(), false));
        if (now != null) station.onEvent(new SceneEvent.Glance(now.id(), true));
    }

    /**
     * Open or close the inventory on the toggle key. A scene drawer is pinned
     * and unpinned unless it is always open; a toggle layout is opened and shut.
     *
     * @return whether the station owns inventory input, so the key press must not fall through to the game
     */
    public boolean toggleInventory()
    {
        // Returns false only when there is no station or scene, or no drawer and no toggle layout,
        // so only then may the key fall through to the game.
        ClientStation station = station();
        if (station == null || station.scene() == null) return false;
        Optional<InventoryDrawer> drawer = station.scene().definition().inventoryDrawer();
        if (drawer.isPresent())
        {
            // An always-open drawer still swallows the key, so the game's inventory never opens
            // over it.
            if (!drawer.get().alwaysOpen()) this.drawer.togglePin();
            return true;
        }
        InventoryLayout layout = station.scene().inventoryLayout();
        if (layout == null || layout.show() != InventoryLayout.Show.TOGGLE) return false;
        inventoryOpen = !inventoryOpen;
        // Closing also clears the scene slot under the cursor unless a player slot is hovered, so
        // no stale scene slot stays highlighted.
        if (!inventoryOpen && hoveredInventory == -1) sceneInventory = -1;
        return true;
    }

    /** Whether the scene inventory is drawn this frame — always, toggled open, or while carrying something. */
    public boolean isInventoryShown()
    {
        // A held stack keeps the scene inventory visible even in a toggle layout that is closed,
        // so there is always somewhere to drop it.
        ClientStation station = station();
        InventoryLayout layout = station == null || station.scene() == null ? null : station.scene().inventoryLayout();
        return layout != null
                && (layout.show() == InventoryLayout.Show.ALWAYS || inventoryOpen || !carriedStack().isEmpty());
    }

    /** Whether the drawer or the scene inventory is open. */
    public boolean isInventoryOpen() { return drawer.isOpen() || isInventoryShown(); }

    /** Pin the drawer and set the scene inventory open or closed. */
    public void setInventoryOpen(boolean open)
    {
        drawer.setPinned(open);
        inventoryOpen = open;
    }

    /** [0,1] eased opening of the inventory, for the overlay — advanced in {@link #frameFromRenderer}. */
    public float inventoryReveal() { return inventoryReveal; }

    /** Whether station clicks would act on the station rather than the player. */
    public boolean isHandFree() { return gesture == null && carriedStack().isEmpty(); }

    /** Whether a gesture or a spread is in progress. */
    public boolean isBusy() { return gesture != null || spreadButton >= 0; }

    /** True while the player is mid-gesture inside the station — used to force the mouse into scene control. */
    boolean isHoldingObject() { return gesture != null; }

    /** The tank the held piece is pouring toward, or {@code null} — for the overlay's target glow. */
    public NodeInstance pourTarget()
    {
        // Only a NodeGrab has a pour target; any other gesture, or none, gives null.
        return gesture instanceof NodeGrab grab ? grab.pourTarget : null;
    }

    /** The tanks that could take the pour from the held piece, for the overlay to glow. Empty outside a grab. */
    public java.util.List<NodeInstance> pourCandidates()
    {
        // The list is the grab's own, rebuilt each frame in findTarget, so it is only valid until
        // the next frame.
        return gesture instanceof NodeGrab grab ? grab.candidates : java.util.List.of();
    }

    /**
     * How full the pour target is and the colour of the liquid being poured,
     * for the overlay.
     *
     * @param fill  how full the target tank is, 0 to 1, of capacity
     * @param color the poured liquid's colour, 0xRRGGBB
     */
    record Meter(float fill, int color) { }

    /**
     * Null outside a grab, with no target, or when the scene turns the meter off.
     */
    Meter pourMeter()
    {
        return gesture instanceof NodeGrab grab ? grab.meter() : null;
    }

    /** Drop every gesture, spread and hover, and close the inventory. */
    public void cancel()
    {
        // The view goes back first; the gesture is then cancelled, not released, so a grab sends
        // no release event, and a forced NONE presence clears what other players see.
        glanceBack();
        if (gesture != null)
        {
            gesture.cancel();
            gesture = null;
            sendPresence(Presence.NONE, true);
        }
        spreadTargets.clear();
        spreadButton = -1;
        dragFrom = null;
        carryPlaced = false;
        sceneInventory = -1;
        inventoryOpen = false;
        inventoryReveal = 0;
        drawer.reset();
        placer.reset();
        setHovered(null);
    }

    /**
     * The cursor stack lives in the player's open container menu, so every check of "holding" in
     * this class reads it fresh rather than caching it.
     */
    private static ItemStack carriedStack()
    {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? ItemStack.EMPTY : player.containerMenu.getCarried();
    }

    /** An in-flight stroke over a node, reported to the scene as start, move and end. */
    private final class Stroke implements Gesture
    {
        /**
         * The station and node are fixed at creation; each report sends a fresh strokePoint from
         * the current cursor.
         */
        private final ClientStation station;
        private final NodeInstance node;
        private final int button;
        /**
         * A held stroke survives the button release and ends on the next press in press.
         */
        private final boolean held;

        /**
         * Creating a Stroke is itself the START report, so it must only be built once the press is
         * decided.
         */
        Stroke(ClientStation station, NodeInstance node, int button, boolean held)
        {
            this.station = station;
            this.node = node;
            this.button = button;
            this.held = held;
            report(SceneEvent.Stroke.Phase.START);
        }

        private void report(SceneEvent.Stroke.Phase phase)
        {
            station.onEvent(new SceneEvent.Stroke(node.id(), phase, button, strokePoint(station, node)));
        }

        /**
         * Drag events are ignored; movement reaches the scene once per rendered frame as MOVE from
         * frame.
         */
        @Override public void drag(double x, double y) { }

        @Override public void frame() { report(SceneEvent.Stroke.Phase.MOVE); }

        @Override public void release()
        {
            // ending is set only while END is reported, so a handler calling holdStroke inside
            // onEvent can take the stroke over; finally clears it even when the event throws.
            ending = this;
            try { report(SceneEvent.Stroke.Phase.END); }
            finally { ending = null; }
        }

        /**
         * No ending is set here, so a cancelled stroke cannot be continued through holdStroke.
         */
        @Override public void cancel() { report(SceneEvent.Stroke.Phase.END); }

        @Override public com.galtaria.diegesis.impl.network.Presence presence() { return null; }
    }

    /**
     * The stroke whose END is being reported right now — set only across that
     * report, so a receiver that chooses to {@linkplain #holdStroke continue}
     * has something to take over. Null the rest of the time.
     */
    private Stroke ending;

    /**
     * Take the gesture over from a stroke whose end the scene is being told
     * about, as a held stroke that finishes on the next press.
     */
    public void holdStroke(ClientStation station)
    {
        // finishGesture clears gesture before calling release, which is why gesture is null during
        // the END report and this can take over. The new Stroke reports START again, and being
        // held it ends on the next press.
        if (ending != null && ending.station == station && gesture == null)
            gesture = new Stroke(station, ending.node, ending.button, true);
    }

    /** An in-flight turn of a placed piece, or of the carried one. */
    private final class Turn implements Gesture
    {
        private final ClientStation station;
        /** The placed piece being turned, or — with {@code null} — the carried stack's preview. */
        private final NodeInstance node;

        private double lastX, lastY;
        private long lastSent;

        /**
         * The last position starts at the press, so the first drag turns by the movement since the
         * press.
         */
        Turn(ClientStation station, NodeInstance node, double x, double y)
        {
            this.station = station;
            this.node = node;
            lastX = x;
            lastY = y;
        }

        @Override public void drag(double x, double y)
        {
            // Deltas come from the previous drag event rather than the press, so the turn
            // accumulates in placer state.
            float dx = (float) (x - lastX);
            float dy = (float) (y - lastY);
            lastX = x;
            lastY = y;
            Vector3f right = screenRight(station);
            if (node == null)
            {
                placer.dragCarried(Placer.options(station), dx, dy, right);
                return;
            }
            // sends are throttled
            long now = Util.getMillis();
            // The throttle only gates the placer's send; the local turn follows every event.
            boolean send = now - lastSent >= CONTROL_SEND_INTERVAL_MS;
            if (send) lastSent = now;
            // under physics the piece is held by the simulation while it turns,
            // and nothing is sent
            if (station.scene() != null && station.scene().physics() != null)
            {
                // Held for the whole turn; release or cancel lets go of the same slot index.
                station.scene().physics().hold(node.placed().slot().index(), true);
                send = false;
            }
            placer.dragPlaced(station, node, dx, dy, right, send);
        }

        @Override public void frame() { }

        @Override public void release()
        {
            if (node != null)
            {
                // Commits the final pose before the simulation is released, so physics resumes
                // from the turned pose.
                placer.commit(station, node);
                if (station.scene() != null && station.scene().physics() != null)
                    station.scene().physics().release(node.placed().slot().index());
            }
        }

        /**
         * Cancelling still commits whatever turn was reached.
         */
        @Override public void cancel() { release(); }

        @Override public Presence presence() { return null; }
    }

    /**
     * An in-flight shove of a placed piece across its surface. Only started
     * while the scene runs physics; a press that never moves far enough is
     * handled as a click on the piece instead.
     */
    private final class Shove implements Gesture
    {
        /** Screen pixels of movement before a press stops being a click and becomes the shove. */
        private static final double START = 3;

        /** How quickly the piece follows the aim when physics does not steer it. */
        private static final float FOLLOW = 0.03f;

        private final ClientStation station;
        private final NodeInstance node;
        private final double startX, startY;
        private boolean moving;
        private long lastFrame = Util.getNanos();

        /** The surface it rides, or null until the press turns into a shove. */
        private PlaceSurface surface;

        /**
         * Only the press point is recorded; nothing moves and physics does not hold the piece
         * until the cursor travels START pixels.
         */
        Shove(ClientStation station, NodeInstance node, double x, double y)
        {
            this.station = station;
            this.node = node;
            this.startX = x;
            this.startY = y;
        }

        private int index() { return node.placed().slot().index(); }

        @Override public void drag(double x, double y)
        {
            // Example: a press moving 2 px stays a click; at 3 px from the press the piece is
            // held, the grab sound plays, and frame starts steering it.
            if (!moving && Math.hypot(x - startX, y - startY) >= START)
            {
                moving = true;
                station.scene().physics().hold(index());
                UiSounds.grab(node.worldPosition());
            }
        }

        @Override public void frame()
        {
            long now = Util.getNanos();
            // Capped at 0.1 s, so a stalled frame does not make the eased piece jump.
            float dt = Math.min((now - lastFrame) / 1e9f, 0.1f);
            lastFrame = now;

            ItemPose pose = node.placed().pose();
            // The clock above advances even before moving, so the first moving frame's dt is one
            // frame, not the time since the press.
            if (!moving) return;
            if (pose == null) return;

            PlacingOptions options = Placer.options(station);
            if (surface == null)
            {
                // Found once from the pose at the first moving frame and kept, so the piece stays
                // on that surface for the whole shove; no surface means nothing moves.
                surface = station.scene().surfaceOf(options, pose);
                if (surface == null) return;
            }

            StationRay ray = stationRay(station, mouseX, mouseY);
            Placing.Aim aim = Placing.aimOn(options, surface, ray.origin(), ray.direction(), station.scene());
            if (aim == null) return;

            // with physics the aim is used directly; otherwise the piece eases toward it
            boolean weighed = options.physics().isPresent();
            // Without physics each axis eases toward the aim with FOLLOW's half-life; with physics
            // the aim is passed straight on for the simulation to steer to.
            float x = weighed ? aim.x() : Easing.approach(pose.x(), aim.x(), FOLLOW, dt);
            float z = weighed ? aim.z() : Easing.approach(pose.z(), aim.z(), FOLLOW, dt);
            // the piece is kept half a unit inside the surface's edges, except
            // past an open side, where it may follow the cursor off
            float keptX = x < surface.from().x() && surface.open().contains(com.galtaria.diegesis.api.scene.PlaceSurface.Side.RIGHT)
                   || x > surface.to().x() && surface.open().contains(com.galtaria.diegesis.api.scene.PlaceSurface.Side.LEFT)
                    ? x : Mth.clamp(x, surface.from().x() + 0.5f, Math.max(surface.from().x() + 0.5f, surface.to().x() - 0.5f));
            // The surface's y extent is used as the z range; below from.y passes when FRONT is
            // open, above to.y when BACK is open.
            float keptZ = z < surface.from().y() && surface.open().contains(com.galtaria.diegesis.api.scene.PlaceSurface.Side.FRONT)
                   || z > surface.to().y() && surface.open().contains(com.galtaria.diegesis.api.scene.PlaceSurface.Side.BACK)
                    ? z : Mth.clamp(z, surface.from().y() + 0.5f, Math.max(surface.from().y() + 0.5f, surface.to().y() - 0.5f));
            // The standing pose is worked out at the unclamped position, but only its height,
            // lift, rotation and scale are kept; x and z come from the kept values.
            ItemPose moved = Placing.standing(options, node.placed().shape(), surface,
                    x, surface.height(), z, pose.rotation(), pose.scale(), -1);
            ItemPose steered = new ItemPose(keptX, moved.y(), keptZ, moved.lift(), moved.rotation(), moved.scale(), -1);
            // set the pose locally and steer the simulation toward it
            station.state().setPose(node.placed().slot(), steered);
            station.scene().physics().steer(index(), steered);
        }

        @Override public void release()
        {
            if (moving)
            {
                station.scene().physics().release(index());
                UiSounds.putDown(node.worldPosition());
            }
            else
            {
                // a press that never became a shove is a click on the piece
                StationAction.Target target = itemTarget(station, node.definition());
                if (target != null)
                {
                    clickItem(station, target, 0, false, node);
                    // clickItem may arm a cross-slot drag, but this release came through
                    // finishGesture, which never reaches dropDragged; clearing it keeps the next
                    // unrelated release from acting on it.
                    dragFrom = null;
                }
            }
        }

        @Override public void cancel()
        {
            // the simulation must not be left holding the piece
            if (moving) station.scene().physics().release(index());
        }

        @Override public Presence presence() { return null; }
    }

    /**
     * An in-flight grab of a grabbable node. The node follows the cursor on
     * its grab plane or the scene's carry surface; when it has a tank it
     * tilts to pour into the tank the cursor points at.
     */
    private final class NodeGrab implements Gesture
    {
        /** Seconds between sent pour portions. */
        private static final float POUR_STEP = 0.1f;

        /** Extra height above a tank's mouth that a pour still reaches. */
        private static final float ZONE_HEADROOM = 3f;

        /** Reach bonus for the tank already being poured into, so the target does not flicker. */
        private static final float ZONE_STICKY = 1.35f;

        /** Fastest tilt speed, in degrees per second. */
        private static final float TIP_SPEED = 170f;

        /** How fast the piece rights itself, in degrees per second. */
        private static final float RIGHT_SPEED = 240f;

        /** Tilt speed, in degrees per second, per unit the head is off from what is asked. */
        private static final float TIP_RESPONSE = 70f;

        /** The flow a pour starts at. */
        private static final float FLOW_DEFAULT = 0.7f;

        /** Flow change per scroll notch. */
        private static final float FLOW_NOTCH = 0.15f;

        /** The least flow the wheel can ask for. */
        private static final float FLOW_MIN = 0.2f;

        /** The flow share guaranteed once the tilt reaches the pour angle. */
        private static final float FLOW_AT_LIMIT = 0.45f;

        private final ClientStation station;
        private final NodeInstance node;
        private final Grabbable grabbable;
        /**
         * The node whose tank is poured from; with null, pour does nothing and the grab only
         * carries.
         */
        private final NodeInstance source;

        /** When and where it was picked up — what tells a click from a drag once the button lets go. */
        private final long pressedAt = Util.getMillis();
        /**
         * Compared with the release point in keepAfterRelease.
         */
        private final double pressX, pressY;

        /** Whether the release decided to keep carrying it. */
        private boolean kept;

        /** Tanks that could take the pour, reused each frame. */
        private final List<NodeInstance> candidates = new ArrayList<>();

        private NodeInstance pourTarget;

        /** Station-space horizontal direction the spout points while tilted. */
        private final Vector3f towards = new Vector3f(1, 0, 0);

        /** [0,1] smoothed engagement — the held object settling into / out of a pour stance. */
        private float settled;

        /** Where the held piece goes while pouring. */
        private final Vector3f pourPlace = new Vector3f();

        /** Eased tilt-from-vertical, degrees. */
        private float tilt;

        /** Angular velocity of the tilt, degrees per second. */
        private float tipSpeed;

        /** The piece's own spin about up, in degrees, that aims the spout. */
        private float turn;

        /** The flow the player asked for with the wheel. */
        private float flowAsked = FLOW_DEFAULT;

        /** The flow poured this frame. */
        private float flow;

        private boolean running;

        /** Time since the last pour portion was sent. */
        private float pourClock;

        /** Units of pour accrued but not yet sent — applied as whole units. */
        private float pourDebt;

        /** Throttle for the pour sound. */
        private float soundClock;

        /** Where the held piece is gripped, in its own space. */
        private final Vector3f grip;

        /**
         * The grip defaults to the collider's centre, or the origin without a collider; node.grab
         * starts the piece at the cursor at once.
         */
        NodeGrab(ClientStation station, NodeInstance node, Grabbable grabbable, double x, double y)
        {
            this.station = station;
            this.node = node;
            this.grabbable = grabbable;
            this.source = node.pourer();
            this.pressX = x;
            this.pressY = y;
            Box box = node.collider();
            this.grip = grabbable.grip()
                    .map(Vector3f::new)
                    .orElseGet(() -> box == null ? new Vector3f()
                            : new Vector3f(box.from()).add(box.to()).mul(0.5f));
            node.grab(heldPlace());
        }

        /** Whether the hold was kept on release. */
        boolean isKept() { return kept; }

        /**
         * Decide whether this release keeps the piece in the hand: with
         * {@link Grabbable.Hold#AUTO} a quick press-and-release keeps it,
         * {@link Grabbable.Hold#CLICK} always does, {@link Grabbable.Hold#DRAG} never.
         */
        boolean keepAfterRelease(double x, double y)
        {
            // Example with AUTO: released after 150 ms and 3 px away, the piece stays in the hand
            // and release returns without finishing; the next press ends it. At 300 ms or 6 px it
            // drops.
            boolean click = Util.getMillis() - pressedAt < QUICK_CLICK_MS
                    && Math.hypot(x - pressX, y - pressY) < CLICK_TRAVEL;
            kept = switch (grabbable.hold())
            {
                case AUTO -> click;
                case CLICK -> true;
                case DRAG -> false;
            };
            return kept;
        }

        /** Step the asked-for flow by one notch. */
        void scroll(double amount)
        {
            // Only the sign counts: each event moves one 0.15 notch whatever its size. From 0.7
            // three notches up give 0.85, 1.0, 1.0.
            flowAsked = Mth.clamp(flowAsked + (float) Math.signum(amount) * FLOW_NOTCH, FLOW_MIN, 1f);
        }

        /** How the targeted tank's fill meters, for the overlay — {@code null} when nothing is targeted. */
        Meter meter()
        {
            // pourTarget is only set by pour, which returns early without a source, so source is
            // present when a target is.
            if (pourTarget == null || !station.scene().definition().pouring().meter()) return null;
            TankBinding to = pourTarget.definition().tank().orElseThrow();
            TankSpec spec = station.type().schema().tanks().get(to.tank());
            if (spec == null || spec.capacity() <= 0) return null;
            // Fill is amount over capacity capped at 1; the colour keeps the liquid's low 24 bits.
            float fill = Math.min(1f, (float) station.state().getTank(to.tank()).amount() / spec.capacity());
            return new Meter(fill, source.liquid().color() & 0xFFFFFF);
        }

        private boolean isPartOfHeld(NodeInstance other)
        {
            // Walks the parent chain, so the held node and all its children count as part of it
            // and are never pour targets or contacts.
            for (NodeInstance at = other; at != null; at = at.parent())
                if (at == node) return true;
            return false;
        }

        /**
         * The pour: find the tank under the cursor, move the spout over it and
         * tilt until the liquid head over the spout gives the asked-for flow.
         */
        private void pour(float dt)
        {
            // Must run once per frame before the carry place is used, since it updates settled and
            // pourPlace.
            if (source == null) return;
            TankBinding from = source.definition().tank().orElseThrow();
            NodeInstance target = findTarget(from);
            // Switching targets first ends the old pour event and drops undelivered debt, and
            // chooses the spout direction only then, so the side does not flip while the same tank
            // stays targeted.
            if (target != pourTarget)
            {
                stopRunning();
                pourTarget = target;
                if (target != null) chooseDirection(target);
            }

            // settled climbs toward 1 while a target exists and falls toward 0 without one; the
            // flow gates below read it.
            settled = Easing.approach(settled, target != null ? 1f : 0f, 0.07f, dt);
            if (target == null)
            {
                // nothing in reach: the piece rights itself
                flow = 0;
                // Rights itself at 240 degrees a second: from 60 degrees it is upright after 0.25
                // s.
                tilt = Math.max(0, tilt - RIGHT_SPEED * dt);
                tipSpeed = 0;
                turn = Easing.approach(turn, 0, 0.08f, dt);
                node.setTilt(tiltAxis(), tilt, turn);
                return;
            }

            // Measured in the source's own tilted space, so tipping raises the liquid over the
            // spout.
            float head = liquidOverSpout(from); // local units above the spout; negative when below
            float scale = headScale(from);
            placeSpout(target, from, head);
            turn = spoutTurn(from);

            // A dry source or full target still calls run with zero flow, so a running pour sends
            // its stop event.
            if (isDone(target, from))
            {
                flow = 0;
                tipSpeed = 0;
                tilt = Math.max(0, tilt - RIGHT_SPEED * dt);
                node.setTilt(tiltAxis(), tilt, turn);
                run(target, from, dt);
                return;
            }

            // tilt until the head matches the asked-for flow
            if (settled > 0.4f)
            {
                // The asked-for head is scale × flowAsked. Example: scale 0.8, asked 0.7, head
                // 0.1: (0.56 - 0.1) × 70 = 32.2 degrees a second forward; a head above the asked
                // one tips back. Tilt stays between 0 and the tank's pour angle.
                float wanted = Mth.clamp((scale * flowAsked - head) * TIP_RESPONSE,
                        -TIP_SPEED, TIP_SPEED);
                tipSpeed = Easing.approach(tipSpeed, wanted, 0.05f, dt);
                tilt = Mth.clamp(tilt + tipSpeed * dt, 0, from.pourAngle());
            }
            node.setTilt(tiltAxis(), tilt, turn);

            // Example: head 0.56 over scale 0.8 gives flow 0.7, the asked-for amount; a head at or
            // under the spout gives none.
            flow = head > 0 ? Math.min(1f, head / scale) : 0;
            // Within a degree of the pour angle the flow is at least 0.45 of what was asked, so a
            // tank too low to build head still pours.
            if (tilt >= from.pourAngle() - 1f) flow = Math.max(flow, FLOW_AT_LIMIT * flowAsked);
            // The liquid only runs once the piece has mostly settled over the target.
            if (settled < 0.6f) flow = 0;

            run(target, from, dt);
        }

        /** Whether this pour has nothing left to give or nowhere left to put. */
        private boolean isDone(NodeInstance target, TankBinding from)
        {
            TankBinding to = target.definition().tank().orElseThrow();
            TankSpec spec = station.type().schema().tanks().get(to.tank());
            // A missing target spec counts as done.
            return station.state().getTank(from.tank()).isEmpty()
                    || spec == null
                    || station.state().getTank(to.tank()).amount() >= spec.capacity();
        }

        /** Stream, deliver whole portions, and play the pour sound — while the held spout runs. */
        private void run(NodeInstance target, TankBinding from, float dt)
        {
            // Pour events are sent only when the running state changes, not each frame.
            boolean now = flow > 0;
            if (now != running)
            {
                running = now;
                station.onEvent(new SceneEvent.Pour(source.id(), target.id(), now));
            }
            if (!now) return;
            station.pourStreams().feed(source, target, flow);

            // the amount accrues at the slower tank's pour rate, scaled by the flow
            TankBinding to = target.definition().tank().orElseThrow();
            TankSpec fromSpec = station.type().schema().tanks().get(from.tank());
            TankSpec toSpec = station.type().schema().tanks().get(to.tank());
            if (fromSpec == null || toSpec == null) return;

            // Example: rates 20 and 30, flow 0.5: 10 units a second, about 1 unit built up per 0.1
            // s step. Only whole units are sent; the fraction stays in the debt for the next step.
            pourDebt += Math.min(fromSpec.pourRate(), toSpec.pourRate()) * flow * dt;
            pourClock += dt;
            // Subtracting the step rather than zeroing keeps the leftover time, so the send rate
            // averages one per 0.1 s.
            if (pourClock >= POUR_STEP)
            {
                pourClock -= POUR_STEP;
                int amount = (int) pourDebt;
                if (amount > 0)
                {
                    pourDebt -= amount;
                    station.perform(new StationAction.Pour(from.tank(), to.tank(), amount));
                }
            }

            // the sound follows the flow and the target's fill
            soundClock -= dt;
            if (soundClock <= 0)
            {
                // Replayed every 0.45 s, pitched by the flow and how full the target is.
                soundClock = 0.45f;
                UiSounds.pour(target.worldPosition(), flow, target.liquid().fraction());
            }
        }

        private void stopRunning()
        {
            // The old target's stop event is only needed if liquid was running to it.
            if (running && pourTarget != null)
                station.onEvent(new SceneEvent.Pour(source.id(), pourTarget.id(), false));
            running = false;
            // Undelivered fractional debt is dropped on every stop or target change.
            pourDebt = 0;
        }

        /**
         * How far the liquid surface stands above the spout, in the source's
         * own space; negative when it is below. The world's up is carried into
         * the node's space as a direction. {@code -1} without a capacity.
         */
        private float liquidOverSpout(TankBinding from)
        {
            Box inner = from.inner();
            TankSpec spec = station.type().schema().tanks().get(from.tank());
            // With no capacity -1 is returned, which pour treats as liquid below the spout.
            if (spec == null || spec.capacity() <= 0) return -1f;
            float cx = (inner.from().x() + inner.to().x()) / 2;
            float cy = (inner.from().y() + inner.to().y()) / 2;
            float cz = (inner.from().z() + inner.to().z()) / 2;
            // Inverting the source matrix and carrying world up through it as a direction gives up
            // in the tank's own tilted space.
            Vector3f up = source.matrix()
                    .invert(new Matrix4f())
                    .transformDirection(new Vector3f(0, 1, 0))
                    .normalize();
            float fill = Math.min(1f, (float) station.state().getTank(from.tank()).amount()
                    / spec.capacity());
            // LiquidVolume.level gets the inner box's half-extents, that up and the fill fraction,
            // and gives the surface height from the inner centre along up.
            float level = LiquidVolume.level((inner.to().x() - inner.from().x()) / 2,
                    (inner.to().y() - inner.from().y()) / 2, (inner.to().z() - inner.from().z()) / 2,
                    up.x, up.y, up.z, fill);
            Vector3fc spout = from.spout().orElseThrow();
            // The spout's height along up, measured from the same centre, is subtracted, leaving
            // the head above it.
            return level - up.dot(spout.x() - cx, spout.y() - cy, spout.z() - cz);
        }

        /** The head, in local units, that counts as full flow — a share of the tank's inner height, at least 0.8. */
        private float headScale(TankBinding from)
        {
            // Example: an inner height of 10 gives 1.2; one of 4 would give 0.48 and is raised to
            // 0.8.
            return Math.max(0.8f, (from.inner().to().y() - from.inner().from().y()) * 0.12f);
        }

        /**
         * The tank a pour reaches for. Each candidate is an upright segment
         * from its bottom to above its mouth; the one the cursor ray passes
         * nearest, relative to its reach, wins.
         */
        private NodeInstance findTarget(TankBinding from)
        {
            // candidates is rebuilt on every call, so the overlay sees only this frame's
            // acceptable tanks.
            candidates.clear();
            StationRay ray = stationRay(station, mouseX, mouseY);
            Vector3f dir = new Vector3f(ray.direction()).normalize();
            NodeInstance best = null;
            float bestShare = Float.MAX_VALUE;

            for (NodeInstance other : station.scene().nodes())
            {
                // Tanks that are hidden or part of the held piece are skipped before accepts runs.
                if (other.definition().tank().isEmpty() || !other.isVisible() || isPartOfHeld(other)) continue;
                boolean current = other == pourTarget;
                if (!accepts(other.definition().tank().orElseThrow(), current)) continue;
                candidates.add(other);

                TankBinding tank = other.definition().tank().orElseThrow();
                // box holds min x, y, z then max x, y, z; the segment stands at its centre in x
                // and z.
                float[] box = bounds(other, tank.inner());
                float x = (box[0] + box[3]) / 2;
                float z = (box[2] + box[5]) / 2;
                // The mouth is taken as the higher of the inner box's top and the transformed
                // mouth point, and the segment reaches pourHeight plus ZONE_HEADROOM above it.
                float mouth = Math.max(box[4],
                        other.matrix().transformPosition(tank.mouth()).y);
                float deck = mouth + from.pourHeight() + ZONE_HEADROOM;

                float reach = Math.max(box[3] - box[0], box[5] - box[2]) / 2 + from.pourRange();
                float distance = rayToUpright(ray.origin(), dir, x, box[1], deck, z);
                // Example: reach 5 and the ray passing 6 away gives 1.2 and is rejected, but for
                // the current target the reach is 6.75 and 6 gives about 0.89, so it stays. The
                // lowest share wins.
                float share = distance / (reach * (current ? ZONE_STICKY : 1f));
                if (share > 1f || share >= bestShare) continue;
                bestShare = share;
                best = other;
            }
            return best;
        }

        /** Distance from a ray to the vertical segment {@code (x, y0..y1, z)} — 0 when the line runs through it. */
        private static float rayToUpright(Vector3fc origin, Vector3fc dir, float x, float y0, float y1, float z)
        {
            // Closest approach between the ray, for t at or past zero, and the segment from y0 to
            // y1 with s from 0 to 1; the direction must be of unit length, as findTarget
            // normalises it.
            float span = y1 - y0;
            float px = origin.x() - x;
            float py = origin.y() - y0;
            float pz = origin.z() - z;
            float a = dir.y() * span;
            float b = dir.x() * px + dir.y() * py + dir.z() * pz;
            float c = span * py;
            float denom = span * span - a * a;
            // A vertical ray makes the denominator vanish; the segment's bottom is then used.
            float s = denom > 1e-5f ? Mth.clamp((c - b * a) / denom, 0, 1) : 0;
            // Points behind the ray's origin are not used: t is clamped at zero.
            float t = Math.max(0, a * s - b);
            float dx = px + dir.x() * t;
            float dy = py + dir.y() * t - span * s;
            float dz = pz + dir.z() * t;
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        /**
         * Which way the spout points: sideways to the view, on the side that
         * leads from the held piece toward the target's mouth.
         */
        private void chooseDirection(NodeInstance target)
        {
            // Built from the camera-to-mouth line so the spout points sideways on screen, where
            // the stream is seen from the side.
            Vector3f mouth = target.matrix().transformPosition(
                    target.definition().tank().orElseThrow().mouth());
            Vector3fc holder = node.carryPosition();
            Vector3f view = new Vector3f(mouth).sub(stationRay(station, mouseX, mouseY).origin);
            // Rotating the horizontal view by 90 degrees gives the side direction; looking
            // straight down leaves it zero, so it falls back to +x.
            towards.set(-view.z, 0, view.x);
            if (towards.lengthSquared() < 1e-6f) towards.set(1, 0, 0);
            towards.normalize();
            // Flipped when needed so it points from the held piece toward the target mouth.
            if (towards.dot(mouth.x - holder.x(), 0, mouth.z - holder.z()) < 0) towards.negate();
        }

        /** The horizontal axis the held piece tilts about to pour toward {@link #towards}. */
        private Vector3f tiltAxis()
        {
            // The horizontal vector perpendicular to towards, used as the axis node.setTilt turns
            // about.
            return new Vector3f(towards.z, 0, -towards.x);
        }

        /**
         * Where the held piece should be so its spout sits above the target's
         * mouth: nudged toward the hand, pulled back clear of the rims when
         * the head is low, and never below the work plane.
         */
        private void placeSpout(NodeInstance target, TankBinding from, float head)
        {
            // goal is where the spout should be: pourHeight above the target mouth.
            TankBinding to = target.definition().tank().orElseThrow();
            Vector3f goal = target.matrix().transformPosition(to.mouth())
                    .add(0, from.pourHeight(), 0);
            // follow the hand a little, at most 0.6 units either way
            Vector3f hand = heldPoint();
            if (hand != null)
            {
                // Example: the hand 4 units right of the goal shifts it 0.24; anything past 10
                // units is capped at 0.6.
                float dx = Mth.clamp((hand.x - goal.x) * 0.06f, -0.6f, 0.6f);
                float dz = Mth.clamp((hand.z - goal.z) * 0.06f, -0.6f, 0.6f);
                goal.add(dx, 0, dz);
            }

            Vector3f own = node.matrix().getTranslation(new Vector3f());
            Vector3f spout = PourStreams.spout(source).sub(own);
            float[] src = bounds(source, from.inner());
            float[] dst = bounds(target, to.inner());
            // Half the two inner widths plus 0.6: how far back the spout goes to clear both rims
            // when the head is low.
            float clear = (Math.max(src[3] - src[0], src[5] - src[2])
                    + Math.max(dst[3] - dst[0], dst[5] - dst[2])) / 2 + 0.6f;
            // with no head over the spout, the piece waits back, clear of both rims
            float drop = from.inner().to().y() - from.inner().from().y();
            // Example: an inner drop of 10 and a head of -3.5 give 0.5, backing off by half of
            // clear; any positive head gives 0, and -7 or lower gives the whole distance.
            float trip = Mth.clamp(-head / (drop * 0.7f), 0, 1);
            goal.fma(-clear * trip, towards);
            // spout is the spout's offset from the node origin, so this bound keeps the origin at
            // least 0.5 above the work plane.
            goal.y = Math.max(goal.y,
                    station.scene().definition().workPlane() + spout.y + 0.5f);

            pourPlace.set(goal).sub(spout); // the piece's origin that brings the spout to the goal
        }

        /** The spin, in degrees, that turns an off-centre spout toward {@link #towards}; 0 for a centred spout. */
        private float spoutTurn(TankBinding from)
        {
            Box inner = from.inner();
            Vector3fc spout = from.spout().orElseThrow();
            // The spout's offset from the inner centre in x and z; under 0.5 units it counts as
            // centred and needs no spin.
            float x = spout.x() - (inner.from().x() + inner.to().x()) / 2;
            float z = spout.z() - (inner.from().z() + inner.to().z()) / 2;
            if (Math.hypot(x, z) < 0.5) return 0; // a middle mouth needs no aim

            Quaternionf rotation = Transform.toQuaternion(
                    node.definition().transform().rotation(), new Quaternionf());
            // towards is brought into the node's rest rotation, so the spin is relative to how the
            // piece is defined, not how it is tilted now.
            Vector3f spoutLocal = rotation.invert()
                    .transform(new Vector3f(towards));
            // The difference between the two headings, wrapped into the -180 to 180 degree range.
            return Mth.wrapDegrees((float) Math.toDegrees(
                    Math.atan2(spoutLocal.x, spoutLocal.z) - Math.atan2(x, z)));
        }

        /** Where the cursor holds the piece: on its grab plane, or on the carry surface; {@code null} when missed. */
        private Vector3f heldPoint()
        {
            SceneDefinition scene = station.scene().definition();
            StationRay ray = stationRay(station, mouseX, mouseY);
            // A grab plane of its own wins over the scene's carry surface.
            return grabbable.plane().isPresent()
                    ? grabbable.plane().orElseThrow().intersect(ray.origin(), ray.direction())
                    : onCarrySurface(ray, scene, node.id(), grabbable.lift());
        }

        private Vector3f heldPlace()
        {
            Vector3f point = heldPoint();
            // A missed ray leaves the piece at its home position rather than nowhere.
            if (point == null) return node.homePosition();
            // the grip point sits on the cursor
            return point.sub(node.matrix().transformDirection(new Vector3f(grip)));
        }

        /** Whether the source's liquid may go into [to]; a full or dry pair is only kept while it is the current target. */
        private boolean accepts(TankBinding to, boolean current)
        {
            TankBinding from = source.definition().tank().orElseThrow();
            TankSpec toSpec = station.type().schema().tanks().get(to.tank());
            TankContents contents = station.state().getTank(from.tank());
            // Pouring into the same tank or a tank without a spec is never allowed.
            if (toSpec == null || to.tank().equals(from.tank())) return false;
            // A dry source or full target drops out as a candidate, except that the current target
            // stays so the pour can end cleanly.
            if (!current && (contents.isEmpty() || station.state().getTank(to.tank()).amount() >= toSpec.capacity()))
                return false;
            // Every portion must suit the target; an empty source passes here vacuously, but only
            // the current target gets that far.
            return contents.portions().stream().allMatch(portion -> toSpec.accepts().test(portion.liquid()));
        }

        @Override public void drag(double x, double y) { }

        @Override public void frame()
        {
            // Uses frameDt from frameFromRenderer, so this frame must follow one there.
            pour(frameDt);
            // the piece blends from the hand's place to the pour place as it settles
            Vector3f place = heldPlace();
            // At settled 0.5 the piece sits halfway between the hand's place and the pour place;
            // at 1 it is fully over the target.
            node.carryTo(settled > 0.001f ? place.lerp(pourPlace, settled) : place);
            contacts();
        }

        /** The nodes the held piece currently overlaps, reported to the scene as they change. */
        private final Set<NodeInstance> touching = new HashSet<>();

        /** Where the held piece was last frame, for the contact speed. */
        private final Vector3f lastAt = new Vector3f(Float.NaN, 0, 0);

        private void contacts()
        {
            Box touchingPart = grabbable.contact().orElse(node.collider());
            if (touchingPart == null) return;
            Vector3f at = new Vector3f(node.carryPosition());
            // Zero on the first frame, flagged by the NaN x, and when dt is zero, so no divide by
            // zero reaches the event.
            float speed = Float.isNaN(lastAt.x) || frameDt <= 0 ? 0 : at.distance(lastAt) / frameDt;
            lastAt.set(at);
            float[] held = bounds(node, touchingPart);
            for (NodeInstance other : station.scene().nodes())
            {
                if (other.collider() == null || !other.isVisible() || isPartOfHeld(other)) continue;
                float[] box = bounds(other, other.collider());
                // Strict comparisons, so boxes that only touch faces do not count as overlapping.
                boolean in = held[0] < box[3] && held[3] > box[0]
                        && held[1] < box[4] && held[4] > box[1]
                        && held[2] < box[5] && held[5] > box[2];
                // The set makes each node report once on entering and once on leaving, not every
                // frame.
                if (in && touching.add(other))
                    station.onEvent(new SceneEvent.Contact(node.id(), other.id(), true, speed));
                else if (!in && touching.remove(other))
                    station.onEvent(new SceneEvent.Contact(node.id(), other.id(), false, speed));
            }
        }

        /** The station-space box a part occupies — every corner pushed through the node's matrix, because the node may be turned. */
        private static float[] bounds(NodeInstance node, Box part)
        {
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            Vector3fc from = part.from();
            Vector3fc to = part.to();
            for (int corner = 0; corner < 8; corner++)
            {
                // Bits 1, 2 and 4 of the corner number choose to or from on x, y and z; corner 5
                // is (to.x, from.y, to.z).
                Vector3f point = node.matrix().transformPosition(new Vector3f(
                        (corner & 1) == 0 ? from.x() : to.x(),
                        (corner & 2) == 0 ? from.y() : to.y(),
                        (corner & 4) == 0 ? from.z() : to.z()));
                box[0] = Math.min(box[0], point.x);
                box[1] = Math.min(box[1], point.y);
                box[2] = Math.min(box[2], point.z);
                box[3] = Math.max(box[3], point.x);
                box[4] = Math.max(box[4], point.y);
                box[5] = Math.max(box[5], point.z);
            }
            return box;
        }

        @Override public void release()
        {
            // The drop target is read before letGo and may be null; the held node itself never
            // counts.
            String target = hovered != null && hovered != node ? hovered.id() : null;
            letGo();
            // stay is passed on for the node to decide whether it remains where released.
            node.release(grabbable.stay());
            UiSounds.setDown(node.worldPosition());
            station.onEvent(new SceneEvent.Release(node.id(), target));
        }

        /** Cancel the grab — unlike {@link #release}, no release event is sent. */
        @Override public void cancel()
        {
            // The node is released without stay, and no set-down sound or Release event is sent.
            letGo();
            node.release(false);
        }

        private void letGo()
        {
            // Ends any running pour event and drops debt before the tilt is reset to upright.
            stopRunning();
            pourTarget = null;
            candidates.clear();
            node.setTilt(tiltAxis(), 0, 0);
        }

        @Override public Presence presence()
        {
            // The tilt axis scaled by the tilt in degrees carries both in one vector.
            Vector3f tipped = tiltAxis().mul(tilt);
            // Presence has no slot or stack here, so -1 and EMPTY; the pour target is only named
            // while liquid runs.
            return new Presence(node.id(), -1, ItemStack.EMPTY, new Vector3f(node.carryPosition()),
                    new Vector3f(node.lean()), tipped, turn,
                    pourTarget == null || flow <= 0 ? "" : pourTarget.id(), flow);
        }
    }

    private final class ControlDrag implements Gesture
    {
        private final ClientStation station;
        private final NodeInstance node;
        private final ControlBinding control;
        private final ControlSpec spec;

        /** Snapshot at grab time — dragging is delta-based, not jump-to-cursor. */
        private final float startFraction;
        private final double startX, startY;

        /** Screen px for the node's full axis travel, for sliders. */
        private final Vector2f screenAxis;

        /** Centre for circular knob motion, or null for linear drag. */
        private Vector2f circular;
        private float lastAngle;

        /**
         * +1 if a CCW angular drag should increase the value as seen by the
         * player facing the model — computed once at grab time so it doesn't
         * thrash when the knob turns and the axis tips around the view plane.
         */
        private float handedness = 1f;
        private float turned; // accumulated signed degrees

        private long lastSent;
        private float sent;

        ControlDrag(ClientStation station, NodeInstance node,
                    ControlBinding control, ControlSpec spec, double x, double y)
        {
            this.station = station;
            this.node = node;
            this.control = control;
            this.spec = spec;
            // The fraction and the last sent value both start from the station's current value, so
            // flush sends nothing until the drag changes it.
            this.startFraction = spec.fraction(station.state().getControl(control.control()));
            this.startX = x;
            this.startY = y;
            // Only sliders get a screen axis; knobs use the circular path or the linear fallback.
            this.screenAxis = control.type() == ControlBinding.Type.SLIDER ? sliderAxis() : null;
            this.sent = station.state().getControl(control.control());
            // When knobCentre cannot project, circular is null and the knob falls back to linear
            // dragging through KNOB_TRAVEL.
            this.circular = control.type() == ControlBinding.Type.KNOB && control.circular()
                    ? knobCentre() : null;
            if (circular != null)
            {
                // The starting angle around the centre; drag measures each step from the last.
                this.lastAngle = (float) Math.atan2(y - circular.y, x - circular.x);
                this.handedness = handedness();
            }
        }

        /** Screen position of the knob's visual centre (centre of its collider). */
        private Vector2f knobCentre()
        {
            Box box = node.collider();
            // Without a collider the node origin is used as the centre.
            Vector3f centre = box == null ? new Vector3f()
                    : new Vector3f(box.from()).add(box.to()).mul(0.5f);
            Vector3f world = node.matrix().transformPosition(centre);
            return Projector.toScreen(station.toWorld(world.x, world.y, world.z));
        }

        /**
         * +1 or -1: how CCW angular motion around {@code axis} projects onto the
         * direction from the knob centre to the camera. When +1, a CCW screen
         * rotation (with +x right, +y down) increases the value. Sampled once.
         */
        private float handedness()
        {
            // The control axis comes from the rest matrix, so the knob's own current turn does not
            // change the sign.
            Vector3f axis = node.restMatrix().transformDirection(new Vector3f(control.axis()));
            Vector3f centre = node.matrix().transformPosition(new Vector3f());
            // Uses the ray origin at the press point, computed once at grab time.
            Vector3f toCamera = new Vector3f(stationRay(station, startX, startY).origin()).sub(centre);
            return axis.dot(toCamera) >= 0 ? 1f : -1f;
        }

        /** Screen vector the slider spans over its full value range. */
        private Vector2f sliderAxis()
        {
            Matrix4f rest = node.restMatrix();
            Vector3f lo = rest.transformPosition(new Vector3f());
            // The slider's far end is the axis scaled by the range's length, from the rest
            // position.
            Vector3f hi = rest.transformPosition(new Vector3f(control.axis())
                    .mul(control.range()[1] - control.range()[0]));
            Vector2f a = Projector.toScreen(station.toWorld(lo.x, lo.y, lo.z));
            Vector2f b = Projector.toScreen(station.toWorld(hi.x, hi.y, hi.z));
            // With an endpoint off screen or the two under 1 px apart, an 80 px rightward axis is
            // used instead.
            return a == null || b == null || a.distanceSquared(b) < 1 ? new Vector2f(80, 0) : b.sub(a);
        }

        @Override public void drag(double x, double y)
        {
            float fraction;
            if (circular != null)
            {
                // the angle is unstable near the centre — ignore the dead zone
                if (Math.hypot(x - circular.x, y - circular.y) < KNOB_DEAD_ZONE) return;
                float angle = (float) Math.atan2(y - circular.y, x - circular.x);
                float delta = angle - lastAngle;
                // Wraps the step into -π to π: going from 3.1 to -3.1 radians is a small +0.083
                // step, not a whole turn back.
                if (delta > Math.PI) delta -= (float) (Math.PI * 2);
                else if (delta < -Math.PI) delta += (float) (Math.PI * 2);
                lastAngle = angle;
                // delta > 0 is a CCW screen rotation; scaling it by handedness
                // makes "increase" track a CCW twist as seen by the facing player.
                turned += (float) Math.toDegrees(-delta) * handedness;
                float travel = control.range()[1] - control.range()[0];
                // A near-zero range leaves the fraction where it started.
                fraction = Math.abs(travel) < 0.001f ? startFraction
                        : startFraction + turned / travel;
            }
            else if (screenAxis != null)
            {
                // Project the pointer delta onto the slider's screen axis: no
                // jump-to-cursor, and travel along any orientation.
                float along = (float) ((x - startX) * screenAxis.x + (y - startY) * screenAxis.y)
                        / screenAxis.lengthSquared();
                fraction = startFraction + along;
            }
            else
            {
                fraction = startFraction + (float) ((x - startX - (y - startY)) / KNOB_TRAVEL);
            }

            // Applied only locally each event; flush decides when the value is sent.
            setControl(station, node, control, spec, spec.valueAt(Mth.clamp(fraction, 0, 1)), false);
            flush(false);
        }

        /** Throttled trailing send of the dragged value. */
        private void flush(boolean force)
        {
            float value = station.state().getControl(control.control());
            long now = System.currentTimeMillis();
            // Nothing is sent when the value equals the last sent one; force only skips the time
            // gate, so release sends the final value at most once.
            if (value != sent && (force || now - lastSent >= CONTROL_SEND_INTERVAL_MS))
            {
                sent = value;
                lastSent = now;
                station.perform(new StationAction.SetControl(control.control(), value));
            }
        }

        @Override public void frame() { flush(false); }

        @Override public void release() { flush(true); }

        /** A cancelled drag still sends the value it reached. */
        @Override public void cancel() { flush(true); }

        @Override public Presence presence() { return null; }
    }

    /**
     * In updateCarry, a stack with no placing counts as in the world only when its surface point
     * is at least this far from the ray origin.
     */
    private static final float NEAREST_CARRY = 22;
    /**
     * Used in keepAfterRelease with CLICK_TRAVEL: under 220 ms and under 5 px counts as a click.
     */
    private static final long QUICK_CLICK_MS = 220;
    /** Screen pixels a press may move and still count as a click. */
    private static final double CLICK_TRAVEL = 5;

    // ---- mouse -------------------------------------------------------------

    /** Whether the node is a fixed slot — a slot binding that is not a placed piece. */
    private static boolean isFixedSlot(NodeInstance node)
    {
        // Placed pieces also carry a slot binding; the placed check is what tells a fixed slot
        // apart.
        return node.definition().slot().isPresent() && node.placed() == null;
    }

    /** Record the cursor position and the player inventory slot under it. */
    void mouseMoved(double x, double y, int inventorySlot)
    {
        // Every mouse event goes through here first, so hover and targets are judged where the
        // event happened.
        this.mouseX = x;
        this.mouseY = y;
        this.hoveredInventory = inventorySlot;
    }

    /** Click press — act on the slot under the cursor, else control → grabbable → stroke → click on the node. */
    void press(double x, double y, int button, boolean shift, int inventorySlot)
    {
        // Even a press that ends a kept grab updates the cursor first.
        mouseMoved(x, y, inventorySlot);
        ClientStation station = station();
        // a kept grab or a held stroke ends on the next press
        if (gesture instanceof NodeGrab grab && grab.isKept()
                || gesture instanceof Stroke stroke && stroke.held)
        {
            finishGesture();
            return;
        }
        // An inventorySlot of -2 makes the press do nothing at all.
        if (station == null || gesture != null || spreadButton >= 0 || inventorySlot == -2) return;
        // Each press disarms any tweak left from the previous hold.
        tweak = TWEAK_NONE;
        tweakLast = null;
        // a tweak that takes the press must not also reach the node beneath
        if (tweakPress(station, button, shift)) return;
        // Placing is only offered when the press is not over a player inventory slot.
        if (inventorySlot == -1 && pressOnPlacing(station, x, y, button, shift)) return;

        StationAction.Target target = inventorySlot >= 0 ? new StationAction.Target.Inventory(inventorySlot) : null;
        NodeInstance node = null;
        if (target == null)
        {
            // With a held stack only item targets can be picked; empty-handed, any clickable node,
            // except that a shift press passes over stroke nodes.
            boolean holding = !carriedStack().isEmpty();
            // the station may take the carried stack as a whole first
            if (holding && offerCarried(station, button, shift)) return;
            Picked picked = pickAll(station, candidate -> isClickable(candidate)
                    && (holding
                    ? itemTarget(station, candidate.definition()) != null
                    // a shift-press skips stroke nodes
                    : !(shift && candidate.definition().strokes())));
            node = picked.node();
            // A scene inventory slot nearer than the node wins; a node without an item target
            // leaves target null for the node branches below.
            target = picked.inventorySlot() >= 0 ? new StationAction.Target.Inventory(picked.inventorySlot())
                    : node == null ? null : itemTarget(station, node.definition());
        }
        if (target != null)
        {
            clickItem(station, target, button, shift, node);
            return;
        }
        // a menu station hands the carried stack back when the press lands outside its block
        if (station.type().authority() == Authority.MENU && !carriedStack().isEmpty() && inventorySlot == -1
                && outsideBlock(station, x, y))
        {
            MenuSession.get().click(station, null, button, ClickType.PICKUP);
            return;
        }
        // With putAway set, a right press that hit no target sends the stack away.
        if (button == 1 && !carriedStack().isEmpty() && station.scene().definition().putAway())
        {
            station.putAwayCarried();
            return;
        }
        // Node actions need an empty hand; in order, a control, a grabbable, a stroke node, then a
        // plain click event.
        if (node != null && carriedStack().isEmpty())
        {
            NodeDefinition definition = node.definition();
            if (definition.control().isPresent())
            {
                startControl(station, node, definition.control().get(), x, y);
            }
            else if (definition.grabbable().isPresent())
            {
                gesture = new NodeGrab(station, node, definition.grabbable().get(), x, y);
                UiSounds.grab(node.worldPosition());
                station.onEvent(new SceneEvent.Grab(node.id()));
            }
            else if (definition.strokes())
            {
                gesture = new Stroke(station, node, button, false);
            }
            else
            {
                station.onEvent(new SceneEvent.Click(node.id(), button));
            }
        }
    }

    /** Offer the carried stack to the enabled node under the cursor; whether the station took it. */
    private boolean offerCarried(ClientStation station, int button, boolean shift)
    {
        // Wider than isClickable: any enabled non-trigger node may take the stack, even one with
        // no slot.
        NodeInstance node = pickAll(station, candidate -> candidate.isEnabled()
                && !candidate.definition().trigger()).node();
        if (node == null) return false;
        return station.itemClick(node.id(), carriedStack(), button, shift);
    }

    /** Where the cursor meets the flat plane at {@code height}, in station space; empty when the ray misses it. */
    public Optional<Vector3f> cursorOn(ClientStation station, float height)
    {
        // Uses the last recorded cursor, not a fresh one.
        return planeAt(stationRay(station, mouseX, mouseY), height);
    }

    /**
     * Where a pointer at ({@code x},{@code y}) normalised to the gui lands on a
     * flat plane at {@code height}.
     */
    public Optional<Vector3f> screenOn(ClientStation station, float x, float y, float height)
    {
        Minecraft minecraft = Minecraft.getInstance();
        // x and y are fractions of the gui size: 0.5, 0.5 is the screen centre.
        return planeAt(stationRay(station, x * minecraft.getWindow().getGuiScaledWidth(),
                y * minecraft.getWindow().getGuiScaledHeight()), height);
    }

    private static Optional<Vector3f> planeAt(StationRay ray, float height)
    {
        // Example: origin y 20, direction y -0.5, plane at 0: t = 40. A parallel ray gets t = -1
        // and, with a plane behind, yields nothing.
        float t = Math.abs(ray.direction.y) < 1e-5f ? -1 : (height - ray.origin.y) / ray.direction.y;
        return t <= 0
                ? Optional.empty()
                : Optional.of(new Vector3f(ray.direction).mul(t).add(ray.origin));
    }

    /** Where the pointer meets the plane at {@code height} in the node's own pick space; empty when the ray runs parallel or away. */
    public Optional<Vector3f> pointerOn(ClientStation station, NodeInstance node, float height)
    {
        StationRay ray = stationRay(station, mouseX, mouseY);
        // The ray is carried into the node's pick space, so height is measured in that space, not
        // the station's.
        Matrix4f inverse = new Matrix4f(node.pickMatrix()).invert();
        Vector3f origin = inverse.transformPosition(new Vector3f(ray.origin));
        Vector3f direction = inverse.transformDirection(new Vector3f(ray.direction));
        float t = Math.abs(direction.y) < 1e-5f ? -1 : (height - origin.y) / direction.y;
        return t <= 0 ? Optional.empty() : Optional.of(new Vector3f(direction).mul(t).add(origin));
    }

    /**
     * A press in a scene with placing: shove a placed piece (only when the
     * scene runs physics), place or turn the carried stack, or turn a placed
     * piece with the right button.
     *
     * @return {@code true} when this code owns the press
     */
    private boolean pressOnPlacing(ClientStation station, double x, double y, int button, boolean shift)
    {
        // Scenes without placing options never own the press here.
        if (Placer.options(station) == null) return false;
        // A shove needs an empty hand, a plain left press and a running simulation, and only a
        // placed piece with a pose is shoved.
        if (carriedStack().isEmpty() && button == 0 && !shift && station.scene().physics() != null)
        {
            NodeInstance pushed = pickAll(station, this::isClickable).node();
            if (pushed != null && pushed.placed() != null && pushed.placed().pose() != null)
            {
                gesture = new Shove(station, pushed, x, y);
                return true;
            }
        }
        if (!carriedStack().isEmpty())
        {
            // Without a preview the held stack falls through to ordinary slot clicks.
            if (placer.preview() == null) return false;
            // right turns the carried preview, left puts it down
            if (button == 1) gesture = new Turn(station, null, x, y);
            else placeCarried(station);
            return true;
        }
        // right-press turns a placed piece
        NodeInstance node = button == 1 ? pickAll(station, this::isClickable).node() : null;
        if (node != null && node.placed() != null)
        {
            gesture = new Turn(station, node, x, y);
            return true;
        }
        return false;
    }

    private void placeCarried(ClientStation station)
    {
        // The pose is read before place runs, so the sound plays where the stack went down.
        ItemPose pose = placer.preview();
        if (!placer.place(station, carriedStack())) return;
        UiSounds.putDown(station.toWorld(pose.x(), pose.y(), pose.z()));
    }

    /** Click a slot target: shift-move, gather on a double click, start a spread with a held stack, or pick up. */
    private void clickItem(ClientStation station, StationAction.Target target, int button,
                           boolean shift, NodeInstance node)
    {
        ItemStack carried = carriedStack();
        long now = Util.getMillis();
        // Equality and button must both match; the recorded values are updated at once, so the
        // next press compares against this one.
        boolean doubleClick = target.equals(lastClicked) && button == lastButton
                && now - lastClickTime < DOUBLE_CLICK_MS;
        lastClicked = target;
        lastButton = button;
        lastClickTime = now;

        // Sounds come from the node, or the station centre for slots without one.
        Vec3 at = node == null ? station.center() : node.worldPosition();
        // an empty-handed shift-click on an inventory slot goes to the station first
        if (shift && target instanceof StationAction.Target.Inventory inventory
                && carried.isEmpty() && station.inventoryShiftClick(inventory.index(), itemAt(station, target)))
            return;
        if (shift)
        {
            if (station.perform(new StationAction.Click(target, button, StationAction.ClickKind.QUICK_MOVE)))
                UiSounds.pickUp(at);
        }
        else if (doubleClick && button == 0 && !carried.isEmpty()
                && !(target instanceof StationAction.Target.Output))
        {
            station.perform(new StationAction.Click(target, 0, StationAction.ClickKind.PICKUP_ALL));
            lastClicked = null; // a triple click is not two double clicks
        }
        else if (!carried.isEmpty() && !(target instanceof StationAction.Target.Output))
        {
            spreadButton = button;
            spreadMouseButton = button;
            spreadTargets.clear();
            spreadTargets.add(target);
        }
        else
        {
            // picking up a placed piece remembers its pose for the put-down
            boolean had = !itemAt(station, target).isEmpty();
            if (had && node != null && node.placed() != null && node.placed().pose() != null)
                placer.adopt(node.placed().stack(), node.placed().pose());
            if (station.perform(new StationAction.Click(target, button, StationAction.ClickKind.PICKUP)) && had)
            {
                UiSounds.pickUp(at);
                snapCarryTo(station, target, node);
                // A pickup always arms a potential cross-slot drag — capture the source
                // and where the button went down. A tiny press-and-release just leaves
                // the stack in hand; moving the cursor a real distance carries it to the
                // slot under the release. The distance gate lives on release, where the
                // cursor position is fresh.
                dragFrom = target;
                dragButton = button;
                dragX = mouseX;
                dragY = mouseY;
            }
        }
    }

    /** Whether the cursor ray misses the station's block, padded by one unit on each side. */
    private static boolean outsideBlock(ClientStation station, double x, double y)
    {
        StationRay ray = stationRay(station, x, y);
        // The block spans 0 to 16 in station units; a unit of padding on each side makes the box
        // -1 to 17.
        float lo = -1, hi = 17;
        float near = Float.NEGATIVE_INFINITY, far = Float.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++)
        {
            float origin = ray.origin().get(axis);
            float dir = ray.direction().get(axis);
            if (Math.abs(dir) < 1e-6f)
            {
                // A ray parallel to an axis misses outright when its origin lies outside that
                // axis's slab.
                if (origin < lo || origin > hi) return true;
            }
            else
            {
                float ta = (lo - origin) / dir;
                float tb = (hi - origin) / dir;
                near = Math.max(near, Math.min(ta, tb));
                far = Math.min(far, Math.max(ta, tb));
            }
        }
        // far below the nearer of near and zero means the ray misses the box or meets it only
        // behind the camera.
        return far < Math.max(near, 0);
    }

    /**
     * The player's inventory keys over a menu-backed station's slot: with an
     * empty hand the swap-offhand and hotbar keys swap the hovered slot; over
     * an item, the pick key clones and the drop key throws. Returns whether
     * the key was consumed.
     */
    boolean menuKey(int keyCode, int scanCode, boolean control)
    {
        ClientStation station = station();
        LocalPlayer player = Minecraft.getInstance().player;
        if (station == null || player == null) return false;
        if (station.type().authority() != Authority.MENU || gesture != null) return false;
        // A player slot wins over the hovered node; neither means the key is not consumed.
        StationAction.Target target = hoveredInventory >= 0 ? new StationAction.Target.Inventory(hoveredInventory)
                : hovered != null ? itemTarget(station, hovered.definition()) : null;
        if (target == null) return false;

        Options options = Minecraft.getInstance().options;
        MenuSession menu = MenuSession.get();

        // swapping needs an empty hand
        if (carriedStack().isEmpty())
        {
            // Swaps need an empty hand; the offhand key and each hotbar key send SWAP with their
            // own button numbers.
            if (options.keySwapOffhand.matches(keyCode, scanCode))
            {
                menu.click(station, target, 40, ClickType.SWAP);
                return true;
            }
            for (int slot = 0; slot < 9; slot++)
                if (options.keyHotbarSlots[slot].matches(keyCode, scanCode))
                {
                    menu.click(station, target, slot, ClickType.SWAP);
                    return true;
                }
        }

        // pick and drop only mean something with an item under the cursor
        if (!itemAt(station, target).isEmpty())
        {
            if (options.keyPickItem.matches(keyCode, scanCode)) { menu.click(station, target, 2, ClickType.CLONE); return true; } // copy
            if (options.keyDrop.matches(keyCode, scanCode))
            {
                // drop one, or the whole stack with control held
                menu.click(station, target, control ? 1 : 0, ClickType.THROW);
                return true;
            }
        }
        return false;
    }

    /**
     * The pick button over a station: with a held stack it starts a spread
     * that fills matching slots; on a menu station it clones the hovered
     * stack. Returns whether the button was consumed.
     */
    boolean menuPick(int button)
    {
        ClientStation station = station();
        if (station == null || gesture != null) return false;
        // Only the button bound to pick counts, so other mouse buttons fall through.
        if (!Minecraft.getInstance().options.keyPickItem.matchesMouse(button)) return false;

        StationAction.Target target = targetUnderCursor(station);
        boolean menu = station.type().authority() == Authority.MENU;

        // An existing spread or an output blocks a new pick-button spread, as does a slot holding
        // a different item.
        if (target != null && !(target instanceof StationAction.Target.Output) && !carriedStack().isEmpty()
                && spreadButton < 0)
        {
            ItemStack there = itemAt(station, target);
            if (there.isEmpty() || ItemStack.isSameItemSameComponents(there, carriedStack()))
            {
                boolean creative = Minecraft.getInstance().player != null
                        && Minecraft.getInstance().player.getAbilities().instabuild;
                // In creative on a menu station the spread fills every slot to the maximum;
                // elsewhere it splits evenly.
                spreadButton = menu && creative ? CLONE_SPREAD : 0; // a creative menu fills to the stack's max
                // Recording the pick button sends the release to the branch that only acts across
                // several slots.
                spreadMouseButton = button;
                spreadTargets.clear();
                spreadTargets.add(target);
                return true;
            }
        }

        // With no spread started, a menu station clones the hovered item.
        if (menu && target != null && !itemAt(station, target).isEmpty())
        {
            MenuSession.get().click(station, target, 2, ClickType.CLONE);
            return true;
        }
        return false;
    }

    /** The mouse wheel over a slot while a stack is held: down puts one into the slot, up takes one from it into the hand. */
    private boolean wheelWithStack(ClientStation station, double amount)
    {
        StationAction.Target target = targetUnderCursor(station);
        ItemStack carried = carriedStack();
        if (target == null || target instanceof StationAction.Target.Output) return false;
        ItemStack there = itemAt(station, target);
        boolean same = !there.isEmpty() && ItemStack.isSameItemSameComponents(there, carried);

        // One wheel event moves at most one item whatever its amount, and a down step is consumed
        // even when the slot is full.
        if (amount < 0) // down — one into the slot
        {
            if ((there.isEmpty() || same && there.getCount() < there.getMaxStackSize())
                    && station.perform(new StationAction.Click(target, 1, StationAction.ClickKind.PICKUP)))
                UiSounds.putDown(station.pos().getCenter());
            return true;
        }

        // Up — take one. The held stack is parked in a free inventory slot,
        // the pile is taken, one is dropped onto the parked stack, the rest
        // goes back, and the parked stack is picked up again.
        if (!(same && carried.getCount() < carried.getMaxStackSize())) return true;
        StationAction.Target spare = emptyInventorySlot(target);
        if (spare == null) return true;
        // Example: slot 5 and hand 3 of the same item: the hand goes to a spare slot, the 5 are
        // taken, one goes onto the spare, which now holds 4, the 4 left go back, and the spare 4
        // is picked up. Slot 4, hand 4.
        int left = there.getCount() - 1;
        if (!station.perform(new StationAction.Click(spare, 0, StationAction.ClickKind.PICKUP))) return true;
        // If the pile cannot be taken, the parked stack is picked back up so the hand is not left
        // empty.
        if (!station.perform(new StationAction.Click(target, 0, StationAction.ClickKind.PICKUP)))
        {
            station.perform(new StationAction.Click(spare, 0, StationAction.ClickKind.PICKUP)); // take the parked stack back
            return true;
        }
        station.perform(new StationAction.Click(spare, 1, StationAction.ClickKind.PICKUP)); // one onto the parked stack
        // With a single item left was 0 and the hand is empty after the drop, so nothing goes
        // back.
        if (left > 0) station.perform(new StationAction.Click(target, 0, StationAction.ClickKind.PICKUP)); // and the rest back
        if (station.perform(new StationAction.Click(spare, 0, StationAction.ClickKind.PICKUP)))
            UiSounds.pickUp(station.pos().getCenter());
        return true;
    }

    /** A free player-inventory slot other than [not], for the transient park; {@code null} when full. */
    private static StationAction.Target emptyInventorySlot(StationAction.Target not)
    {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        // Only the 36 main inventory slots are searched, first free slot first.
        for (int slot = 0; slot < 36; slot++)
        {
            StationAction.Target taken = new StationAction.Target.Inventory(slot);
            if (!taken.equals(not) && player.getInventory().getItem(slot).isEmpty()) return taken;
        }
        return null;
    }

    /** The station slot / output / inventory slot under the cursor, else {@code null}. */
    private StationAction.Target targetUnderCursor(ClientStation station)
    {
        // Any negative slot other than -1 yields no target at all, not even a node.
        StationAction.Target target = hoveredInventory >= 0 ? new StationAction.Target.Inventory(hoveredInventory) : null;
        if (target == null && hoveredInventory == -1) // a node only where the press isn't a player slot
        {
            Picked picked = pickAll(station, candidate -> isClickable(candidate) && itemTarget(station, candidate.definition()) != null);
            target = picked.inventorySlot() >= 0 ? new StationAction.Target.Inventory(picked.inventorySlot())
                    : picked.node() == null ? null : itemTarget(station, picked.node().definition());
        }
        return target;
    }

    private static final int TWEAK_NONE = 0;
    /** Right-drag: put one into each slot crossed. */
    private static final int TWEAK_RMB = 1;
    /** Left-drag with an empty hand: gather matching stacks into the hand. */
    private static final int TWEAK_GATHER = 2;
    /** Shift-left-drag: shift-click each slot crossed. */
    private static final int TWEAK_MOVE = 3;

    /** The tweak armed for the current hold. */
    private int tweak = TWEAK_NONE;
    private StationAction.Target tweakLast;

    /**
     * Arm the tweak the press belongs to — {@link MouseTweaksMode} decides
     * which are enabled; the tweak then acts as the cursor moves.
     *
     * @return {@code true} when this press is consumed by the tweak
     */
    private boolean tweakPress(ClientStation station, int button, boolean shift)
    {
        boolean holding = !carriedStack().isEmpty();
        // Right-drag with a held stack, no shift, when the tweak is enabled.
        if (button == 1 && holding && !shift && MouseTweaksMode.rmb())
        {
            // Off player slots the station may take the whole stack first, ending the press.
            if (hoveredInventory == -1 && offerCarried(station, button, false)) return true;
            StationAction.Target target = targetUnderCursor(station);
            if (target == null || target instanceof StationAction.Target.Output) return false;
            tweak = TWEAK_RMB;
            tweakLast = target;
            // Recorded like a click so a quick second right press is seen as a double click.
            lastClicked = target;
            lastButton = button;
            lastClickTime = Util.getMillis();
            // The first slot gets its one at press time; drag adds one per new slot.
            putOne(station, target);
            return true;
        }
        if (button == 0 && !holding && shift && MouseTweaksMode.lmbWithoutItem())
        {
            tweak = TWEAK_MOVE;
            tweakLast = targetUnderCursor(station);
        }
        else if (button == 0 && !holding && !shift && MouseTweaksMode.lmbWithItem())
        {
            tweak = TWEAK_GATHER;
            tweakLast = targetUnderCursor(station);
        }
        return false;
    }

    /** Apply the armed tweak to each new slot the cursor enters. */
    private void tweakDrag(ClientStation station)
    {
        StationAction.Target target = targetUnderCursor(station);
        // Leaving every slot clears the last one, so coming back to the same slot counts again.
        if (target == null)
        {
            tweakLast = null;
            return;
        }
        if (target.equals(tweakLast) || target instanceof StationAction.Target.Output) return;
        tweakLast = target;

        ItemStack carried = carriedStack();
        ItemStack there = itemAt(station, target);
        switch (tweak)
        {
            case TWEAK_RMB ->
            {
                if (!carried.isEmpty()) putOne(station, target);
            }
            case TWEAK_GATHER ->
            {
                // only slots holding the same item are gathered from
                if (carried.isEmpty() || there.isEmpty()
                        || !ItemStack.isSameItemSameComponents(there, carried)) return;
                // a gather is not a drag-to-drop
                dragFrom = null;
                if (hasShiftDown())
                {
                    shiftClick(station, target);
                    return;
                }
                // Merges only when the sum fits: hand 10 and slot 20 of 64 move 30 into the hand;
                // hand 50 and slot 20 are skipped.
                if (there.getCount() + carried.getCount() > carried.getMaxStackSize()) return;
                // drop the hand onto the slot, then pick the merged stack up
                station.perform(new StationAction.Click(target, 0, StationAction.ClickKind.PICKUP));
                if (station.perform(new StationAction.Click(target, 0, StationAction.ClickKind.PICKUP)))
                    UiSounds.pickUp(station.pos().getCenter());
            }
            case TWEAK_MOVE ->
            {
                if (!there.isEmpty()) shiftClick(station, target);
            }
            default ->
            {
            }
        }
    }

    /** Put ONE from the hand here: an empty slot takes one, a matching slot gains one. */
    private void putOne(ClientStation station, StationAction.Target target)
    {
        ItemStack carried = carriedStack();
        ItemStack there = itemAt(station, target);
        // A full matching slot or a different item is skipped without a click.
        boolean takes = there.isEmpty() || ItemStack.isSameItemSameComponents(there, carried)
                && there.getCount() < there.getMaxStackSize();
        if (takes && station.perform(new StationAction.Click(target, 1, StationAction.ClickKind.PICKUP)))
            UiSounds.putDown(station.pos().getCenter());
    }

    /** A single shift-click, with the same screen routing a direct one has. */
    private void shiftClick(ClientStation station, StationAction.Target target)
    {
        // Routed like a direct shift-click, with the station offered player slots first.
        if (target instanceof StationAction.Target.Inventory inventory
                && station.inventoryShiftClick(inventory.index(), itemAt(station, target))) return;
        if (station.perform(new StationAction.Click(target, 0, StationAction.ClickKind.QUICK_MOVE)))
            UiSounds.pickUp(station.pos().getCenter());
    }

    private static boolean hasShiftDown()
    {
        return Screen.hasShiftDown();
    }

    /** Drag: drive the gesture, run an armed tweak, or extend a spread. */
    void drag(double x, double y, int inventorySlot)
    {
        mouseMoved(x, y, inventorySlot);
        ClientStation station = station();
        if (station == null) return;
        // A gesture takes every drag; tweaks and spreads never see them then.
        if (gesture != null) { gesture.drag(x, y); return; }
        // A tweak runs only when no spread is active.
        if (tweak != TWEAK_NONE && spreadButton < 0)
        {
            tweakDrag(station);
            return;
        }
        if (spreadButton < 0) return;
        StationAction.Target target = inventorySlot >= 0 ? new StationAction.Target.Inventory(inventorySlot) : null;
        if (target == null && inventorySlot == -1)
        {
            // Only fixed scene slots or scene inventory slots can join a spread; drop zones and
            // placed pieces cannot.
            Picked picked = pickAll(station, FocusInput::isFixedSlot);
            if (picked.inventorySlot() >= 0) target = new StationAction.Target.Inventory(picked.inventorySlot());
            else if (picked.node() != null)
                target = new StationAction.Target.Station(picked.node().definition().slot().orElseThrow().slot());
        }
        ItemStack carried = carriedStack();
        if (target == null || target instanceof StationAction.Target.Output || spreadTargets.contains(target)) return;
        // an even split stops adding slots once each would get less than one
        if (spreadButton != CLONE_SPREAD && carried.getCount() <= spreadTargets.size()) return;
        ItemStack there = itemAt(station, target);
        if (there.isEmpty() || ItemStack.isSameItemSameComponents(there, carried))
            spreadTargets.add(target);
    }

    /** Release: end a tweak, finish a gesture, drop a dragged stack, or land a spread. */
    void release(double x, double y, int button, int inventorySlot)
    {
        mouseMoved(x, y, inventorySlot);
        ClientStation station = station();
        if (tweak != TWEAK_NONE)
        {
            // Right and shift tweaks end the hold here; a gather tweak falls through so a spread
            // or armed drag still lands.
            boolean done = tweak == TWEAK_RMB || tweak == TWEAK_MOVE;
            tweak = TWEAK_NONE;
            tweakLast = null;
            if (done && gesture == null) return;
        }

        if (gesture != null)
        {
            // A quick grab is kept in the hand and the release stops here.
            if (gesture instanceof NodeGrab grab && grab.keepAfterRelease(x, y)) return;
            finishGesture();
            return;
        }
        // dropDragged clears dragFrom before anything else, so it runs at most once per pickup.
        if (station != null && dragFrom != null && button == dragButton)
            dropDragged(station, x, y, inventorySlot);
        if (station != null && spreadButton >= 0 && button == spreadMouseButton)
        {
            // A spread from the left or right button over one slot is an ordinary click with that
            // button.
            if (spreadMouseButton == 0 || spreadMouseButton == 1)
            {
                if (spreadTargets.size() > 1)
                {
                    if (station.perform(new StationAction.Spread(spreadTargets, spreadButton)))
                        UiSounds.putDown(station.center());
                }
                else if (spreadTargets.size() == 1)
                {
                    StationAction.Target target = spreadTargets.get(0);
                    if (station.perform(new StationAction.Click(target, spreadButton, StationAction.ClickKind.PICKUP)))
                        UiSounds.putDown(target instanceof StationAction.Target.Station && hovered != null
                                ? hovered.worldPosition() : station.center());
                }
            }
            // a pick-button spread only acts across several slots
            else if (spreadTargets.size() > 1)
            {
                if (station.perform(new StationAction.Spread(spreadTargets, spreadButton)))
                    UiSounds.putDown(station.pos().getCenter());
            }
            // Cleared whatever happened, but only when the releasing button matches the one that
            // started it.
            spreadTargets.clear();
            spreadButton = -1;
        }
    }

    /** End the current gesture and release its presence claim immediately. */
    private void finishGesture()
    {
        // The field is cleared before release, so code run from release sees no gesture, which is
        // what lets holdStroke take over.
        Gesture finished = gesture;
        gesture = null;
        finished.release();
        sendPresence(Presence.NONE, true);
    }

    /**
     * Route a live drag to where it lands — the end half of {@link #clickItem}'s arm.
     * A press-release that stayed put is a click (the stack stays in hand); a drag that
     * moves far enough carries the stack to the slot under the release.
     */
    private void dropDragged(ClientStation station, double x, double y, int inventorySlot)
    {
        StationAction.Target from = dragFrom;
        dragFrom = null;
        // Under 5 px from the press, or with nothing left in hand, it is a click and the stack
        // stays put.
        if (Math.hypot(x - dragX, y - dragY) < CLICK_TRAVEL || carriedStack().isEmpty()) return;

        // placing onto the scene is a put-down, not a slot drop
        if (inventorySlot == -1 && placer.preview() != null)
        {
            placeCarried(station);
            return;
        }

        // the station may take the whole stack first
        if (inventorySlot == -1 && offerCarried(station, dragButton, false)) return;

        StationAction.Target to = inventorySlot >= 0 ? new StationAction.Target.Inventory(inventorySlot) : null;
        NodeInstance node = null;
        if (to == null && inventorySlot == -1)
        {
            // Only fixed slots and clickable drop zones count as drop places, not every clickable
            // node.
            Picked picked = pickAll(station, candidate -> isFixedSlot(candidate)
                    || candidate.definition().dropZone().isPresent() && isClickable(candidate));
            node = picked.node();
            to = picked.inventorySlot() >= 0 ? new StationAction.Target.Inventory(picked.inventorySlot())
                    : node == null ? null : itemTarget(station, node.definition());
        }
        // Dropping back on the slot it came from is a no-op.
        if (to == null || to.equals(from)) return;
        if (station.perform(new StationAction.Click(to, dragButton, StationAction.ClickKind.PICKUP)))
            UiSounds.putDown(node != null ? node.worldPosition() : station.center());
    }

    /**
     * Scroll: step a grab's pour flow, offer the wheel to the station, move
     * one item with a held stack, let a menu handle it, turn or resize a
     * placed piece, or step the control under the cursor.
     */
    void scroll(double x, double y, double amount)
    {
        // Keeps the last player slot, as a scroll event carries none of its own.
        mouseMoved(x, y, hoveredInventory);
        ClientStation station = station();
        // A grab takes every scroll as a flow change.
        if (gesture instanceof NodeGrab grab) { grab.scroll(amount); return; }

        // the station is offered the scroll first
        boolean offered = false;
        // The station is offered a scroll with a held stack first; offered marks it as asked so it
        // is not asked twice.
        if (station != null && gesture == null && spreadButton < 0
                && !carriedStack().isEmpty() && amount != 0)
        {
            if (hoveredInventory == -1)
            {
                offered = true;
                if (station.scroll(hovered == null ? null : hovered.id(), amount)) return;
            }
            // The wheel moves one item into or out of the slot under the cursor.
            if (wheelWithStack(station, amount)) return;
        }
        // On a menu station the menu handles the wheel over any slot target.
        if (station != null && gesture == null && station.type().authority() == Authority.MENU)
        {
            StationAction.Target under = hoveredInventory >= 0
                    ? new StationAction.Target.Inventory(hoveredInventory)
                    : hovered != null ? itemTarget(station, hovered.definition()) : null;
            if (under != null)
            {
                MenuSession.get().wheel(station, under, amount);
                return;
            }
        }
        // Over a player slot, or during a gesture, nothing below runs.
        if (station == null || gesture != null || hoveredInventory != -1) return;
        if (!offered && station.scroll(hovered == null ? null : hovered.id(), amount)) return;
        if (scrollOnPlacing(station, amount)) return;
        SceneInstance.Hit hit = pick(station, this::isClickable);
        if (hit == null) return;
        NodeInstance node = hit.node();
        node.definition().control().ifPresent(control ->
        {
            ControlSpec spec = station.type().schema().controls().get(control.control());
            if (spec == null || spec.isButton() || spec.isLocked() || control.type() == ControlBinding.Type.BUTTON) return;
            // Example: a range of 0 to 1 with 4 steps moves 0.25 per notch; with no steps, a
            // twentieth of the range.
            float step = spec.steps() > 0 ? (spec.max() - spec.min()) / spec.steps() : (spec.max() - spec.min()) / 20f;
            // sanitize keeps the stepped value inside the spec's rules before setControl compares
            // it with the current one.
            float value = spec.sanitize(station.state().getControl(control.control()) + (float) Math.signum(amount) * step);
            setControl(station, node, control, spec, value, true);
        });
    }

    /**
     * Scroll in a scene with placing: adjust the carried preview, or the
     * hovered placed piece; shift and control select what the wheel changes.
     *
     * @return whether this code owns the scroll
     */
    private boolean scrollOnPlacing(ClientStation station, double amount)
    {
        PlacingOptions options = Placer.options(station);
        if (options == null) return false;
        // Shift and control are read from FocusScreen at scroll time and passed to the placer.
        boolean half = FocusScreen.shift();
        boolean size = FocusScreen.control();
        Vector3f right = screenRight(station);

        // A carried preview is adjusted before any hovered piece.
        if (placer.preview() != null) placer.scrollCarried(options, amount, half, size, right);
        else if (hovered != null && hovered.placed() != null)
            placer.scrollPlaced(station, hovered, amount, half, size, right);
        else return false;

        UiSounds.detent(station.center(), 0.5f);
        return true;
    }

    /** Which way is right on the screen, as a horizontal vector in the station's space. */
    private static Vector3f screenRight(ClientStation station)
    {
        Window window = Minecraft.getInstance().getWindow();
        StationRay mid = stationRay(station, window.getGuiScaledWidth() / 2.0, window.getGuiScaledHeight() / 2.0);
        // Crossing the view direction at screen centre with up gives a horizontal vector pointing
        // right on screen.
        return new Vector3f(mid.direction()).cross(0, 1, 0).normalize();
    }

    // ---- per-frame updates -------------------------------------------------

    /** Per-frame update, called from the renderer: hover, glance, neighbours, gestures and the carried stack. */
    public void frameFromRenderer()
    {
        long now = Util.getNanos();
        // dt is capped at 0.1 s, and the clock moves even on frames that return early.
        float dt = Math.min((now - lastFrame) / 1e9f, 0.1f);
        lastFrame = now;
        ClientStation station = station();
        if (station == null || station.scene() == null || !Projector.isValid()) return;
        // frameDt is only updated on frames that run on, so a grab reads the last valid frame's
        // time.
        frameDt = dt;
        watchGains(station, dt);
        float revealTarget = isInventoryShown() ? 1 : 0;
        // Linear at 4 per second toward the target, landing on it without overshoot.
        inventoryReveal += Math.signum(revealTarget - inventoryReveal)
                * Math.min(Math.abs(revealTarget - inventoryReveal), dt * 4);
        updateGlance(station, dt);
        // Moving over to a neighbour ends this frame's work here.
        if (updateNeighbors(station, dt)) return;
        if (gesture != null)
        {
            gesture.frame();
            // Presence goes out only for server-authoritative stations, and after frame, when the
            // gesture is still set.
            if (gesture != null && station.type().authority() == Authority.SERVER)
            {
                Presence presence = gesture.presence();
                if (presence != null) sendPresence(presence, false);
            }
        }
        boolean carrying = !carriedStack().isEmpty();
        // Hover stays fixed during most gestures; a grab keeps updating it so its release can name
        // a drop target.
        if (gesture == null || gesture instanceof NodeGrab)
        {
            // With a held stack only fixed slots, or clickable drop zones and item-taking nodes,
            // can be hovered.
            Predicate<NodeInstance> filter = carrying
                    ? candidate -> isFixedSlot(candidate) || (candidate.definition().dropZone().isPresent()
                            || candidate.definition().takesItems()) && isClickable(candidate)
                    : this::isClickable;
            // Over a player slot the scene is not picked, so the scene slot and hover are cleared.
            Picked picked = hoveredInventory != -1 ? Picked.NONE : pickAll(station, filter);
            sceneInventory = picked.inventorySlot();
            setHovered(picked.node());
        }
        updateCarry(station, dt, carrying);
        reportCarry(station);
        // An idle stroke node under an empty hand gets a HOVER phase every frame.
        if (gesture == null && !carrying && hovered != null && hovered.definition().strokes())
            station.onEvent(new SceneEvent.Stroke(hovered.id(), SceneEvent.Stroke.Phase.HOVER, -1,
                    strokePoint(station, hovered)));
    }

    /** Where the cursor ray meets the vertical plane through the node that faces the view. */
    private Vector3f strokePoint(ClientStation station, NodeInstance node)
    {
        StationRay ray = stationRay(station, mouseX, mouseY);
        Window window = Minecraft.getInstance().getWindow();
        Vector3f facing = new Vector3f(stationRay(station, window.getGuiScaledWidth() / 2.0,
                window.getGuiScaledHeight() / 2.0).direction);
        // The plane through the node faces the horizontal view at screen centre.
        facing.y = 0;
        facing.normalize();
        Vector3f origin = node.matrix().transformPosition(new Vector3f());
        float along = ray.direction.dot(facing);
        // A ray parallel to that plane gets t = 0, the ray's origin.
        float t = Math.abs(along) < 1e-5f ? 0 : new Vector3f(origin).sub(ray.origin).dot(facing) / along;
        return new Vector3f(ray.direction).mul(t).add(ray.origin);
    }

    private void updateGlance(ClientStation station, float dt)
    {
        List<CameraGlance> glances = station.scene().definition().camera().glances();
        if (glances.isEmpty()) return;
        Window window = Minecraft.getInstance().getWindow();
        // The cursor is passed as a fraction of the screen size.
        float u = (float) (mouseX / window.getGuiScaledWidth());
        float v = (float) (mouseY / window.getGuiScaledHeight());
        // Glancing needs no gesture or spread, no player slot under the cursor, a closed drawer
        // and an uncovered screen.
        boolean free = !isBusy() && hoveredInventory == -1 && !drawer.isOpen() && !FocusScreen.isCovered();
        CameraGlance before = glance.current();
        glance.watch(glances, u, v, dt, free, carriedStack());
        reportGlance(station, before);
    }

    private void watchGains(ClientStation station, float dt)
    {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Vector3fc target = FocusController.get().baseTarget();
        // Pops fly from the base target on screen, or from the centre when it cannot be projected.
        Vector2f from = Projector.toScreen(station.toWorld(target.x(), target.y(), target.z()));
        Window window = Minecraft.getInstance().getWindow();
        // off screen: the pops start from the screen centre
        if (from == null) from = new Vector2f(window.getGuiScaledWidth() / 2f, window.getGuiScaledHeight() / 2f);
        gains.watch(player.getInventory(), carriedStack(), dt, station.scene().definition().gains(), from);
    }

    /** Watch the screen edges for a neighbour; whether the focus moved over to one. */
    private boolean updateNeighbors(ClientStation station, float dt)
    {
        Window window = Minecraft.getInstance().getWindow();
        float u = (float) (mouseX / window.getGuiScaledWidth());
        float v = (float) (mouseY / window.getGuiScaledHeight());
        Neighbors.Neighbor next = neighbors.watch(station, u, v, dt, mayGoOver());
        // goOver is only tried when watch names a neighbour; its result ends the frame.
        return next != null && DiegesisClientRuntime.goOver(next.pos(), next.rules().time());
    }

    /** Go over to the neighbour on [edge] by key, when its rules allow keys and the hand is free. */
    boolean goOverByKey(InventoryDrawer.Side edge)
    {
        FocusController focus = FocusController.get();
        // Works while the focus is moving over as well as when interactive.
        ClientStation station = !focus.isInteractive() && !focus.isGoingOver() ? null : focus.station();
        Neighbors.Neighbor next = station != null && station.scene() != null ? neighbors.towards(station, edge) : null;
        // Keys are refused while busy, covered, carrying, or looking at any glance.
        if (next == null || !next.rules().keys() || isBusy() || FocusScreen.isCovered() || !carriedStack().isEmpty()
                || glance.current() != null || glance.amount() > 0) return false;
        return DiegesisClientRuntime.goOver(next.pos(), next.rules().time());
    }

    /** Whether nothing holds the focus here, so it may move over to a neighbour. */
    boolean mayGoOver()
    {
        return !isBusy() && hoveredInventory == -1 && !FocusScreen.isCovered() && carriedStack().isEmpty()
                && glance.current() == null && glance.amount() <= 0;
    }

    /** Move the carried stack toward where it would land, with its sway. */
    private void updateCarry(ClientStation station, float dt, boolean carrying)
    {
        // A player slot under the cursor means the stack is not over the world.
        boolean overWorld = hoveredInventory == -1 && FocusScreen.isOverWorld(mouseX, mouseY);
        // The placer runs every frame, even empty-handed, so its preview clears once the hand
        // empties.
        placer.update(station, stationRay(station, mouseX, mouseY), carriedStack(), overWorld, gesture instanceof Turn, dt);
        if (!carrying)
        {
            // An empty hand resets the carry flags so the next pickup snaps and starts as an icon.
            carryPlaced = false;
            carryInWorld = false;
            carriedAsIcon = false;
            return;
        }
        ItemPose preview = placer.preview();
        InterfaceOptions options = station.scene().definition().ui();
        boolean overSlot = options.carryStick() && hovered != null && hovered.definition().slot().isPresent();
        boolean overInventory = options.carryStick() && sceneInventory >= 0;
        Vector3f onSurface = onCarrySurface(stationRay(station, mouseX, mouseY), station.scene().definition(),
                HELD_STACK, options.carryLift());
        // A hop position from the placer wins; 0.004 makes the spring nearly instant.
        if (preview != null && placer.hopPosition() != null)
        {
            carryTarget.set(placer.hopPosition());
            carry.setHalfLife(0.004f);
        }
        else if (preview != null)
        {
            // The preview point is raised by its lift and moved with its surface if the surface
            // moves.
            carryTarget.set(preview.x(), preview.y() + preview.lift(), preview.z());
            Matrix4f move = station.scene().surfaceMoveOf(Placer.options(station), preview);
            if (move != null) move.transformPosition(carryTarget);
            carry.setHalfLife(placer.glides() ? 0.004f : 0.02f);
        }
        else if (overSlot)
        {
            // STICK_HEIGHT is applied in the slot's own space, so a tilted slot tilts the offset.
            carryTarget.set(hovered.matrix().transformPosition(new Vector3f(0, STICK_HEIGHT, 0)));
            carrySize = hovered.definition().slot().get().shownItemSize();
            carry.setHalfLife(0.045f);
        }
        else if (overInventory)
        {
            carryTarget.set(station.scene().inventorySlot(sceneInventory)
                    .transformPosition(new Vector3f(0, STICK_HEIGHT, 0)));
            carrySize = station.scene().inventoryLayout().size();
            carry.setHalfLife(0.045f);
        }
        else
        {
            // A missed ray leaves the target where it was.
            if (onSurface != null) carryTarget.set(onSurface);
            carry.setHalfLife(0.02f);
            if (hovered != null && hovered.definition().dropZone().isPresent())
                carrySize = zoneItemSize(station, hovered.definition().dropZone().get());
        }
        boolean inAir = onSurface != null && Placer.options(station) == null
                && onSurface.distance(stationRay(station, mouseX, mouseY).origin) >= NEAREST_CARRY;
        carryInWorld = overWorld && (preview != null || overSlot || overInventory || sceneInventory >= 0 || inAir);
        // jump straight to the target on the first frame, and when an icon turns into a world stack
        if (!carryPlaced || carryInWorld && carriedAsIcon)
        {
            carry.snap(carryTarget);
            carryPlaced = true;
        }
        carriedAsIcon = !carryInWorld;
        carry.update(carryTarget, dt);
        Vector3fc velocity = carry.velocity();
        float time = Util.getMillis() / 1000f;
        float sway = options.carrySway();
        // Example: velocity z of -10 gives 9 degrees on x, capped at 28, plus a slow sine wobble
        // of up to 2, all scaled by the scene's sway.
        float leanX = sway * (Mth.clamp(-velocity.z() * 0.9f, -28f, 28f) + (float) Math.sin(time * 2.1f) * 2);
        float leanZ = sway * (Mth.clamp(velocity.x() * 0.9f, -28f, 28f) + (float) Math.sin(time * 1.7f + 1) * 2);
        lean.set(Easing.approach(lean.x, leanX, 0.06f, dt), 0, Easing.approach(lean.z, leanZ, 0.06f, dt));
    }

    /** The shown item size of the first slot in [group], or the current size when there is none. */
    private float zoneItemSize(ClientStation station, String group)
    {
        // The first node whose slot is in the group decides the size.
        for (NodeInstance node : station.scene().nodes())
        {
            SlotBinding slot = node.definition().slot().orElse(null);
            if (slot != null && slot.slot().group().equals(group)) return slot.shownItemSize();
        }
        return carrySize;
    }

    /** Start the carried stack where it was picked up from. */
    private void snapCarryTo(ClientStation station, StationAction.Target target, NodeInstance node)
    {
        if (node != null)
        {
            Vector3f at = node.matrix().transformPosition(new Vector3f());
            // A node pickup starts at the node's origin.
            carry.snap(at);
            carryPlaced = true;
            node.definition().slot().ifPresent(slot -> carrySize = slot.shownItemSize());
        }
        else if (target instanceof StationAction.Target.Inventory inventory
                && station.scene().inventoryLayout() != null)
        {
            carry.snap(station.scene().inventorySlot(inventory.index()).transformPosition(new Vector3f()));
            carryPlaced = true;
            carrySize = station.scene().inventoryLayout().size();
        }
        else if (target instanceof StationAction.Target.Inventory)
        {
            // A player slot outside a layout snaps nothing; only the drawer's carry size, when
            // set, is applied.
            InventoryDrawer drawerOptions = station.scene().definition().inventoryDrawer().orElse(null);
            if (drawerOptions != null && drawerOptions.carrySize().isPresent())
                carrySize = drawerOptions.carrySize().get();
        }
    }

    /** The nearest of the filtered nodes and the scene inventory slots under the cursor. */
    private Picked pickAll(ClientStation station, Predicate<NodeInstance> filter)
    {
        StationRay ray = stationRay(station, mouseX, mouseY);
        SceneInstance.Hit hit = station.scene().pick(ray.origin, ray.direction, filter);
        // Scene inventory slots are hit-tested only while the inventory is shown.
        SceneInstance.InventoryHit slot = isInventoryShown()
                ? station.scene().pickInventory(ray.origin, ray.direction) : null;
        // The nearer hit wins; at equal distance the node does.
        if (slot != null && (hit == null || slot.distance() < hit.distance()))
            return new Picked(null, slot.slot());
        return new Picked(hit == null ? null : hit.node(), -1);
    }

    private record Picked(NodeInstance node, int inventorySlot)
    {
        /**
         * Used when a player slot is under the cursor and nothing in the scene is picked.
         */
        static final Picked NONE = new Picked(null, -1);
    }

    private boolean isClickable(NodeInstance node)
    {
        NodeDefinition definition = node.definition();
        // Triggers and disabled nodes are never clickable, whatever else they define.
        if (definition.trigger() || !node.isEnabled()) return false;
        if (definition.dropZone().isPresent())
            return zoneSlot(station(), definition.dropZone().get(), carriedStack()) != null;
        if (definition.tooltip().isPresent() || node.tooltipOverride() != null) return true;
        // A control counts only while it has a spec and is unlocked.
        if (definition.control().isPresent()) return !isLockedControl(station(), definition);
        return definition.isInteractive() || definition.collider().isPresent();
    }

    /** Whether the node's control is missing from the schema or locked. */
    public static boolean isLockedControl(ClientStation station, NodeDefinition definition)
    {
        if (station == null || definition.control().isEmpty()) return false;
        ControlSpec spec = station.type().schema().controls().get(definition.control().get().control());
        // A control missing from the schema counts as locked.
        return spec == null || spec.isLocked();
    }

    /** The slot in [group] that takes [stack]: the first matching one with room, else the first empty one. */
    private static SlotRef zoneSlot(ClientStation station, String group, ItemStack stack)
    {
        StationSchema.SlotGroup slots = station == null ? null : station.type().schema().slotGroups().get(group);
        // An empty stack or one the group's rules refuse gets no slot.
        if (slots == null || stack.isEmpty() || !slots.rules().accepts().test(stack)) return null;
        SlotRef empty = null;
        for (int i = 0; i < slots.size(); i++)
        {
            SlotRef ref = slots.ref(i);
            ItemStack there = station.state().getItem(ref);
            if (there.isEmpty())
            {
                if (empty == null) empty = ref;
            }
            else if (ItemStack.isSameItemSameComponents(there, stack)
                    && there.getCount() < slots.rules().limitFor(there))
            {
                return ref;
            }
        }
        return empty;
    }

    private static StationAction.Target itemTarget(ClientStation station, NodeDefinition definition)
    {
        // A drop zone's target depends on the carried stack and is null when it has no room.
        if (definition.dropZone().isPresent())
        {
            SlotRef slot = zoneSlot(station, definition.dropZone().get(), carriedStack());
            return slot == null ? null : new StationAction.Target.Station(slot);
        }
        if (definition.slot().isPresent())
            return new StationAction.Target.Station(definition.slot().get().slot());
        if (definition.output().isPresent())
            return new StationAction.Target.Output(definition.output().get().output());
        return null;
    }

    private static ItemStack itemAt(ClientStation station, StationAction.Target target)
    {
        if (target instanceof StationAction.Target.Station slot) return station.state().getItem(slot.slot());
        if (target instanceof StationAction.Target.Output output) return station.state().getOutput(output.output());
        // Player slots read the local player's inventory; with no player the result is EMPTY.
        if (target instanceof StationAction.Target.Inventory inventory && Minecraft.getInstance().player != null)
            return Minecraft.getInstance().player.getInventory().getItem(inventory.index());
        return ItemStack.EMPTY;
    }

    private void setHovered(NodeInstance node)
    {
        // Re-setting the same node sends nothing.
        if (node == hovered) return;
        if (hovered != null) hovered.setHovered(false);
        hovered = node;
        if (node != null) node.setHovered(true);
        ClientStation station = station();
        if (station != null) station.onEvent(new SceneEvent.Hover(node == null ? null : node.id()));
    }

    private void startControl(ClientStation station, NodeInstance node, ControlBinding control, double x, double y)
    {
        ControlSpec spec = station.type().schema().controls().get(control.control());
        if (spec == null || spec.isLocked()) return;
        switch (control.type())
        {
            case BUTTON ->
            {
                // A button node always pulses and sounds; only a button spec also sends a Press
                // action, and the event is sent either way.
                node.pulse();
                UiSounds.button(node.worldPosition());
                if (spec.isButton()) station.perform(new StationAction.Press(control.control()));
                station.onEvent(new SceneEvent.ButtonPressed(control.control()));
            }
            case TOGGLE ->
            {
                if (!spec.isButton())
                {
                    float current = station.state().getControl(control.control());
                    // A toggle flips around the midpoint: a fraction under 0.5 goes to max,
                    // anything else to min.
                    float next = spec.fraction(current) < 0.5f ? spec.max() : spec.min();
                    setControl(station, node, control, spec, next, true);
                    UiSounds.toggle(node.worldPosition(), next > current);
                }
            }
            case KNOB, SLIDER ->
            {
                // Knobs and sliders start a drag; a button spec bound to them does nothing.
                if (!spec.isButton()) gesture = new ControlDrag(station, node, control, spec, x, y);
            }
            default ->
            {
            }
        }
    }

    /** Set a control, sent to the station or only applied locally, with a detent sound for stepped knobs. */
    private void setControl(ClientStation station, NodeInstance node, ControlBinding control, ControlSpec spec,
                            float value, boolean send)
    {
        float before = station.state().getControl(control.control());
        float sanitized = spec.sanitize(value);
        // An unchanged value sends no action, sound or event.
        if (sanitized == before) return;
        if (send) station.perform(new StationAction.SetControl(control.control(), sanitized));
        else station.state().setControl(control.control(), sanitized);
        // Detent sounds only for stepped knobs, pitched by the new fraction.
        if (spec.steps() > 0 && control.type() == ControlBinding.Type.KNOB)
            UiSounds.detent(node.worldPosition(), spec.fraction(sanitized));
        station.onEvent(new SceneEvent.ControlMoved(control.control(), sanitized));
    }

    private static ClientStation station()
    {
        FocusController focus = FocusController.get();
        // Outside the interactive focus state there is no station, so input does nothing.
        return focus.isInteractive() ? focus.station() : null;
    }

    private SceneInstance.Hit pick(ClientStation station, Predicate<NodeInstance> filter)
    {
        StationRay ray = stationRay(station, mouseX, mouseY);
        return station.scene().pick(ray.origin, ray.direction, filter);
    }

    /**
     * The ray into the station from a gui-scaled cursor position — one place, so
     * the hit test, the hand, and the cursor tip cannot disagree about where
     * the player points.
     */
    static StationRay stationRay(ClientStation station, double guiX, double guiY)
    {
        Projector.Ray ray = Projector.rayAt(guiX, guiY);
        // The world-to-block step runs in doubles, so large world coordinates keep their
        // precision, then the inverse of stationToWorld runs in floats.
        Matrix4f toStation = station.stationToWorld(new Matrix4f()).invert();
        Matrix4d toStationD = station.blockToWorld(new Matrix4d()).invert();
        Vector3d origin = toStationD.transformPosition(new Vector3d(ray.origin().x, ray.origin().y, ray.origin().z));
        Vector3d direction = toStationD.transformDirection(new Vector3d(ray.direction()));
        return new StationRay(
                toStation.transformPosition(new Vector3f((float) origin.x, (float) origin.y, (float) origin.z)),
                toStation.transformDirection(new Vector3f((float) direction.x, (float) direction.y, (float) direction.z)));
    }

    /** Cursor hit on the plane at {@code height}, clamped to the carry margin; {@code null} when the ray runs parallel or away. */
    static Vector3f onPlane(StationRay ray, float height, InterfaceOptions options)
    {
        if (Math.abs(ray.direction().y) < 1e-5f) return null;
        // Only forward hits count: t below zero means the plane is behind the camera.
        float t = (height - ray.origin().y) / ray.direction().y;
        if (t < 0) return null;
        Vector3f point = new Vector3f(ray.direction()).mul(t).add(ray.origin());
        // Example: with no carry margin the point is kept between -128 and 144 on x and z.
        float slack = options.carryMargin().orElse(FAR_LIMIT);
        point.x = Mth.clamp(point.x, -slack, 16 + slack);
        point.z = Mth.clamp(point.z, -slack, 16 + slack);
        return point;
    }

    /**
     * Where the ray meets the scene's carry surfaces, or the work plane, kept
     * out of the carry planes that apply to {@code owner}; {@code null} when
     * nothing is hit.
     */
    static Vector3f onCarrySurface(StationRay ray, SceneDefinition scene, String owner, float lift)
    {
        Vector3f point = surfacePoint(ray, scene, owner, lift);
        if (point == null) return null;
        for (CarryPlane rule : scene.carryPlanes())
            if (rule.appliesTo(owner)) rule.keepOut(point);
        return point;
    }

    private static Vector3f surfacePoint(StationRay ray, SceneDefinition scene, String owner, float lift)
    {
        float floor = scene.workPlane() + lift;
        // with no raised carry planes the work plane is the whole surface
        if (scene.carryPlanes().stream().noneMatch(rule -> rule.height().isPresent()))
            return onPlane(ray, floor, scene.ui());

        Vector3f point = new Vector3f();
        float step = 0.5f, lastEmpty = 0;
        // Marches in 0.5 steps up to 512 units, comparing with the carry height at each point.
        for (float t = 0; t < 512; t += step)
        {
            ray.direction().mul(t, point).add(ray.origin());
            if (point.y > scene.carryHeight(owner, lift, point.x, point.z))
            {
                lastEmpty = t;
                // Far below the scene the march stops and falls back to the work plane.
                if (point.y < floor - 64) break; // far below the scene
                continue;
            }
            // refine the crossing between the last free step and this one
            float low = lastEmpty, high = t;
            // Fourteen halvings narrow the 0.5 interval to about 0.00003.
            for (int pass = 0; pass < 14; pass++)
            {
                float middle = (low + high) / 2;
                ray.direction().mul(middle, point).add(ray.origin());
                if (point.y <= scene.carryHeight(owner, lift, point.x, point.z)) high = middle;
                else low = middle;
            }
            ray.direction().mul(high, point).add(ray.origin());
            float slack = scene.ui().carryMargin().orElse(FAR_LIMIT);
            point.x = Mth.clamp(point.x, -slack, 16 + slack);
            point.z = Mth.clamp(point.z, -slack, 16 + slack);
            return point;
        }
        // nothing crossed: fall back to the work plane
        return onPlane(ray, floor, scene.ui());
    }

    /** Publish our held object's presence (rate-limited, or forced on a transition) — only for server-authoritative stations. */
    private void sendPresence(Presence presence, boolean force)
    {
        ClientStation station = FocusController.get().station();
        // Unlike station(), this does not require the focus to be interactive, so a closing NONE
        // can still go out.
        if (station == null || station.type().authority() != Authority.SERVER) return;
        // Nothing is sent when the server has no channel for it.
        if (!ClientPlatform.INSTANCE.serverHasChannel()) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastPresence < PRESENCE_INTERVAL_MS) return;
        lastPresence = now;
        ClientPlatform.INSTANCE.sendToServer(new Packets.PresenceUpdate(station.pos(), presence));
    }

    /** The glance framer. */
    private final Glance glance = new Glance();

    /** Neighbouring stations reached over the screen edges. */
    private final Neighbors neighbors = new Neighbors();

    /** The gain pop system — edge detection and animation state, the overlay only draws it. */
    private final Gains gains = new Gains();

    /** Presence throttle, and whether a carried stack was last reported. */
    private long lastPresence;
    /**
     * Lets the NONE presence go out once when the stack leaves the world or the hand, instead of
     * each frame.
     */
    private boolean lastReportedCarry;

    private void reportCarry(ClientStation station)
    {
        // a gesture reports its own presence
        if (gesture != null) return;
        // Sends NONE only on the transition, forced past the throttle.
        if (carriedStack().isEmpty() || !carryInWorld)
        {
            if (lastReportedCarry) { sendPresence(Presence.NONE, true); lastReportedCarry = false; }
            return;
        }
        lastReportedCarry = true;
        sendPresence(Presence.holding(HELD_STACK, 99, ItemStack.EMPTY,
                new Vector3f(carry.value()), new Vector3f(lean)), false);
    }

    // ---- the carried stack -------------------------------------------------

    /** A ray in the station's own space. */
    record StationRay(Vector3f origin, Vector3f direction) { }

    /** What the station shows for the carried stack, in its own space. */
    public record Carried(ItemStack stack, Vector3fc stationPos, Vector3fc lean,
                          boolean inWorld, float size, double mouseX, double mouseY,
                          /** Where the stack would be placed, in the station's space — {@code null} when there is no placement preview. */
                          ItemPose preview)
    {
    }

    // ---- gestures ----------------------------------------------------------

    private interface Gesture
    {
        /**
         * Called for each mouse move while this gesture is active, with the gui cursor.
         */
        void drag(double x, double y);

        /**
         * Called once per rendered frame from frameFromRenderer, before presence is read.
         */
        void frame();

        /**
         * Called from finishGesture after the field is cleared, so the gesture is no longer
         * current.
         */
        void release();

        /** Let go without finishing — the gesture is abandoned rather than completed. */
        void cancel();

        /** What to show other players for this gesture, or null when it has no physical carry. */
        Presence presence();
    }
}
