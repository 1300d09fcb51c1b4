/*
 * Keeps, for one node, a map from each mark to the set of source nodes currently carrying it, and
 * reports changes through the station as exposed or unexposed events. Events fire only when a
 * mark's set goes from empty to non-empty or back. touch() and leave() are paired per source,
 * while clear() ends everything at once.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.fx.Reaction;
import com.galtaria.diegesis.impl.client.ClientStation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Tracks which marks touch one node, and from which sources, and turns them into edges: a mark is
 * exposed when its first source arrives and unexposed when its last source leaves, so two sources
 * carrying the same mark never end each other.
 */
public final class ExposureTracker {
	private final String node;
	/**
	 * The map is insertion-ordered, so clear() reports marks in the order they were first exposed.
	 * No key is kept with an empty set.
	 */
	private final Map<Identifier, Set<String>> sources = new LinkedHashMap<>();

	public ExposureTracker(String node) {
		this.node = node;
	}

	/** A source touches the node. A mark arriving for the first time fires {@code On.EXPOSED}. */
	public void touch(ClientStation station, String source) {
		for (Identifier mark : Exposure.marks(station, source)) {
			Set<String> touched = sources.computeIfAbsent(mark, m -> new LinkedHashSet<>());
			// The check runs before the add, so a repeated touch by the same source, or a second
			// source with the same mark, fires nothing.
			if (touched.isEmpty()) tell(station, mark, source, true);
			touched.add(source);
		}
	}

	/** A source has left. A mark losing its last source fires {@code On.UNEXPOSED}. */
	public void leave(ClientStation station, String source) {
		List<Identifier> ended = new ArrayList<>();
		for (Iterator<Map.Entry<Identifier, Set<String>>> iterator = sources.entrySet().iterator(); iterator.hasNext(); ) {
			var entry = iterator.next();
			// The source is taken off every set, whatever marks it carries now, so it is still
			// removed after its marks have changed. Events are sent after the loop, once the map
			// is updated.
			if (entry.getValue().remove(source) && entry.getValue().isEmpty()) {
				iterator.remove();
				ended.add(entry.getKey());
			}
		}
		for (Identifier mark : ended) tell(station, mark, source, false);
	}

	/** Drops every exposure at once, telling each mark's end with the last source it had. */
	public void clear(ClientStation station) {
		if (sources.isEmpty()) return;
		List<Map.Entry<Identifier, Set<String>>> open = new ArrayList<>(sources.entrySet());
		// The map is emptied before any event, so handlers see an empty tracker. The last source
		// is the most recently added one still in the set.
		sources.clear();
		for (var entry : open) {
			String last = null;
			for (String s : entry.getValue()) last = s;
			tell(station, entry.getKey(), last, false);
		}
	}

	private void tell(ClientStation station, Identifier mark, String source, boolean exposed) {
		station.onEvent(new SceneEvent.Exposed(node, mark, source, exposed),
				exposed ? Reaction.On.EXPOSED : Reaction.On.UNEXPOSED, node, null, source, null, 0, null);
	}
}
