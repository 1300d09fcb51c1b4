/*
 * Answers which marks a node wears by looking it up in the station's scene and handing its
 * definition, plus the tank contents from the station state when it has a tank binding, to
 * Marks.of.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.scene.fx.Marks;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;

import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Which marks a node carries, answered from what the client has in hand.
 */
public final class Exposure {
	private Exposure() {}

	/**
	 * The marks one node wears right now, from its definition and the current contents of its tank.
	 */
	public static Set<Identifier> marks(ClientStation station, String node) {
		// A null id, a missing scene or an unknown node all give an empty immutable set.
		NodeInstance instance = node == null || station.scene() == null ? null : station.scene().node(node);
		if (instance == null) return Set.of();

		NodeDefinition definition = instance.definition();
		TankBinding tank = definition.tank().orElse(null);
		return Marks.of(definition, tank == null ? null : station.state().getTank(tank.tank()));
	}

	/**
	 * Whether a node can wear any mark at all: it needs marks of its own or a tank.
	 */
	public static boolean canBeMarked(NodeDefinition node) {
		// These are the two inputs marks() passes on.
		return !node.feedback().marks().isEmpty() || node.tank().isPresent();
	}
}
