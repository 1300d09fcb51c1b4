/*
 * Builds the live NodeInstance tree for one station's scene, with every named node indexed by id.
 * When the scene declares placing, one hidden display node is added per slot of the group, each
 * with a PlacedItem that shares this instance's surface-move and surface-hidden arrays, plus
 * optional physics. Each frame, `update` pushes control fractions, syncs placed items from the
 * StationState, runs physics, then advances the roots. `pick` and `pickInventory` cast rays
 * through inverted node or slot matrices into a slab test. Surface moves and visibility are set
 * from outside and read back by `Placing.aim`.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.ControlBinding;
import com.galtaria.diegesis.api.scene.InventoryLayout;
import com.galtaria.diegesis.api.scene.LightDefinition;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.scene.PlacingPhysics;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.scene.SlotBinding;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.impl.client.ClientStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The live state of one station's {@link SceneDefinition}: the typed node
 * tree, the name index of named nodes, and the update/pick/transform machinery.
 */
public final class SceneInstance {
    private final ClientStation station;
    private final SceneDefinition definition;
    private final List<NodeInstance> roots = new ArrayList<>();
    /**
     * Insertion order fixes the order of `nodes()`, `update` and `pick`. A repeated id replaces
     * the earlier node in the map.
     */
    private final Map<String, NodeInstance> byId = new LinkedHashMap<>();

    // Hand placement. The placed displays are also in `roots`/`byId`, so they
    // draw and pick like any node; only `update` treats them specially,
    // syncing each from the StationState instead of from the scene file.
    private final List<NodeInstance> placed = new ArrayList<>();
    /** Per declared surface, the transform of the board it is part of,
        carried by whatever rests there; identity at rest. */
    private Matrix4f[] surfaceMoves = new Matrix4f[0];
    /** The placed items' physics, or null when the scene places nothing or
        declares no physics. */
    private PlacedPhysics physics;
    /** False while every placed item is hidden. */
    private boolean placingVisible = true;
    /** Per surface, hidden out of the scene: its items are not drawn, and it
        is not aimed at or placed on. Index-aligned with {@link #surfaceMoves}. */
    private boolean[] surfaceHidden = new boolean[0];
    /** The placing rules: scale, light, snap. Null on a station that
        places nothing. */
    private PlacingOptions placingOptions;

    // Per-slot inventory grid transforms (cached, model space), null when the
    // scene carries no inventory layout.
    private final Matrix4f[] inventorySlots;

    public SceneInstance(ClientStation station, SceneDefinition definition) {
        this.station = station;
        this.definition = definition;
        // This is built once. `pickInventory` checks it for null; `inventorySlot` does not.
        this.inventorySlots = definition.inventory().map(SceneInstance::slotMatrices).orElse(null);
        for (NodeDefinition root : definition.nodes()) {
            // Roots have no parent; `index` then registers the whole subtree.
            NodeInstance built = new NodeInstance(this, root, null);
            roots.add(built);
            index(built);
        }
        // A `placing` declaration grows one hidden display per slot of its
        // group, named "placed_<i>", synced from the StationState each frame.
        definition.placing().ifPresent(this::addPlaced);
    }

    private void addPlaced(PlacingOptions options) {
        StationSchema.SlotGroup group = station.type().schema().slotGroups().get(options.group());
        // On a bad group the error is logged and placing stays off: `placingOptions` remains null
        // and the surface arrays stay empty.
        if (group == null || !group.rules().handPlaced()) {
            DiegesisMod.LOGGER.error(
                    "Station {}: \"placing\" needs a slot group \"{}\" with placed() rules",
                    station.type().id(), options.group());
            return;
        }
        placingOptions = options;
        surfaceMoves = new Matrix4f[options.surfaces().size()];
        surfaceHidden = new boolean[options.surfaces().size()];
        // Each surface starts at identity, so `surfaceMove` reports it at rest until a transform
        // is set.
        for (int i = 0; i < surfaceMoves.length; i++) surfaceMoves[i] = new Matrix4f();
        for (int i = 0; i < group.size(); i++) {
            // UPRIGHT display at scale 6, always showing counts.
            NodeDefinition child = NodeDefinition.builder("placed_" + i)
                    .slot(new SlotBinding(group.ref(i), SlotBinding.ItemDisplay.UPRIGHT,
                            6.0f, Optional.empty(), SlotBinding.Counts.ALWAYS, true))
                    .light(new LightDefinition(0, options.lightRadius(), options.lightColor(),
                            0.12f, new Vector3f()))
                    .hidden().build();
            NodeInstance node = new NodeInstance(this, child, null);
            // Each PlacedItem receives these very arrays, not copies. Its Spots callback routes
            // back to this instance's `freeSpot` and `surfaceOf`.
            node.setPlaced(new PlacedItem(group.ref(i), options, surfaceMoves, surfaceHidden, new PlacedItem.Spots() {
                @Override
                public ItemPose find(PlacedItem self, PlacedShape shape) {
                    return SceneInstance.this.freeSpot(self, shape);
                }

                @Override
                public PlaceSurface surfaceOf(PlacingOptions placing, ItemPose pose) {
                    return SceneInstance.this.surfaceOf(placing, pose);
                }
            }));
            placed.add(node);
            roots.add(node);
            index(node);
        }
        // Physics gets a fixed list of the placed nodes created above.
        options.physics().ifPresent(rules -> physics = new PlacedPhysics(this, options, rules, List.copyOf(placed)));
    }

    /** A clear spot over the shown surfaces; a fallback spot when
        nothing fits. */
    private ItemPose freeSpot(PlacedItem self, PlacedShape shape) {
        // The slot index serves as the fallback counter, so different slots spread out and a spot
        // is never null.
        ItemPose spot = freeSpot(shape, self);
        return spot != null ? spot
                : Placing.fallback(placingOptions, self.slot().index(), shape, surfaceHidden);
    }

    /** Whether a stack would find a clear spot over the shown surfaces. */
    public boolean hasRoomFor(ItemStack stack) {
        // With no placing or an empty stack there is never room.
        if (placingOptions == null || stack.isEmpty()) return false;
        PlacedShape shape = PlacedShape.of(stack, Minecraft.getInstance().level,
                placingOptions.blockModels(), placingOptions.framePose());
        // A null `except` makes every placed item count as an obstacle.
        return freeSpot(shape, null) != null;
    }

    /** The first clear spot over the shown surfaces, ignoring {@code except},
        or null when nothing fits. */
    private ItemPose freeSpot(PlacedShape shape, PlacedItem except) {
        PlacingOptions options = placingOptions;
        List<PlaceSurface> shown = new ArrayList<>();
        for (int i = 0; i < options.surfaces().size(); i++) {
            if (isSurfaceVisible(i)) shown.add(options.surfaces().get(i));
        }
        // Mirrors `Placing.fallback`: if every surface is hidden, all are searched.
        if (shown.isEmpty()) shown = options.surfaces();
        // Flat items standing upright take at least half their flat depth on each side.
        float reach = options.physics().filter(PlacingPhysics::uprightFlat)
                .map(r -> r.flatDepth() * 0.5f).orElse(0.0f);
        List<float[]> taken = new ArrayList<>();
        for (NodeInstance node : placed) {
            PlacedItem other = node.placed();
            ItemPose pose = other.pose();
            // The item itself, and items with no pose or shape yet, are left out of the obstacles.
            if (other != except && pose != null && other.shape() != null) {
                taken.add(Placing.boxOf(options, other.shape(), pose,
                        other.shape().isFlat() ? reach : 0.0f));
            }
        }
        float minReach = shape.isFlat() ? reach : 0.0f;
        return Placing.freeSpot(options, shape, shown, taken, minReach);
    }

    /** The placed items' physics, or null when there is none. */
    public PlacedPhysics physics() {
        return physics;
    }

    /** Shows or hides every placed item. */
    public void setPlacingVisible(boolean visible) {
        this.placingVisible = visible;
    }

    public boolean isPlacingVisible() {
        return placingVisible;
    }

    /** Shows or hides one surface and the items on it. */
    public void setSurfaceVisible(int surfaceIndex, boolean visible) {
        // Out-of-range indices are ignored.
        if (surfaceIndex >= 0 && surfaceIndex < surfaceHidden.length) {
            surfaceHidden[surfaceIndex] = !visible;
        }
    }

    public boolean isSurfaceVisible(int surfaceIndex) {
        // Out-of-range indices, including -1 from `indexOf`, count as visible.
        return surfaceIndex < 0 || surfaceIndex >= surfaceHidden.length || !surfaceHidden[surfaceIndex];
    }

    /** Sets the current transform of a declared surface's board. */
    public void setSurfaceTransform(int surfaceIndex, Matrix4fc transform) {
        if (surfaceIndex >= 0 && surfaceIndex < surfaceMoves.length) {
            // The move is copied into the existing matrix so the references held by the
            // PlacedItems stay current.
            surfaceMoves[surfaceIndex].set(transform);
        }
    }

    /** The live move of a surface's board, or null at rest (identity). */
    public Matrix4f surfaceMove(int surfaceIndex) {
        if (surfaceIndex < 0 || surfaceIndex >= surfaceMoves.length) return null;
        Matrix4f move = surfaceMoves[surfaceIndex];
        // A surface is reported at rest only when JOML's identity property flag is set on its
        // matrix.
        return (move.properties() & Matrix4f.PROPERTY_IDENTITY) != 0 ? null : move;
    }

    /** The surface an item rests on - {@link Placing#surfaceOf},
        following the item down the stack it stands on. */
    public PlaceSurface surfaceOf(PlacingOptions options, ItemPose pose) {
        // The support lookup maps an `on` index to that placed slot's pose; an index out of range
        // ends the stack walk.
        return Placing.surfaceOf(options, pose,
                index -> index >= 0 && index < placed.size() ? placed.get(index).placed().pose() : null);
    }

    /** The move of the surface an item rests on, or null at rest or off the board. */
    public Matrix4f surfaceMoveOf(PlacingOptions options, ItemPose pose) {
        PlaceSurface surface = surfaceOf(options, pose);
        return surface == null ? null : surfaceMove(options.surfaces().indexOf(surface));
    }

    /** Whether the surface a placed item rests on is drawn. */
    private boolean onShownSurface(PlacedItem item) {
        ItemPose pose = item.pose();
        // An item with no pose, or one off every surface, is treated as shown.
        if (pose == null) return true;
        PlaceSurface surface = surfaceOf(item.options(), pose);
        return surface == null || isSurfaceVisible(item.options().surfaces().indexOf(surface));
    }

    public List<NodeInstance> placedNodes() {
        return placed;
    }

    private void index(NodeInstance node) {
        // Registration is depth-first, parent before children.
        byId.put(node.id(), node);
        for (NodeInstance child : node.children()) {
            index(child);
        }
    }

    public ClientStation station() {
        return station;
    }

    public SceneDefinition definition() {
        return definition;
    }

    /** The live node named {@code id}, or null. */
    public NodeInstance node(String id) {
        return byId.get(id);
    }

    /** All live nodes, in order of first definition. */
    public Iterable<NodeInstance> nodes() {
        return Collections.unmodifiableCollection(byId.values());
    }

    /** The model-space transform of each of the 36 inventory slots in the grid. */
    private static Matrix4f[] slotMatrices(InventoryLayout grid) {
        Matrix4f base = grid.matrix();
        Matrix4f[] slots = new Matrix4f[36];
        for (int slot = 0; slot < slots.length; slot++) {
            Vector3f cell = grid.slotOffset(slot);
            // The base matrix is copied per slot so each slot's translation stays separate.
            slots[slot] = new Matrix4f(base).translate(cell);
        }
        return slots;
    }

    public InventoryLayout inventoryLayout() {
        return definition.inventory().orElse(null);
    }

    /** The model-space transform of inventory {@code slot} (0..35). */
    public Matrix4f inventorySlot(int slot) {
        // Requires an inventory layout and a slot from 0 to 35.
        return inventorySlots[slot];
    }

    /** The slot + distance of the nearest inventory-slot cube hit by a
        scene-space ray. */
    public InventoryHit pickInventory(org.joml.Vector3fc origin, org.joml.Vector3fc dir) {
        if (inventorySlots == null) return null;
        // `get()` holds here, since `inventorySlots` is non-null only when the inventory is
        // present.
        float size = definition.inventory().get().spacing();
        float half = size / 2;
        // Pick zone: full spacing on x/z, 0.6 deep on y.
        Box box = new Box(new Vector3f(-half, 0, -half), new Vector3f(half, 0.6f, half));
        InventoryHit best = null;
        Matrix4f inverse = new Matrix4f();
        Vector3f localOrigin = new Vector3f();
        Vector3f localDir = new Vector3f();
        for (int slot = 0; slot < inventorySlots.length; slot++) {
            inventorySlots[slot].invert(inverse);
            inverse.transformPosition(origin, localOrigin);
            inverse.transformDirection(dir, localDir);
            float t = intersect(box, localOrigin, localDir);
            // A miss returns -1. Equal distances keep the lower slot.
            if (t >= 0 && (best == null || t < best.distance)) best = new InventoryHit(slot, t);
        }
        return best;
    }

    public record InventoryHit(int slot, float distance) {}

    /**
     * Pushes station state into the per-frame channels: animation controls,
     * placed items and their physics, then advances every node.
     */
    public void update(StationState state, float dt) {
        // Drive each non-button control node toward its control's fraction.
        for (NodeInstance node : byId.values()) {
            // Buttons and controls missing from the schema are left alone.
            node.definition().control().ifPresent(ref -> {
                ControlSpec spec = state.schema().controls().get(ref.control());
                if (spec != null && ref.type() != ControlBinding.Type.BUTTON) {
                    node.setControlTarget(spec.fraction(state.getControl(ref.control())));
                }
            });
        }
        for (NodeInstance node : placed) {
            // `sync` reports whether the slot currently holds an item.
            boolean there = node.placed().sync(state);
            // An item is drawn only if it is present, placing is shown, and its surface is shown.
            node.setVisible(there && placingVisible && onShownSurface(node.placed()));
            // A removed item's light goes out with it.
            node.setLight(there && node.placed().options().itemLight()
                    ? node.placed().shape().light() : 0);
        }
        // Physics runs after the sync so it sees this frame's poses. Roots advance last so nodes
        // move toward the targets just set.
        if (physics != null) physics.update(state, dt);
        for (NodeInstance root : roots) {
            root.update(dt);
        }
    }

    /**
     * Intersects a scene-space ray against every visible colliding node's box.
     * Boxes transform by inverting the node's pick matrix and
     * raying into the box's own space.
     */
    public Hit pick(Vector3fc origin, Vector3fc dir, Predicate<NodeInstance> accept) {
        Hit best = null;
        Matrix4f inverse = new Matrix4f();
        Vector3f localOrigin = new Vector3f();
        Vector3f localDir = new Vector3f();
        for (NodeInstance node : byId.values()) {
            Box box = node.collider();
            if (box == null || !node.isVisible() || !accept.test(node)) continue;
            // The ray parameter t is preserved under an affine transform, so a local t also
            // measures distance along the scene ray. This is why the hit point below uses the
            // original ray.
            node.pickMatrix().invert(inverse);
            inverse.transformPosition(origin, localOrigin);
            inverse.transformDirection(dir, localDir);
            float t = intersect(box, localOrigin, localDir);
            // Coarse box first, then the precise test for nodes that ask for it.
            if (t >= 0 && node.definition().precise()) {
                // The precise test receives the coarse entry t and may return a negative value to
                // reject the hit.
                t = node.preciseHit(localOrigin, localDir, t);
            }
            if (t >= 0 && (best == null || t < best.distance)) {
                Vector3f hit = new Vector3f(dir).mul(t).add(origin);
                best = new Hit(node, t, hit);
            }
        }
        return best;
    }

    /** A pick result. */
    public record Hit(NodeInstance node, float distance, Vector3f point) {}

    /** Ray-AABB slab intersection; returns entry t, or {@code <} 0 on miss. */
    private static float intersect(Box box, Vector3fc origin, Vector3fc dir) {
        // Starting at 0 excludes hits behind the origin, and an origin inside the box returns 0.
        float tMin = 0.0f;
        float tMax = Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            float o = origin.get(axis);
            float d = dir.get(axis);
            float min = box.from().get(axis);
            float max = box.to().get(axis);
            // A ray parallel to this axis hits only if the origin already lies between the slab's
            // planes.
            if (Math.abs(d) < 1.0E-7f) {
                if (o < min || o > max) return -1;
            } else {
                float t1 = (min - o) / d;
                float t2 = (max - o) / d;
                // A negative direction reverses the slab entry and exit, hence the swap.
                if (t1 > t2) {
                    float swap = t1;
                    t1 = t2;
                    t2 = swap;
                }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) return -1;
            }
        }
        return tMin;
    }
}
