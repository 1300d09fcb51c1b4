/*
 * Describes how a MENU-authority station lines its slot groups and outputs up with the slots of a
 * vanilla container, and which container types count as that container. A Builder, started by of
 * with at least one MenuType, collects extra registry names, per-group slot ranges, per-output
 * slot indices and two tick settings, checking or clamping each value as it arrives. build freezes
 * them into this immutable value. StationType.Builder.checkMenu compares the slots and outputs
 * maps against the station's schema, and accepts tells whether a given menu type matches the
 * binding.
 */
package com.galtaria.diegesis.api.station;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

/**
 * How a {@link Authority#MENU} station's slot groups and outputs map onto a vanilla
 * {@link MenuType} container.
 *
 * @see StationType.Builder#menu(MenuBinding)
 */
public final class MenuBinding {
    /** Default for {@link Builder#openTimeoutTicks}. */
    public static final int DEFAULT_OPEN_TIMEOUT = 30;
    /** Default for {@link Builder#autoDelayTicks}. */
    public static final int DEFAULT_AUTO_DELAY = 3;

    private final List<MenuType<?>> accepted;
    private final Set<ResourceLocation> acceptedNames;
    /**
     * Group name to its run of consecutive container slot indices; naming a group twice in the
     * builder keeps only the last range.
     */
    private final Map<String, SlotRange> slots;
    private final Map<String, Integer> outputs;
    private final int openTimeoutTicks;
    private final int autoDelayTicks;

    private MenuBinding(Builder builder) {
        // Each collection is copied into an unmodifiable one, so a builder reused after build
        // cannot change this binding; Set.copyOf and Map.copyOf do not keep the builder's
        // insertion order.
        this.accepted = List.copyOf(builder.accepted);
        this.acceptedNames = Set.copyOf(builder.acceptedNames);
        this.slots = Map.copyOf(builder.slots);
        this.outputs = Map.copyOf(builder.outputs);
        this.openTimeoutTicks = builder.openTimeoutTicks;
        this.autoDelayTicks = builder.autoDelayTicks;
    }

    /** Start a binding accepting these containers; at least one is required. */
    public static Builder of(MenuType<?>... accepted) {
        // An empty call is rejected here rather than at build, so every binding accepts at least
        // one type by instance.
        if (accepted.length == 0) {
            throw new IllegalArgumentException("A menu binding needs at least one menu type");
        }
        return new Builder(List.of(accepted));
    }

    /** Whether this menu type is accepted, by instance or by registry name. */
    public boolean accepts(MenuType<?> type) {
        // Null never matches. Instance equality is tried first, and the registry key is looked up
        // only when alsoAccepts added names, so a type whose id was listed there also matches
        // though its instance was never given to of.
        return type != null && (accepted.contains(type)
                || (!acceptedNames.isEmpty() && acceptedNames.contains(BuiltInRegistries.MENU.getKey(type))));
    }

    /** The extra menu type names accepted through {@link Builder#alsoAccepts}. */
    public Set<ResourceLocation> acceptedNames() {
        return acceptedNames;
    }

    /** The accepted menu types. */
    public List<MenuType<?>> accepted() {
        return accepted;
    }

    /** The menu slot range of every slot group. */
    public Map<String, SlotRange> slots() {
        return slots;
    }

    /** The menu slot index of every output. */
    public Map<String, Integer> outputs() {
        return outputs;
    }

    /** Ticks a player may stand far from the station before the container closes. */
    public int openTimeoutTicks() {
        return openTimeoutTicks;
    }

    /** Delay a menu scene is built with. */
    public int autoDelayTicks() {
        return autoDelayTicks;
    }

    /** One slot group's menu slots: first index, and how many (consecutive). */
    public record SlotRange(int first, int count) {
    }

    /** Builds a {@link MenuBinding}. */
    public static final class Builder {
        private final List<MenuType<?>> accepted;
        private final Set<ResourceLocation> acceptedNames = new LinkedHashSet<>();
        private final Map<String, SlotRange> slots = new LinkedHashMap<>();
        private final Map<String, Integer> outputs = new LinkedHashMap<>();
        private int openTimeoutTicks = DEFAULT_OPEN_TIMEOUT;
        private int autoDelayTicks = DEFAULT_AUTO_DELAY;

        private Builder(List<MenuType<?>> accepted) {
            this.accepted = accepted;
        }

        /** More accepted containers given by id — for menu types that cannot be
         * referenced directly. */
        public Builder alsoAccepts(ResourceLocation... menus) {
            // Each id must be non-null; an id given twice is stored once.
            for (ResourceLocation menu : menus) {
                this.acceptedNames.add(Objects.requireNonNull(menu));
            }
            return this;
        }

        /** A slot group's menu slot range. */
        public Builder slots(String group, int firstMenuSlot, int count) {
            // Ranges start at zero or above and hold at least one slot: slots("in", 3, 2) maps the
            // group onto container slots 3 and 4, while a count of 0 throws; the group name is
            // null-checked only after this test.
            if (firstMenuSlot < 0 || count <= 0) {
                throw new IllegalArgumentException("Bad menu slots for " + group + ": " + firstMenuSlot + " + " + count);
            }
            this.slots.put(Objects.requireNonNull(group), new SlotRange(firstMenuSlot, count));
            return this;
        }

        /** An output's menu slot index. */
        public Builder output(String name, int menuSlot) {
            // Negative indices throw; naming an output again replaces its index.
            if (menuSlot < 0) {
                throw new IllegalArgumentException("Bad menu slot for " + name + ": " + menuSlot);
            }
            this.outputs.put(Objects.requireNonNull(name), menuSlot);
            return this;
        }

        /** Ticks a player may stand away from the station — at least 1. */
        public Builder openTimeoutTicks(int ticks) {
            // Zero and negative values become 1.
            this.openTimeoutTicks = Math.max(1, ticks);
            return this;
        }

        /** The delay a menu scene is built with, at least 2 — see {@link MenuBinding#autoDelayTicks}. */
        public Builder autoDelayTicks(int ticks) {
            // Anything under 2 becomes 2, so autoDelayTicks(0) stores 2.
            this.autoDelayTicks = Math.max(2, ticks);
            return this;
        }

        public MenuBinding build() {
            return new MenuBinding(this);
        }
    }
}
