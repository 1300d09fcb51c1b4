/*
 * Describes one scene node and the tree under it, read from JSON through CODEC or put together in
 * code through Builder. Both paths end in the canonical constructor, which copies the extra object
 * and the child list, and then in validate. validate allows at most one of grabbable, slot, output
 * and control, and requires stroke surfaces, drop zones and unpickable nodes to carry no role.
 * Decoding reads the field group, calls create to restore the record's component order, then calls
 * validate; encoding passes the node through unchanged. Children use the same CODEC, so every node
 * in a decoded tree is checked on its own.
 */
package com.galtaria.diegesis.api.scene;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.util.ExtraCodecs;

import org.joml.Vector3f;

/**
 * A single node of a scene: an id, a transform, an optional visual and collider, flags, at most
 * one interactive role, optional tank, emitter and light, extra data and child nodes.
 */
public record NodeDefinition(
        String id,
        Transform transform,
        Optional<Visual> visual,
        Optional<Box> collider,
        boolean trigger,
        boolean pickable,
        boolean precise,
        boolean strokes,
        Optional<String> dropZone,
        boolean takesItems,
        Optional<String> tooltip,
        Optional<Grabbable> grabbable,
        Optional<SlotBinding> slot,
        Optional<OutputBinding> output,
        Optional<ControlBinding> control,
        Optional<TankBinding> tank,
        Optional<EmitterDefinition> emitter,
        Optional<LightDefinition> light,
        boolean hidden,
        JsonObject extra,
        List<NodeDefinition> children
) {
    /** A node id: {@code [a-z0-9_]+}. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    /**
     * Ids must match ID in full, so "Lid" or "lid-2" fail with an error naming the id while
     * "lid_2" passes; encoding writes the string back unchanged. Builder also sends its id through
     * this codec, so code-built and decoded nodes share one rule.
     */
    public static final Codec<String> ID_CODEC =
            Codec.STRING.comapFlatMap(
                    id -> ID.matcher(id).matches()
                            ? DataResult.success(id)
                            : DataResult.error(() -> "Node ids are lower case letters, digits and _: " + id),
                    id -> id);

    /** Reads {@code extra} through {@link ExtraCodecs#JSON}, accepting only JSON objects. */
    private static final Codec<JsonObject> JSON_OBJECT =
            ExtraCodecs.JSON.comapFlatMap(
                    json -> json.isJsonObject()
                            ? DataResult.success(json.getAsJsonObject())
                            : DataResult.error(() -> "\"extra\" must be an object"),
                    json -> json);

    /**
     * Wrapped in lazyInitialized because the children field refers to CODEC itself, which would
     * still be null while this field is being initialised. Transform and Flags are map codecs read
     * from the same object, so keys such as "trigger" sit at the node's top level beside "id". A
     * missing "extra" becomes an empty object and a missing "children" an empty list. comapFlatMap
     * runs validate after decoding, so a node with two roles fails to parse instead of being
     * built.
     */
    public static final Codec<NodeDefinition> CODEC =
            Codec.lazyInitialized(
                    () -> StrictCodecs.record(instance -> instance.group(
                            ID_CODEC.fieldOf("id").forGetter(NodeDefinition::id),
                            Transform.MAP_CODEC.forGetter(NodeDefinition::transform),
                            StrictCodecs.optional(Visual.CODEC, "visual").forGetter(NodeDefinition::visual),
                            StrictCodecs.optional(Box.CODEC, "collider").forGetter(NodeDefinition::collider),
                            Flags.MAP_CODEC.forGetter(node -> new Flags(node.trigger, node.pickable, node.precise, node.strokes, node.hidden, node.tooltip, node.dropZone, node.takesItems)),
                            StrictCodecs.optional(Grabbable.CODEC, "grabbable").forGetter(NodeDefinition::grabbable),
                            StrictCodecs.optional(SlotBinding.CODEC, "slot").forGetter(NodeDefinition::slot),
                            StrictCodecs.optional(OutputBinding.CODEC, "output").forGetter(NodeDefinition::output),
                            StrictCodecs.optional(ControlBinding.CODEC, "control").forGetter(NodeDefinition::control),
                            StrictCodecs.optional(TankBinding.CODEC, "tank").forGetter(NodeDefinition::tank),
                            StrictCodecs.optional(EmitterDefinition.CODEC, "emitter").forGetter(NodeDefinition::emitter),
                            StrictCodecs.optional(LightDefinition.CODEC, "light").forGetter(NodeDefinition::light),
                            StrictCodecs.optional(JSON_OBJECT, "extra", new JsonObject()).forGetter(NodeDefinition::extra),
                            StrictCodecs.optional(NodeDefinition.CODEC.listOf(), "children", List.of()).forGetter(NodeDefinition::children))
                            .apply(instance, NodeDefinition::create))
                            .comapFlatMap(NodeDefinition::validate, node -> node));

    /**
     * Copying means later edits to the JsonObject or list a caller passed in, including a Builder
     * reused after build, do not reach this node; List.copyOf also makes children unmodifiable and
     * rejects null entries. The constructor does not call validate; only CODEC and Builder.build
     * check the role rules.
     */
    public NodeDefinition {
        extra = extra.deepCopy();
        children = List.copyOf(children);
    }

    /**
     * Starts a builder for a node with the given id.
     *
     * @param id a lower case id
     */
    public static Builder builder(String id) {
        // The id is checked at once, so builder("Bad Id") throws before any setter runs.
        return new Builder(id);
    }

    /**
     * @return whether this node has a grabbable, slot, output or control role
     */
    public boolean isInteractive() {
        // Only the four role components count; a node with just a tank, emitter, light, trigger or
        // drop zone is not interactive.
        return grabbable.isPresent()
                || slot.isPresent()
                || output.isPresent()
                || control.isPresent();
    }

    private static DataResult<NodeDefinition> validate(NodeDefinition node) {
        // Each present role adds one, so grabbable plus slot gives 2.
        int roles = (node.grabbable.isPresent() ? 1 : 0)
                + (node.slot.isPresent() ? 1 : 0)
                + (node.output.isPresent() ? 1 : 0)
                + (node.control.isPresent() ? 1 : 0);

        // Checked first, so a node with two roles reports this message even if it also breaks a
        // later rule.
        if (roles > 1) {
            return DataResult.error(() -> "Node \"" + node.id
                    + "\" has more than one of grabbable, slot, output, control; put the others on child nodes");
        }

        // A stroke surface has no role, stays pickable and is not a trigger.
        if (node.strokes && (roles > 0 || !node.pickable || node.trigger)) {
            // Example: strokes true with pickable false fails here, as does strokes together with
            // a slot.
            return DataResult.error(() -> "Node \"" + node.id
                    + "\" takes strokes, so it has no role and can be hit");
        }

        // A drop zone has no role, takes no strokes, stays pickable and is not a trigger.
        if (node.dropZone.isPresent() && (roles > 0 || node.strokes || !node.pickable || node.trigger)) {
            // Unlike the stroke rule, this one also rejects a drop zone that takes strokes, so a
            // node is at most one of the two.
            return DataResult.error(() -> "Node \"" + node.id
                    + "\" is a drop zone, so it has no role and can be hit");
        }

        // A node that cannot be picked could never use a role or trigger.
        if (!node.pickable && (roles > 0 || node.trigger)) {
            // Only nodes that are neither stroke surfaces nor drop zones reach this check, since
            // those already required pickable. An unpickable node may still have a visual,
            // collider, tank, emitter or light.
            return DataResult.error(() -> "Node \"" + node.id
                    + "\" is not pickable but has a role or is a trigger;"
                    + " a node the cursor or carried objects cannot reach could never be used");
        }

        return DataResult.success(node);
    }

    /**
     * Takes arguments in the CODEC group's order and spreads Flags back into the record's
     * component order, where tooltip, drop zone and takes_items come before the roles and hidden
     * comes after light.
     */
    private static NodeDefinition create(
            String id,
            Transform transform,
            Optional<Visual> visual,
            Optional<Box> collider,
            Flags flags,
            Optional<Grabbable> grabbable,
            Optional<SlotBinding> slot,
            Optional<OutputBinding> output,
            Optional<ControlBinding> control,
            Optional<TankBinding> tank,
            Optional<EmitterDefinition> emitter,
            Optional<LightDefinition> light,
            JsonObject extra,
            List<NodeDefinition> children) {
        return new NodeDefinition(
                id,
                transform,
                visual,
                collider,
                flags.trigger,
                flags.pickable,
                flags.precise,
                flags.strokes,
                flags.dropZone,
                flags.takesItems,
                flags.tooltip,
                grabbable,
                slot,
                output,
                control,
                tank,
                emitter,
                light,
                flags.hidden,
                extra,
                children);
    }

    /** The node flags gathered into one map codec, to keep the record codec within the group size limit. */
    private record Flags(boolean trigger, boolean pickable, boolean precise, boolean strokes, boolean hidden, Optional<String> tooltip, Optional<String> dropZone, boolean takesItems) {
        /**
         * Each flag has its own JSON key. An absent "pickable" reads as true, the other booleans
         * as false, and the two strings stay empty; "drop_zone" and "takes_items" are snake case,
         * unlike the record names.
         */
        static final MapCodec<Flags> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                StrictCodecs.optional(Codec.BOOL, "trigger", false).forGetter(Flags::trigger),
                StrictCodecs.optional(Codec.BOOL, "pickable", true).forGetter(Flags::pickable),
                StrictCodecs.optional(Codec.BOOL, "precise", false).forGetter(Flags::precise),
                StrictCodecs.optional(Codec.BOOL, "strokes", false).forGetter(Flags::strokes),
                StrictCodecs.optional(Codec.BOOL, "hidden", false).forGetter(Flags::hidden),
                StrictCodecs.optional(Codec.STRING, "tooltip").forGetter(Flags::tooltip),
                StrictCodecs.optional(Codec.STRING, "drop_zone").forGetter(Flags::dropZone),
                StrictCodecs.optional(Codec.BOOL, "takes_items", false).forGetter(Flags::takesItems))
                .apply(instance, Flags::new));
    }

    /**
     * Builds a {@link NodeDefinition} in code.
     */
    public static final class Builder {
        private final String id;
        private Transform transform = Transform.IDENTITY;
        /**
         * Role and part fields stay null until set, and build wraps each with Optional.ofNullable,
         * so passing null to a setter clears it.
         */
        private Visual visual;
        private Box collider;
        private Grabbable grabbable;
        private SlotBinding slot;
        private OutputBinding output;
        private ControlBinding control;
        private TankBinding tank;
        private EmitterDefinition emitter;
        private LightDefinition light;
        private boolean trigger;
        /**
         * Starts true, matching the codec's "pickable" default, so a flag left unset means the
         * same in code and in JSON.
         */
        private boolean pickable = true;
        private boolean precise;
        private boolean strokes;
        private String dropZone;
        private boolean takesItems;
        private String tooltip;
        private boolean hidden;
        private JsonObject extra = new JsonObject();
        /**
         * Collects children in call order; the constructor copies this list at build time.
         */
        private final List<NodeDefinition> children = new ArrayList<>();

        private Builder(String id) {
            // Wraps the id in a JSON string and decodes it with ID_CODEC, so an id that fails the
            // pattern throws from getOrThrow here.
            this.id = ID_CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive(id)).getOrThrow();
        }

        public Builder at(float x, float y, float z) {
            // Replaces only the position and keeps the rest of the current transform. A later call
            // to transform discards this position, so call at after transform to combine both.
            this.transform = transform.withPos(new Vector3f(x, y, z));

            return this;
        }

        public Builder transform(Transform value) {
            this.transform = value;

            return this;
        }

        public Builder visual(Visual value) {
            this.visual = value;

            return this;
        }

        public Builder collider(Box value) {
            this.collider = value;

            return this;
        }

        public Builder grabbable(Grabbable value) {
            // All four role setters can be called, but build rejects more than one role; calling
            // the same setter twice keeps the last value.
            this.grabbable = value;

            return this;
        }

        public Builder slot(SlotBinding value) {
            this.slot = value;

            return this;
        }

        public Builder output(OutputBinding value) {
            this.output = value;

            return this;
        }

        public Builder control(ControlBinding value) {
            this.control = value;

            return this;
        }

        public Builder tank(TankBinding value) {
            this.tank = value;

            return this;
        }

        public Builder emitter(EmitterDefinition value) {
            this.emitter = value;

            return this;
        }

        public Builder light(LightDefinition value) {
            this.light = value;

            return this;
        }

        public Builder precise() {
            this.precise = true;

            return this;
        }

        public Builder strokes() {
            this.strokes = true;

            return this;
        }

        public Builder dropZone(String slotGroup) {
            // Stored as the drop_zone flag. The node must then stay pickable, not be a trigger,
            // take no strokes and have no role, or build fails.
            this.dropZone = slotGroup;

            return this;
        }

        /** Marks the node as taking items. */
        public Builder takesItems() {
            this.takesItems = true;

            return this;
        }

        public Builder trigger() {
            this.trigger = true;

            return this;
        }

        /** The node cannot be reached by the cursor or carried objects. */
        public Builder notPickable() {
            // After this, build fails if any role or trigger is also set.
            this.pickable = false;

            return this;
        }

        /** @param translationKey a translation key used as this node's tooltip. */
        public Builder tooltip(String translationKey) {
            this.tooltip = translationKey;

            return this;
        }

        /** Marks the node as hidden. */
        public Builder hidden() {
            this.hidden = true;

            return this;
        }

        /** Sets the free-form {@code extra} object of the node. */
        public Builder extra(JsonObject value) {
            // The constructor deep-copies the object at build time, so edits made before build are
            // kept and edits made after it are not.
            this.extra = value;

            return this;
        }

        public Builder child(NodeDefinition child) {
            // Each child has already passed its own build or decode, so it was validated there.
            this.children.add(child);

            return this;
        }

        /**
         * @throws IllegalStateException if the node breaks a validation rule
         */
        public NodeDefinition build() {
            NodeDefinition node = new NodeDefinition(
                    id,
                    transform,
                    Optional.ofNullable(visual),
                    Optional.ofNullable(collider),
                    trigger,
                    pickable,
                    precise,
                    strokes,
                    Optional.ofNullable(dropZone),
                    takesItems,
                    Optional.ofNullable(tooltip),
                    Optional.ofNullable(grabbable),
                    Optional.ofNullable(slot),
                    Optional.ofNullable(output),
                    Optional.ofNullable(control),
                    Optional.ofNullable(tank),
                    Optional.ofNullable(emitter),
                    Optional.ofNullable(light),
                    hidden,
                    extra,
                    children);

            // The node is built first and then checked; on failure it is discarded and getOrThrow
            // throws with the message from validate.
            return validate(node).getOrThrow();
        }
    }
}
