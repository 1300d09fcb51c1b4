/*
 * Declares a station's slot groups, controls, output groups and fluid tanks through a Builder,
 * which checks each name and rejects reuse across all four kinds. build copies the builder's
 * collections into unmodifiable insertion-ordered views, so the schema keeps declaration order and
 * later builder calls do not change it. The query methods answer from those maps: whether a slot
 * exists, whether the station has items at all, and whether anything is kept on close.
 */
package com.galtaria.diegesis.api.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a station has: its named slot groups, its controls, its fluid tanks, its output groups.
 * Immutable once built; names are shared across all four kinds and may be used only once.
 */
public final class StationSchema {

    /**
     * Has no slot groups, controls, outputs or tanks, so hasItems and keepsItems are both false
     * for it.
     */
    public static final StationSchema EMPTY = builder().build();

    private final Map<String, SlotGroup> slotGroups;
    private final Map<String, ControlSpec> controls;
    private final Set<String> outputs;

    private final Map<String, TankSpec> tanks;

    private StationSchema(Builder builder) {
        // Copying before wrapping detaches the schema from the builder, so one builder can keep
        // adding names and build further schemas.
        this.slotGroups = Collections.unmodifiableMap(new LinkedHashMap<>(builder.slotGroups));
        this.controls = Collections.unmodifiableMap(new LinkedHashMap<>(builder.controls));
        this.outputs = Collections.unmodifiableSet(new LinkedHashSet<>(builder.outputs));
        this.tanks = Collections.unmodifiableMap(new LinkedHashMap<>(builder.tanks));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, SlotGroup> slotGroups() {
        return slotGroups;
    }

    public Map<String, ControlSpec> controls() {
        return controls;
    }

    /** Names of the output groups. */
    public Set<String> outputs() {
        return outputs;
    }

    /** Fluid tanks by name. */
    public Map<String, TankSpec> tanks() {
        return tanks;
    }

    public boolean hasSlot(SlotRef ref) {
        SlotGroup group = slotGroups.get(ref.group());
        // An unknown group gives false, and no lower bound is needed because SlotRef rejects
        // negative indexes. For a group of size 2, input[1] exists and input[2] does not.
        return group != null && ref.index() < group.size();
    }

    /** True when the station has any slot group or output. */
    public boolean hasItems() {
        // Tanks and controls alone do not count.
        return !slotGroups.isEmpty() || !outputs.isEmpty();
    }

    /** True when any slot group keeps its contents on close, or any tank keeps its fluid. */
    public boolean keepsItems() {
        // A slot group counts when it was built with kept(), which clears returnOnClose; a tank
        // counts through its keep flag.
        return slotGroups.values().stream().anyMatch(group -> !group.rules().returnOnClose())
                || tanks.values().stream().anyMatch(TankSpec::keep);
    }

    public static final class Builder {

        private final Map<String, SlotGroup> slotGroups = new LinkedHashMap<>();
        private final Map<String, ControlSpec> controls = new LinkedHashMap<>();
        private final Set<String> outputs = new LinkedHashSet<>();

        private final Map<String, TankSpec> tanks = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder tank(String name, TankSpec spec) {
            // The name is checked before insertion, so a bad or reused name throws and leaves the
            // builder unchanged.
            checkName(name);
            tanks.put(name, spec);
            return this;
        }

        /** @param name lower case letters, digits, `_`; the address of the group */
        public Builder slots(String name, int size) {
            return slots(name, size, SlotRules.DEFAULT);
        }

        public Builder slots(String name, int size, SlotRules rules) {
            checkName(name);
            // SlotGroup's constructor enforces 1..256 slots after the name check, so a bad size
            // throws before the group is stored.
            slotGroups.put(name, new SlotGroup(name, size, rules));
            return this;
        }

        public Builder control(String name, ControlSpec spec) {
            checkName(name);
            controls.put(name, spec);
            return this;
        }

        /** Declares an output group. */
        public Builder output(String name) {
            checkName(name);
            outputs.add(name);
            return this;
        }

        public StationSchema build() {
            return new StationSchema(this);
        }

        private void checkName(String name) {
            // The whole name must match, so an empty string or any upper-case letter fails.
            if (!name.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("Names are lower case letters, digits and _: " + name);
            }
            // Looks in all four collections, so, for example, a control may not share its name
            // with a slot group, output or tank.
            if (slotGroups.containsKey(name) || controls.containsKey(name) || outputs.contains(name)
                    || tanks.containsKey(name)) {
                throw new IllegalArgumentException("Name used twice: " + name);
            }
        }
    }

    /** One named group of slots; `input[0]` is the first slot of the group "input". */
    public record SlotGroup(String name, int size, SlotRules rules) {

        public SlotGroup {
            if (size < 1 || size > 256) {
                throw new IllegalArgumentException("Slot group \"" + name + "\" must have 1..256 slots, got " + size);
            }
        }

        public SlotRef ref(int index) {
            // SlotRef rejects a negative index here, while hasSlot reports whether an index falls
            // within the group's size.
            return new SlotRef(name, index);
        }
    }
}
