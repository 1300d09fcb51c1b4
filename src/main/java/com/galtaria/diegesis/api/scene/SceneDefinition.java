/*
 * Holds a whole scene as one immutable record, read from data through CODEC or assembled in code
 * through Builder. Both paths end in validate, which walks the node tree with forEachNode to
 * reject repeated node ids. It then rejects a scene that sets both an inventory and an inventory
 * drawer, and checks glance ids and the screen edges claimed by the glances and the drawer.
 * Decoding reports a failure as an error result, while Builder.build throws. carryHeight combines
 * the work plane with the carry planes to give the height at which a carried node rides.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The complete description of a diegetic scene: the camera rig, the nodes, the inventory or
 * inventory drawer, the carry planes, and the interface, pouring, caption, placing, clear-view,
 * gain and HUD options.
 */
public record SceneDefinition(
        CameraRig camera,
        float workPlane,
        boolean idleVisible,
        List<NodeDefinition> nodes,
        Optional<InventoryLayout> inventory,
        InterfaceOptions ui,
        List<CarryPlane> carryPlanes,
        Optional<InventoryDrawer> inventoryDrawer,
        PourOptions pouring,
        CaptionOptions captions,
        Optional<PlacingOptions> placing,
        ClearViewOptions clearView,
        GainOptions gains,
        boolean putAway,
        HudOptions hud) {

    /**
     * The keys with no default value (inventory, inventory_drawer, placing) map to the Optional
     * components. comapFlatMap runs validate after decoding, so a decoded scene with duplicate ids
     * or conflicting edges becomes an error result. Encoding writes the scene as it is, with no
     * check.
     */
    public static final Codec<SceneDefinition> CODEC = StrictCodecs.record(instance ->
            instance.group(
                    StrictCodecs.optional(CameraRig.CODEC, "camera", CameraRig.DEFAULT).forGetter(SceneDefinition::camera),
                    StrictCodecs.optional(Codec.FLOAT, "work_plane", 16.0f).forGetter(SceneDefinition::workPlane),
                    StrictCodecs.optional(Codec.BOOL, "idle_visible", true).forGetter(SceneDefinition::idleVisible),
                    StrictCodecs.optional(NodeDefinition.CODEC.listOf(), "nodes", List.<NodeDefinition>of())
                            .forGetter(SceneDefinition::nodes),
                    StrictCodecs.optional(InventoryLayout.CODEC, "inventory").forGetter(SceneDefinition::inventory),
                    StrictCodecs.optional(InterfaceOptions.CODEC, "interface", InterfaceOptions.DEFAULT)
                            .forGetter(SceneDefinition::ui),
                    StrictCodecs.optional(CarryPlane.CODEC.listOf(), "carry_planes", List.<CarryPlane>of())
                            .forGetter(SceneDefinition::carryPlanes),
                    StrictCodecs.optional(InventoryDrawer.CODEC, "inventory_drawer")
                            .forGetter(SceneDefinition::inventoryDrawer),
                    StrictCodecs.optional(PourOptions.CODEC, "pouring", PourOptions.DEFAULT)
                            .forGetter(SceneDefinition::pouring),
                    StrictCodecs.optional(CaptionOptions.CODEC, "captions", CaptionOptions.DEFAULT)
                            .forGetter(SceneDefinition::captions),
                    StrictCodecs.optional(PlacingOptions.CODEC, "placing").forGetter(SceneDefinition::placing),
                    StrictCodecs.optional(ClearViewOptions.CODEC, "clear_view", ClearViewOptions.DEFAULT)
                            .forGetter(SceneDefinition::clearView),
                    StrictCodecs.optional(GainOptions.CODEC, "gains", GainOptions.DEFAULT)
                            .forGetter(SceneDefinition::gains),
                    StrictCodecs.optional(Codec.BOOL, "put_away", true)
                            .forGetter(SceneDefinition::putAway),
                    StrictCodecs.optional(HudOptions.CODEC, "hud", HudOptions.DEFAULT)
                            .forGetter(SceneDefinition::hud)
            ).apply(instance, SceneDefinition::new)
    ).comapFlatMap(SceneDefinition::validate, scene -> scene);

    /** Copies the node and carry plane lists into immutable lists. */
    public SceneDefinition {
        // List.copyOf gives the record its own unmodifiable lists, so the Builder's lists, which
        // build passes in directly, can keep changing without touching a built scene. It throws
        // NullPointerException on a null list or a null element.
        nodes = List.copyOf(nodes);
        carryPlanes = List.copyOf(carryPlanes);
    }

    /** A scene with the default {@link HudOptions}. */
    public SceneDefinition(CameraRig camera, float workPlane, boolean idleVisible, List<NodeDefinition> nodes,
            Optional<InventoryLayout> inventory, InterfaceOptions ui, List<CarryPlane> carryPlanes,
            Optional<InventoryDrawer> inventoryDrawer, PourOptions pouring, CaptionOptions captions,
            Optional<PlacingOptions> placing, ClearViewOptions clearView, GainOptions gains, boolean putAway) {
        this(camera, workPlane, idleVisible, nodes, inventory, ui, carryPlanes, inventoryDrawer, pouring, captions,
                placing, clearView, gains, putAway, HudOptions.DEFAULT);
    }

    /** A scene with put-away enabled and the default {@link HudOptions}. */
    public SceneDefinition(CameraRig camera, float workPlane, boolean idleVisible, List<NodeDefinition> nodes,
            Optional<InventoryLayout> inventory, InterfaceOptions ui, List<CarryPlane> carryPlanes,
            Optional<InventoryDrawer> inventoryDrawer, PourOptions pouring, CaptionOptions captions,
            Optional<PlacingOptions> placing, ClearViewOptions clearView, GainOptions gains) {
        this(camera, workPlane, idleVisible, nodes, inventory, ui, carryPlanes, inventoryDrawer, pouring, captions,
                placing, clearView, gains, true);
    }

    /** A scene with the default {@link GainOptions}. */
    public SceneDefinition(CameraRig camera, float workPlane, boolean idleVisible, List<NodeDefinition> nodes,
            Optional<InventoryLayout> inventory, InterfaceOptions ui, List<CarryPlane> carryPlanes,
            Optional<InventoryDrawer> inventoryDrawer, PourOptions pouring, CaptionOptions captions,
            Optional<PlacingOptions> placing, ClearViewOptions clearView) {
        // Chains through the shorter constructors: this one fills gains, the next fills putAway
        // with true, and the next fills hud. All three end in the canonical constructor and its
        // list copies, and none of them calls validate.
        this(camera, workPlane, idleVisible, nodes, inventory, ui, carryPlanes, inventoryDrawer, pouring, captions,
                placing, clearView, GainOptions.DEFAULT);
    }

    /**
     * The carry height at board point {@code (x, z)}: the work plane plus {@code lift}, raised to
     * the highest of the carry planes that apply to {@code node}.
     *
     * @param node  the node being carried
     * @param lift  added to the work plane
     * @param x     the point's board x
     * @param z     the point's board z
     */
    public float carryHeight(String node, float lift, float x, float z) {
        // Example: workPlane 16 and lift 2 give base 18. A matching plane whose heightAt gives 20
        // raises the result to 20, while one giving 17 leaves it at 18.
        float base = workPlane + lift;
        float surface = base;
        for (CarryPlane plane : carryPlanes) {
            // Planes that do not apply to the node are skipped, so with no matching plane the
            // result is just base.
            if (plane.appliesTo(node)) {
                // Math.max means a plane can only raise the height, never lower it below base or
                // below another plane's value.
                surface = Math.max(surface, plane.heightAt(x, z, base));
            }
        }
        return surface;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Visits every authored node, top-down, each parent before its children. */
    public void forEachNode(Consumer<NodeDefinition> action) {
        // Top-level nodes are visited in list order, and each one's whole subtree finishes before
        // the next top-level node starts.
        nodes.forEach(node -> visit(node, action));
    }

    /**
     * Depth-first, pre-order recursion: the node goes to action before any child, so stack depth
     * grows with how deeply nodes are nested.
     */
    private static void visit(NodeDefinition node, Consumer<NodeDefinition> action) {
        action.accept(node);
        node.children().forEach(child -> visit(child, action));
    }

    /**
     * The checks run in a fixed order and the first failing one decides the error: node ids, then
     * inventory versus drawer, then glances.
     */
    private static DataResult<SceneDefinition> validate(SceneDefinition scene) {
        // Ids must be unique across the whole tree.
        Set<String> seen = new HashSet<>();
        List<String> duplicates = new ArrayList<>();
        // All duplicates are collected before failing, so one message names every clash. An id
        // used three times appears twice in the list, because only its second and later uses fail
        // seen.add.
        scene.forEachNode(node -> {
            if (!seen.add(node.id())) {
                duplicates.add(node.id());
            }
        });
        if (!duplicates.isEmpty()) {
            return DataResult.error(() -> "Duplicate node ids: " + duplicates);
        }
        // A scene has an inventory or an inventory drawer, not both.
        if (scene.inventory.isPresent() && scene.inventoryDrawer.isPresent()) {
            return DataResult.error(() -> "A scene has either \"inventory\" or \"inventory_drawer\", not both");
        }
        return validateGlances(scene);
    }

    /** Glance ids must be unique, and each screen edge belongs to one glance or the drawer. */
    private static DataResult<SceneDefinition> validateGlances(SceneDefinition scene) {
        Set<String> glanceIds = new HashSet<>();
        Set<InventoryDrawer.Side> edges = new HashSet<>();
        // The drawer's side is claimed first, so a glance on that same edge fails. For example, a
        // drawer on the left plus a glance with edge left gives the "taken twice" error naming
        // that glance.
        scene.inventoryDrawer.ifPresent(drawer -> edges.add(drawer.side()));
        // Unlike the node check, this loop stops at the first duplicate glance id or the first
        // edge clash.
        for (CameraGlance glance : scene.camera.glances()) {
            if (!glanceIds.add(glance.id())) {
                return DataResult.error(() -> "Duplicate glance id: " + glance.id());
            }
            // Glances with no edge take part only in the id check.
            if (glance.edge().isPresent() && !edges.add(glance.edge().get())) {
                return DataResult.error(() ->
                        "The " + glance.edge().get().getSerializedName() + " edge of the screen is taken twice: "
                                + "glance \"" + glance.id() + "\" needs one of its own");
            }
        }
        return DataResult.success(scene);
    }

    /**
     * Starts from the same defaults the codec uses: work plane 16, idle visible and put away true,
     * and the DEFAULT option objects. The three optional parts stay null until set, and build
     * wraps them with Optional.ofNullable. node and carryPlane append, while every other setter
     * overwrites. The builder keeps its lists after build, so a second build includes every entry
     * added before it.
     */
    public static final class Builder {
        private CameraRig camera = CameraRig.DEFAULT;
        private float workPlane = 16.0f;
        private boolean idleVisible = true;
        private final List<NodeDefinition> nodes = new ArrayList<>();
        /**
         * Null means no inventory. Setting both this and inventoryDrawer makes build throw.
         */
        private com.galtaria.diegesis.api.scene.InventoryLayout inventory;
        private InterfaceOptions ui = InterfaceOptions.DEFAULT;
        private final java.util.List<CarryPlane> carryPlanes = new java.util.ArrayList<>();
        private com.galtaria.diegesis.api.scene.InventoryDrawer inventoryDrawer;
        private PourOptions pouring = PourOptions.DEFAULT;
        private CaptionOptions captions = CaptionOptions.DEFAULT;
        private com.galtaria.diegesis.api.scene.PlacingOptions placing;
        private ClearViewOptions clearView = ClearViewOptions.DEFAULT;
        private GainOptions gains = GainOptions.DEFAULT;
        private boolean putAway = true;
        private com.galtaria.diegesis.api.scene.HudOptions hud = com.galtaria.diegesis.api.scene.HudOptions.DEFAULT;

        private Builder() {
        }

        public Builder camera(CameraRig value) {
            this.camera = value;
            return this;
        }

        /** Sets whether the scene puts away. */
        public Builder putAway(boolean value) {
            this.putAway = value;
            return this;
        }

        /** Sets the HUD options. */
        public Builder hud(com.galtaria.diegesis.api.scene.HudOptions value) {
            this.hud = value;
            return this;
        }

        /** Sets the gain options. */
        public Builder gains(GainOptions value) {
            this.gains = value;
            return this;
        }

        /** Sets the clear-view options. */
        public Builder clearView(ClearViewOptions value) {
            this.clearView = value;
            return this;
        }

        /** Sets the interface options. */
        public Builder ui(InterfaceOptions value) {
            this.ui = value;
            return this;
        }

        /** Adds a carry plane; repeatable. */
        public Builder carryPlane(CarryPlane value) {
            this.carryPlanes.add(value);
            return this;
        }

        /**
         * Passing null clears an inventory set earlier, since build turns null into an empty
         * Optional.
         */
        public Builder inventory(com.galtaria.diegesis.api.scene.InventoryLayout value) {
            this.inventory = value;
            return this;
        }

        /** Sets the inventory drawer, used instead of an inventory. */
        public Builder inventoryDrawer(com.galtaria.diegesis.api.scene.InventoryDrawer value) {
            this.inventoryDrawer = value;
            return this;
        }

        /** Sets the pouring options. */
        public Builder pouring(PourOptions value) {
            this.pouring = value;
            return this;
        }

        /** Sets the placing options. */
        public Builder placing(com.galtaria.diegesis.api.scene.PlacingOptions value) {
            this.placing = value;
            return this;
        }

        public Builder captions(CaptionOptions value) {
            this.captions = value;
            return this;
        }

        /**
         * This becomes the base to which carryHeight adds lift.
         */
        public Builder workPlane(float pixels) {
            this.workPlane = pixels;
            return this;
        }

        public Builder idleVisible(boolean value) {
            this.idleVisible = value;
            return this;
        }

        /**
         * Adds a top-level node. Ids across the whole tree, children included, must differ or
         * build throws.
         */
        public Builder node(NodeDefinition node) {
            this.nodes.add(node);
            return this;
        }

        public SceneDefinition build() {
            SceneDefinition scene = new SceneDefinition(camera, workPlane, idleVisible, nodes,
                    java.util.Optional.ofNullable(inventory), ui, carryPlanes,
                    java.util.Optional.ofNullable(inventoryDrawer), pouring, captions,
                    java.util.Optional.ofNullable(placing), clearView, gains, putAway, hud);
            // Runs the same validate as decoding, but getOrThrow turns an error result into an
            // exception, so an invalid builder never yields a scene.
            return SceneDefinition.validate(scene).getOrThrow();
        }
    }
}
