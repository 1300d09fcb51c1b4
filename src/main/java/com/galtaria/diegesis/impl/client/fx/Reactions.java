/*
 * Compiles a scene's reactions into per-event arrays, plus a map from each control id to the first
 * node carrying it, so that each event only scans the reactions registered for its kind. The
 * handle method turns a SceneEvent into one fire call with the right event kind and identities.
 * fire filters each entry by cooldown, speed, node, other and mark, then plays inline steps, a
 * shared effect or a local look through ClientStation. Each entry keeps its own cooldown deadline,
 * so an instance holds state for one scene.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.scene.fx.EffectDefinition;
import com.galtaria.diegesis.api.scene.fx.Reaction;
import com.galtaria.diegesis.impl.client.ClientStation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;

/**
 * Compiles a scene's {@link Reaction feedback reactions} into a per-event lookup the
 * {@link ClientStation} consults when scene events arrive. {@link Reaction.On#CONTROL CONTROL} and
 * {@link Reaction.On#BUTTON BUTTON} events name a control; they are resolved to the node carrying that
 * control, falling back to the control id itself. Cooldowns are tracked per reaction.
 */
public final class Reactions {
    /**
     * Returned by of for scenes with no reactions; it holds no entries, so fire never changes it
     * and one instance serves every such scene.
     */
    public static final Reactions NONE = new Reactions(new EnumMap<>(Reaction.On.class), Map.of());

    private static final class Entry {
        final Reaction reaction;
        /** The reaction's inline steps as an effect, or null when it plays a named effect instead. */
        final EffectDefinition steps;
        /**
         * Station age before which this entry is skipped; it starts at 0 and is set only when the
         * entry actually plays.
         */
        float readyAt;

        Entry(Reaction reaction) {
            this.reaction = reaction;
            // Built once here, so playing inline steps never rebuilds the effect.
            this.steps = reaction.steps().isEmpty() ? null : new EffectDefinition(reaction.steps());
        }
    }

    private final Map<Reaction.On, Entry[]> byEvent;
    /** source control id -> node id carrying it, for resolving control events to nodes. */
    private final Map<String, String> controlNodes;

    private Reactions(Map<Reaction.On, Entry[]> byEvent, Map<String, String> controlNodes) {
        this.byEvent = byEvent;
        this.controlNodes = controlNodes;
    }

    /** Compile a scene's reactions; {@link #NONE} when it declares none. */
    public static Reactions of(SceneDefinition scene) {
        List<Reaction> reactions = scene.feedback().reactions();
        if (reactions.isEmpty()) {
            return NONE;
        }
        // Entries are appended in declaration order, so reactions on the same event fire in the
        // order the scene lists them.
        Map<Reaction.On, List<Entry>> sorted = new EnumMap<>(Reaction.On.class);
        for (Reaction reaction : reactions) {
            sorted.computeIfAbsent(reaction.on(), on -> new ArrayList<>()).add(new Entry(reaction));
        }
        Map<Reaction.On, Entry[]> byEvent = new EnumMap<>(Reaction.On.class);
        sorted.forEach((on, entries) -> byEvent.put(on, entries.toArray(new Entry[0])));
        Map<String, String> controlNodes = new HashMap<>();
        // putIfAbsent keeps the first node in forEachNode order when several nodes carry the same
        // control.
        scene.forEachNode(node -> node.control().ifPresent(control ->
                controlNodes.putIfAbsent(control.control(), node.id())));
        return new Reactions(byEvent, controlNodes);
    }

    public boolean isEmpty() {
        return byEvent.isEmpty();
    }

    /** True when any reaction steps on {@code on} — lets the caller skip work the scene never asked for. */
    public boolean wants(Reaction.On on) {
        return byEvent.containsKey(on);
    }

    /** Turn one scene event into the reactions it steps on, if any. */
    public void handle(ClientStation station, SceneEvent event) {
        // Cheap exit for scenes with no reactions, before any instanceof dispatch.
        if (byEvent.isEmpty()) {
            return;
        }
        if (event instanceof SceneEvent.Click click) {
            fire(station, Reaction.On.CLICK, click.node(), null, 0f, null);
        } else if (event instanceof SceneEvent.Grab grab) {
            fire(station, Reaction.On.GRAB, grab.node(), null, 0f, null);
        } else if (event instanceof SceneEvent.Release release) {
            fire(station, Reaction.On.RELEASE, release.node(), release.target(), 0f, null);
        } else if (event instanceof SceneEvent.Contact contact) {
            // The touching flag picks the start or end event; only contacts pass a real speed, so
            // a minSpeed above 0 blocks every other event kind.
            fire(station, contact.touching() ? Reaction.On.CONTACT : Reaction.On.CONTACT_END, contact.node(),
                    contact.other(), contact.speed(), null);
        } else if (event instanceof SceneEvent.Pour pour) {
            fire(station, pour.pouring() ? Reaction.On.POUR : Reaction.On.POUR_END, pour.node(), pour.target(),
                    0f, null);
        } else if (event instanceof SceneEvent.ControlMoved moved) {
            // A control "lever" carried by node "n3" fires with node "n3"; a control no node
            // carries fires with "lever" itself.
            fire(station, Reaction.On.CONTROL,
                    controlNodes.getOrDefault(moved.control(), moved.control()), null, 0f, null);
        } else if (event instanceof SceneEvent.ButtonPressed pressed) {
            fire(station, Reaction.On.BUTTON,
                    controlNodes.getOrDefault(pressed.control(), pressed.control()), null, 0f, null);
        }
    }

    /** Step the reactions for one event seen by {@code node}; {@code other} is the node on the far side. */
    public void fire(ClientStation station, Reaction.On on, String node, String other,
                     float speed, Vector3fc point) {
        // No alternative slot names, so filters match only on node and other.
        fire(station, on, node, null, other, null, speed, point);
    }

    /**
     * Step the reactions for one event, matching each reaction's filter against both identities: {@code node}
     * is the piece the event happened on and {@code nodeSlot} an alternative name it also answers to, and
     * likewise {@code other}/{@code otherSlot}.
     */
    public void fire(ClientStation station, Reaction.On on, String node, String nodeSlot, String other,
                     String otherSlot, float speed, Vector3fc point) {
        Entry[] entries = byEvent.get(on);
        if (entries == null) {
            return;
        }
        float now = station.age();
        for (Entry entry : entries) {
            Reaction reaction = entry.reaction;
            // With cooldown 0.5 and a firing at age 10, readyAt becomes 10.5, and a matching event
            // at age 10.3 is skipped.
            if (now < entry.readyAt || speed < reaction.minSpeed()) {
                continue;
            }
            // An absent filter matches anything; a present one must equal node or nodeSlot, and a
            // null identity never matches it.
            if (reaction.node().isPresent() && !reaction.node().get().equals(node)
                    && !reaction.node().get().equals(nodeSlot)) {
                continue;
            }
            if (reaction.other().isPresent() && !reaction.other().get().equals(other)
                    && !reaction.other().get().equals(otherSlot)) {
                continue;
            }
            // The mark is looked up on the other side's node, not on the node the event happened
            // on.
            if (reaction.mark().isPresent() && !Exposure.marks(station, other).contains(reaction.mark().get())) {
                continue;
            }
            // The cooldown starts only after every filter has passed, so rejected events never
            // delay later ones.
            entry.readyAt = now + reaction.cooldown();
            CompoundTag data = EffectPlayer.data(other, point, speed);
            // Events with no node, for example a control event, play at the other side instead.
            String at = node != null ? node : other;
            if (entry.steps != null) {
                station.playSteps(entry.steps, at, data);
            } else {
                // With no inline steps the reaction must name an effect; otherwise orElseThrow
                // throws NoSuchElementException.
                Identifier effect = reaction.effect().orElseThrow();
                if (reaction.shared()) {
                    station.shareEffect(effect, at, data);
                } else {
                    station.playLook(effect, at, data);
                }
            }
        }
    }
}
