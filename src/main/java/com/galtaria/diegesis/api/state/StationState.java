/*
 * Holds the live contents of one station built from a StationSchema: item slot groups, item poses,
 * float controls, scripted outputs, liquid tanks and a free-form NBT blob. Every setter checks the
 * name against the schema, records what changed in a per-kind dirty set and runs the single change
 * listener. writeChanges and takeChanges both drain those same sets, so whichever runs first
 * consumes the changes. A slot group may be bound to a SlotStorage: reads then come from the
 * storage, while the array keeps a copy that pollStorages refreshes and compares against.
 * save/load handle disk NBT, and writeChanges/readChanges form a matched binary patch format.
 */
package com.galtaria.diegesis.api.state;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * Containers and data for ONE station.
 *
 * <p>A slot group can be <em>bound</em> to a {@link SlotStorage}, and {@link #setItem} writes straight through
 * to it. If nothing binds a group it falls back to an in-memory array.</p>
 *
 * <p>Changes are tracked and exported as a {@link Changes} patch or written as a network patch.</p>
 */
public final class StationState {

    private final StationSchema schema;

    /** The in-memory containers: also the receiving end of networked patches, and the fallback for unbound groups. */
    private final Map<String, ItemStack[]> slots = new HashMap<>();
    /** Externally bound storages. */
    private final Map<String, SlotStorage> storages = new HashMap<>();
    /**
     * Current control values; setControl and load store the spec-sanitized value, while
     * readChanges stores what it receives.
     */
    private final Map<String, Float> controls = new HashMap<>();
    /** Scripted read-only slots, set through {@link #setOutput}. */
    private final Map<String, ItemStack> outputs = new HashMap<>();
    /** Tanks, by name. Stored separately from {@link #slots} because the two are different kinds of thing. */
    private final Map<String, TankContents> tanks = new HashMap<>();
    /** Where each item's in-world body is. Absence means the default pose. */
    private final Map<SlotRef, ItemPose> poses = new HashMap<>();
    /** Poses that changed and need shipping. Tracked apart from {@link #dirtySlots}. */
    private final Set<SlotRef> dirtyPoses = new LinkedHashSet<>();

    /** Dirty tracking, drained by {@link #writeChanges} / {@link #takeChanges}. */
    private final Set<SlotRef> dirtySlots = new LinkedHashSet<>();
    private final Set<String> dirtyTanks = new LinkedHashSet<>();
    private final Set<String> dirtyControls = new LinkedHashSet<>();
    private final Set<String> dirtyOutputs = new LinkedHashSet<>();
    /**
     * Scratch NBT blob; data() and setData copy in and out, so outside code changes it only
     * through setData, which marks it dirty.
     */
    private CompoundTag data = new CompoundTag();
    /**
     * A single flag, since the blob is tracked as one unit rather than per key.
     */
    private boolean dirtyData;

    /**
     * No-op default so setters can run it before a listener is installed.
     */
    private Runnable changeListener = () -> {
    };

    /**
     * Every group, control, output and tank the schema declares gets a map entry here, and later
     * methods treat these keys as the station's names: a name missing from them is rejected or
     * ignored. Slot arrays start filled with ItemStack.EMPTY, so no entry is null.
     */
    public StationState(StationSchema schema) {
        this.schema = schema;
        for (var group : schema.slotGroups().values()) {
            var stacks = new ItemStack[group.size()];
            Arrays.fill(stacks, ItemStack.EMPTY);
            slots.put(group.name(), stacks);
        }
        schema.controls().forEach((name, spec) -> controls.put(name, spec.initial()));
        schema.outputs().forEach(name -> outputs.put(name, ItemStack.EMPTY));
        schema.tanks().forEach((name, spec) -> tanks.put(name, spec.initial()));
    }

    public StationSchema schema() {
        return schema;
    }

    // --- slots ---

    public ItemStack getItem(SlotRef ref) {
        var stacks = slots.get(ref.group());
        // Unknown groups and indices past the end read as empty instead of throwing, unlike
        // setItem.
        if (stacks == null || ref.index() >= stacks.length) return ItemStack.EMPTY;
        var storage = storages.get(ref.group());
        // A bound group is read from its storage, so the result can be newer than the array until
        // pollStorages runs.
        return storage != null ? storage.get(ref.index()) : stacks[ref.index()];
    }

    /** Writes an item into a slot. Bound slots write through to the bound storage. */
    public void setItem(SlotRef ref, ItemStack stack) {
        var stacks = slots.get(ref.group());
        if (stacks == null || ref.index() >= stacks.length) {
            throw new IllegalArgumentException("No slot " + ref + " in this station");
        }
        // For a bound group the storage gets the stack itself and the array a copy, so array and
        // storage match and the next pollStorages finds nothing to mark; an unbound group keeps
        // the caller's instance. Empty stacks are stored as ItemStack.EMPTY.
        var storage = storages.get(ref.group());
        if (storage != null) {
            storage.set(ref.index(), stack.isEmpty() ? ItemStack.EMPTY : stack);
            stacks[ref.index()] = stack.copy();
        } else {
            stacks[ref.index()] = stack.isEmpty() ? ItemStack.EMPTY : stack;
        }
        // The slot is marked dirty even when the new stack equals the old one.
        dirtySlots.add(ref);
        changeListener.run();
    }

    /**
     * Binds a slot group to live storage the host owns (e.g. an input bus). Requires matching sizes.
     */
    public void bindSlots(String group, SlotStorage storage) {
        var stacks = slots.get(group);
        if (stacks == null) throw new IllegalArgumentException("No slot group " + group + " in this station");
        if (storage.size() != stacks.length) {
            throw new IllegalArgumentException(
                    "Slot group " + group + " has " + stacks.length + " slots, its storage " + storage.size());
        }
        // Binding again replaces the previous storage. The poll right after pulls the storage's
        // contents into the array and marks every slot that differs, so the next patch carries
        // them.
        storages.put(group, storage);
        pollStorages();
    }

    public boolean isBound(String group) {
        return storages.containsKey(group);
    }

    /**
     * Copies live storage contents into the arrays, marking what changed. Cheap (a few compares per slot).
     */
    @ApiStatus.Internal
    public void pollStorages() {
        // Outside of setItem and readChanges, changes made directly to a bound storage reach the
        // arrays and the dirty set only through this method. ItemStack.matches compares item,
        // count and components; the listener runs once per changed slot, not once per poll.
        storages.forEach((group, storage) -> {
            var stacks = slots.get(group);
            for (int i = 0; i < stacks.length; i++) {
                var now = storage.get(i);
                if (!ItemStack.matches(stacks[i], now)) {
                    stacks[i] = now.copy();
                    dirtySlots.add(new SlotRef(group, i));
                    changeListener.run();
                }
            }
        });
    }

    // --- item poses ---

    /** A slot's pose, or null when the item is at rest. */
    public ItemPose getPose(SlotRef ref) {
        return poses.get(ref);
    }

    /**
     * Moves an item in its container, or puts it back ({@code null}). Does NOT touch the slot content.
     */
    public void setPose(SlotRef ref, ItemPose pose) {
        if (!schema.hasSlot(ref)) {
            throw new IllegalArgumentException("No slot " + ref + " in this station");
        }
        // Change is judged against the previous entry: removing an absent pose or putting an equal
        // one marks nothing and runs no listener. Example: setPose(ref, p) twice marks the slot
        // once; a following setPose(ref, null) marks it again and the patch carries the removal.
        boolean changed = pose == null ? poses.remove(ref) != null : !Objects.equals(poses.put(ref, pose), pose);
        if (!changed) return;
        dirtyPoses.add(ref);
        changeListener.run();
    }

    /** A copy of a slot group's current contents. */
    public ItemStack[] getItems(String group) {
        var stacks = slots.get(group);
        if (stacks == null) throw new IllegalArgumentException("No slot group " + group + " in this station");
        var storage = storages.get(group);
        // clone copies only the array; the stacks inside are the stored instances. A bound group
        // is read fresh from its storage instead.
        if (storage == null) return stacks.clone();
        var out = new ItemStack[stacks.length];
        Arrays.setAll(out, i -> storage.get(i));
        return out;
    }

    // --- controls ---

    public float getControl(String name) {
        Float value = controls.get(name);
        if (value == null) throw new IllegalArgumentException("No control " + name + " in this station");
        return value;
    }

    public void setControl(String name, float value) {
        var spec = schema.controls().get(name);
        if (spec == null) throw new IllegalArgumentException("No control " + name + " in this station");
        // The spec decides the stored value, and only a change in the sanitized value marks the
        // control dirty, so writing a value that sanitizes to the current one is silent.
        float sanitized = spec.sanitize(value);
        Float previous = controls.put(name, sanitized);
        if (previous == null || previous != sanitized) {
            dirtyControls.add(name);
            changeListener.run();
        }
    }

    // --- outputs ---

    public ItemStack getOutput(String name) {
        // Unknown names read as empty instead of throwing.
        return outputs.getOrDefault(name, ItemStack.EMPTY);
    }

    /** Sets a scripted result slot. Scripts only. */
    public void setOutput(String name, ItemStack stack) {
        if (!outputs.containsKey(name)) throw new IllegalArgumentException("No output " + name + " in this station");
        // Unlike setItem, an output is marked dirty only when item, count or components differ;
        // the stack itself is stored, not a copy.
        if (!ItemStack.matches(outputs.get(name), stack)) {
            outputs.put(name, stack.isEmpty() ? ItemStack.EMPTY : stack);
            dirtyOutputs.add(name);
            changeListener.run();
        }
    }

    // --- tanks ---

    public TankContents getTank(String name) {
        var tank = tanks.get(name);
        if (tank == null) throw new IllegalArgumentException("No tank " + name + " in this station");
        return tank;
    }

    /**
     * Replaces a tank's contents, trimmed to its capacity.
     */
    public void setTank(String name, TankContents contents) {
        var spec = schema.tanks().get(name);
        if (spec == null) throw new IllegalArgumentException("No tank " + name + " in this station");
        // Over-capacity contents are trimmed proportionally by take. Example: capacity 1000 with
        // water 900 and lava 300 (1200 total) keeps water 750 and lava 250.
        var sanitized = contents.amount() > spec.capacity() ? contents.take(spec.capacity()) : contents;
        // Map.put returns the old contents; TankContents equality compares the ordered portion
        // list, so the same liquids listed in another order count as a change.
        if (!sanitized.equals(tanks.put(name, sanitized))) {
            dirtyTanks.add(name);
            changeListener.run();
        }
    }

    // --- scratch data ---

    public CompoundTag data() {
        return data.copy();
    }

    /** Replaces the full scratch blob. */
    public void setData(CompoundTag value) {
        // Compared before copying, so setting an equal blob marks nothing dirty.
        if (!data.equals(value)) {
            data = value.copy();
            dirtyData = true;
            changeListener.run();
        }
    }

    /** Whether every slot is empty. */
    public boolean isEmpty() {
        // Looks only at the arrays, so bound groups count as of the last poll or setItem; outputs,
        // tanks and data are ignored.
        for (var stacks : slots.values()) {
            for (var stack : stacks) {
                if (!stack.isEmpty()) return false;
            }
        }
        return true;
    }

    // --- persistence ---

    public CompoundTag save(HolderLookup.Provider registries) {
        // Outputs are not written to the tag.
        var tag = new CompoundTag();
        var slotsTag = new CompoundTag();
        slots.forEach((name, stacks) -> {
            if (storages.containsKey(name)) return; // external storage owns its own NBT
            var list = new ListTag();
            for (int i = 0; i < stacks.length; i++) {
                // Empty slots are left out; each entry carries its index under "Slot" so load can
                // place it.
                if (stacks[i].isEmpty()) continue;
                var entry = new CompoundTag();
                entry.putInt("Slot", i);
                list.add(stacks[i].save(registries, entry));
            }
            slotsTag.put(name, list);
        });
        tag.put("slots", slotsTag);

        var controlsTag = new CompoundTag();
        // Controls are saved by name as floats; load reads them back only for names the schema
        // still declares.
        controls.forEach(controlsTag::putFloat);
        tag.put("controls", controlsTag);

        var tanksTag = new CompoundTag();
        tanks.forEach((name, contents) -> tanksTag.put(name, contents.save()));
        tag.put("tanks", tanksTag);

        tag.put("data", data.copy());

        // The poses list is omitted when empty, and load then finds no entries and leaves no
        // poses.
        if (!poses.isEmpty()) {
            var list = new ListTag();
            poses.forEach((ref, pose) -> {
                var entry = pose.save();
                entry.putString("Group", ref.group());
                entry.putInt("Slot", ref.index());
                list.add(entry);
            });
            tag.put("poses", list);
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        var slotsTag = tag.getCompound("slots");
        slots.forEach((name, stacks) -> {
            if (storages.containsKey(name)) return; // external storage keeps its own NBT
            // Clearing first means a slot absent from the saved list ends up empty instead of
            // keeping its old contents.
            Arrays.fill(stacks, ItemStack.EMPTY);
            var list = slotsTag.getList(name, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                var entry = list.getCompound(i);
                int index = entry.getInt("Slot");
                // Indices outside the current group size, e.g. from a save with more slots than
                // the schema now has, are skipped.
                if (index < 0 || index >= stacks.length) continue;
                // Older saves carry the legacy byte "Count".
                if (entry.contains("Count", Tag.TAG_BYTE) && !entry.contains("count")) {
                    entry.putInt("count", entry.getByte("Count"));
                }
                stacks[index] = ItemStack.parseOptional(registries, entry);
            }
        });
        var controlsTag = tag.getCompound("controls");
        // Only schema-declared controls are loaded. A missing or non-float entry falls back to the
        // spec's initial value, and saved values go through sanitize again, so they meet the
        // current spec's rules.
        schema.controls().forEach((name, spec) -> controls.put(
                name, controlsTag.contains(name, Tag.TAG_FLOAT) ? spec.sanitize(controlsTag.getFloat(name)) : spec.initial()));

        var tanksTag = tag.getCompound("tanks");
        // A tank missing from the tag falls back to the spec's initial contents.
        schema.tanks().forEach((name, spec) -> tanks.put(
                name, tanksTag.contains(name, Tag.TAG_COMPOUND) ? TankContents.load(tanksTag.getCompound(name)) : spec.initial()));

        data = tag.getCompound("data").copy();

        poses.clear();
        var list = tag.getList("poses", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var entry = list.getCompound(i);
            var ref = new SlotRef(entry.getString("Group"), entry.getInt("Slot"));
            var pose = ItemPose.load(entry);
            // A pose naming a vanished slot renders nowhere; drop it here.
            if (pose != null && schema.hasSlot(ref)) poses.put(ref, pose);
        }

        // Everything is marked dirty so the next writeChanges sends the whole loaded state; the
        // listener runs once for the whole load, not per entry.
        markAllDirty();
        changeListener.run();
    }

    // --- networking ---

    /** Runs on every change. */
    @ApiStatus.Internal
    public void setChangeListener(Runnable listener) {
        // Replaces the listener rather than adding one; it runs synchronously inside setters,
        // polls, loads, copies and received patches.
        this.changeListener = listener;
    }

    @ApiStatus.Internal
    public boolean isDirty() {
        return !dirtySlots.isEmpty() || !dirtyPoses.isEmpty() || !dirtyControls.isEmpty() || !dirtyOutputs.isEmpty()
                || !dirtyTanks.isEmpty() || dirtyData;
    }

    @ApiStatus.Internal
    public void markAllDirty() {
        // Marks every slot index of every group, bound or not, plus every present pose, control,
        // output, tank and the data blob.
        slots.forEach((name, stacks) -> {
            for (int i = 0; i < stacks.length; i++) dirtySlots.add(new SlotRef(name, i));
        });
        dirtyPoses.addAll(poses.keySet());
        dirtyControls.addAll(controls.keySet());
        dirtyOutputs.addAll(outputs.keySet());
        dirtyTanks.addAll(tanks.keySet());
        dirtyData = true;
    }

    /**
     * Writes the patch: changed slots, poses, controls, outputs, tanks and data. {@code full} writes the whole
     * state. The dirty set is cleared afterwards either way.
     */
    @ApiStatus.Internal
    public void writeChanges(RegistryFriendlyByteBuf out, boolean full) {
        // Layout, in order: slots (group, index, stack), poses (group, index, presence flag,
        // pose), controls (name, float), outputs (name, stack), tanks (name, contents), then a
        // data flag and blob; each list starts with a varint count. readChanges reads exactly this
        // order, so the two must change together.
        if (full) markAllDirty();
        out.writeVarInt(dirtySlots.size());
        for (var ref : dirtySlots) {
            out.writeUtf(ref.group());
            out.writeVarInt(ref.index());
            // getItem reads bound groups from live storage, so the sent stack can be newer than
            // the array.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(out, getItem(ref));
        }
        out.writeVarInt(dirtyPoses.size());
        for (var ref : dirtyPoses) {
            var pose = poses.get(ref);
            out.writeUtf(ref.group());
            out.writeVarInt(ref.index());
            // A false flag tells the receiver the pose was removed.
            out.writeBoolean(pose != null);
            if (pose != null) pose.write(out);
        }
        out.writeVarInt(dirtyControls.size());
        for (var name : dirtyControls) {
            out.writeUtf(name);
            out.writeFloat(controls.get(name));
        }
        out.writeVarInt(dirtyOutputs.size());
        for (var name : dirtyOutputs) {
            out.writeUtf(name);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(out, outputs.get(name));
        }
        out.writeVarInt(dirtyTanks.size());
        for (var name : dirtyTanks) {
            out.writeUtf(name);
            tanks.get(name).write(out);
        }
        out.writeBoolean(dirtyData);
        if (dirtyData) out.writeNbt(data);
        // Clearing here also empties what takeChanges would return, since both drain the same
        // dirty sets.
        clearChanges();
    }

    /** Applies a patch received from the host. */
    @ApiStatus.Internal
    public void readChanges(RegistryFriendlyByteBuf in) {
        int slotCount = in.readVarInt();
        for (int i = 0; i < slotCount; i++) {
            var ref = new SlotRef(in.readUtf(), in.readVarInt());
            var stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(in);
            var stacks = slots.get(ref.group());
            // Entries for unknown slots are still read off the buffer, so the following fields
            // stay aligned, and then dropped.
            if (stacks != null && ref.index() < stacks.length) {
                stacks[ref.index()] = stack;
                var storage = storages.get(ref.group());
                // A bound storage receives a copy, keeping the array and storage instances
                // separate.
                if (storage != null) storage.set(ref.index(), stack.copy());
                // Received entries are marked dirty, so takeChanges on this side reports what the
                // patch touched.
                dirtySlots.add(ref);
            }
        }
        int poseCount = in.readVarInt();
        for (int i = 0; i < poseCount; i++) {
            var ref = new SlotRef(in.readUtf(), in.readVarInt());
            var pose = in.readBoolean() ? ItemPose.read(in) : null;
            if (!schema.hasSlot(ref)) continue;
            if (pose == null) poses.remove(ref);
            else poses.put(ref, pose);
            dirtyPoses.add(ref);
        }
        int controlCount = in.readVarInt();
        for (int i = 0; i < controlCount; i++) {
            String name = in.readUtf();
            float value = in.readFloat();
            if (controls.containsKey(name)) {
                // Received values are stored as sent, without sanitize.
                controls.put(name, value);
                dirtyControls.add(name);
            }
        }
        int outputCount = in.readVarInt();
        for (int i = 0; i < outputCount; i++) {
            String name = in.readUtf();
            var stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(in);
            if (outputs.containsKey(name)) {
                outputs.put(name, stack);
                dirtyOutputs.add(name);
            }
        }
        int tankCount = in.readVarInt();
        for (int i = 0; i < tankCount; i++) {
            String name = in.readUtf();
            var contents = TankContents.read(in);
            if (tanks.containsKey(name)) {
                tanks.put(name, contents);
                dirtyTanks.add(name);
            }
        }
        if (in.readBoolean()) {
            var received = in.readNbt();
            // A null tag from readNbt becomes an empty blob.
            data = received != null ? received : new CompoundTag();
            dirtyData = true;
        }
        // The listener runs once per patch, even when the patch held nothing.
        changeListener.run();
    }

    /** Drains and returns the dirty set. */
    @ApiStatus.Internal
    public Changes takeChanges() {
        // Set.copyOf gives immutable snapshots, without the insertion order, before the live sets
        // are cleared; after this, writeChanges sends nothing until new changes arrive.
        var snapshot = new Changes(
                Set.copyOf(dirtySlots), Set.copyOf(dirtyControls), Set.copyOf(dirtyOutputs), Set.copyOf(dirtyTanks),
                dirtyData, Set.copyOf(dirtyPoses));
        clearChanges();
        return snapshot;
    }

    /** Adopts another state's contents wholesale (keeps slot bindings, copies into the existing arrays). */
    @ApiStatus.Internal
    public void copyFrom(StationState other) {
        // Iterates the other state's groups, so this state needs the same groups with at least as
        // many slots, or the lookup or indexing fails. Only the arrays are written: bound storages
        // keep their contents and getItem keeps reading them.
        other.slots.forEach((name, stacks) -> {
            var own = slots.get(name);
            for (int i = 0; i < stacks.length; i++) own[i] = stacks[i].copy();
        });
        // Float and TankContents values are shared directly; TankContents exposes only an
        // unmodifiable portion list and builds new instances for every change.
        controls.putAll(other.controls);
        other.outputs.forEach((name, stack) -> outputs.put(name, stack.copy()));
        tanks.putAll(other.tanks);
        data = other.data.copy();
        poses.clear();
        poses.putAll(other.poses);
        // Everything is marked dirty so the next patch carries the adopted state.
        markAllDirty();
        changeListener.run();
    }

    private void clearChanges() {
        dirtySlots.clear();
        dirtyPoses.clear();
        dirtyControls.clear();
        dirtyOutputs.clear();
        dirtyTanks.clear();
        dirtyData = false;
    }

    /**
     * Snapshot returned by takeChanges: the slot refs and names that changed, plus whether the
     * data blob changed.
     */
    public record Changes(Set<SlotRef> slots, Set<String> controls, Set<String> outputs, Set<String> tanks,
                          boolean data, Set<SlotRef> poses) {
        public boolean isEmpty() {
            return slots.isEmpty() && controls.isEmpty() && outputs.isEmpty() && tanks.isEmpty() && !data && poses.isEmpty();
        }
    }
}
