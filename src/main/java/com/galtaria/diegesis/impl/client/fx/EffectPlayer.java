/*
 * Turns one occurrence of an effect into client-side output. data() packs the occurrence's
 * optional other node, point and speed into a CompoundTag, and play() unpacks it once and runs the
 * effect's steps in order. Each step picks its target through target(), then spawns particles,
 * plays a positioned sound, ripples a tank or calls the target's NodeInstance. Positions come from
 * place() in scene coordinates, and only the sound path converts them to world coordinates.
 * Nothing is kept between calls.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.galtaria.diegesis.api.client.ParticleStyle;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.scene.fx.EffectDefinition;
import com.galtaria.diegesis.api.scene.fx.EffectStep;
import com.galtaria.diegesis.impl.client.ClientRegistry;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Plays an effect's steps on their target nodes, client-side.
 *
 * <p>The payload of one occurrence is a {@code CompoundTag}, read back with the typed field
 * accessors.
 */
public final class EffectPlayer {
	private EffectPlayer() {}

	/** Data-map keys, read back by the {@code CompoundTag} accessors. */
	public static final String OTHER = "other";
	/** The keys of the point of interest. */
	public static final String X = "x", Y = "y", Z = "z";
	public static final String SPEED = "speed";

	/** Packs an occurrence's parameters; absent ones are left out of the map. */
	public static CompoundTag data(String other, Vector3fc point, float speed) {
		CompoundTag data = new CompoundTag();
		if (other != null) data.putString(OTHER, other);
		if (point != null) {
			data.putFloat(X, point.x());
			data.putFloat(Y, point.y());
			data.putFloat(Z, point.z());
		}
		if (speed > 0) data.putFloat(SPEED, speed);
		return data;
	}

	/**
	 * @param node the node the effect plays on by default.
	 * @param data the occurrence's payload: the point of interest, the other node involved and a speed.
	 */
	public static void play(ClientStation station, EffectDefinition effect, String node, CompoundTag data) {
		// Without a scene no node or position can be resolved, so the whole effect is dropped.
		// place() depends on this check having passed.
		if (station.scene() == null) return;

		// Unpack the payload into the values the steps want.
		String other = data.getString(OTHER).orElse(null);
		// Only the presence of x decides whether there is a point; a missing y or z reads as 0.
		Vector3f point = data.getFloat(X).isPresent()
				? new Vector3f(data.getFloatOr(X, 0), data.getFloatOr(Y, 0), data.getFloatOr(Z, 0))
				: null;
		float speed = data.getFloatOr(SPEED, 0);

		for (EffectStep step : effect.steps()) {
			String target = target(step, node, other);
			switch (step) {
				case EffectStep.Particles particles -> particles(station, particles, target, point, data);
				case EffectStep.Sound sound -> sound(station, sound, target, point, speed);
				case EffectStep.Light light -> {
					// A target that is not in the scene skips only this step.
					NodeInstance instance = node(station, target);
					if (instance != null) instance.flare(light.level(), light.seconds());
				}
				case EffectStep.Shake shake -> {
					NodeInstance instance = node(station, target);
					if (instance != null) instance.shake(shake.pixels(), shake.seconds());
				}
				case EffectStep.Emit emit -> {
					NodeInstance instance = node(station, target);
					if (instance != null) instance.emitFor(emit.seconds());
				}
				case EffectStep.Ripple ripple -> ripple(station, ripple, target, point);
			}
		}
	}

	/** Which node a step goes to: the other node when it asks for it and one is given, else the effect's node. */
	private static String target(EffectStep step, String node, String other) {
		EffectStep.At at = switch (step) {
			case EffectStep.Particles p -> p.at();
			case EffectStep.Sound s -> s.at();
			case EffectStep.Light l -> l.at();
			case EffectStep.Shake sh -> sh.at();
			case EffectStep.Emit e -> e.at();
			case EffectStep.Ripple r -> r.at();
		};
		// An OTHER step with no other node in the payload plays on the effect's node instead of
		// being skipped. POINT is resolved later, in place().
		return at == EffectStep.At.OTHER && other != null ? other : node;
	}

	private static NodeInstance node(ClientStation station, String id) {
		// A single null covers a null id, a missing scene and an unknown node.
		return id == null || station.scene() == null ? null : station.scene().node(id);
	}

	/**
	 * Where a step places the effect in scene space: the point of interest when asked for, else the
	 * position of the target node's current transform.
	 */
	private static Vector3f place(ClientStation station, EffectStep.At at, String target, Vector3fc point) {
		// A copy is returned so the caller's offset add() leaves the payload point unchanged. A
		// POINT step without a point falls through to the node's position.
		if (at == EffectStep.At.POINT && point != null) return new Vector3f(point);

		NodeInstance instance = node(station, target);
		if (instance != null) return instance.matrix().getTranslation(new Vector3f());

		// Unknown or missing target: fall back to the middle of the scene, on its work plane.
		return new Vector3f(8, station.scene().definition().workPlane(), 8);
	}

	private static void particles(ClientStation station, EffectStep.Particles step, String target, Vector3fc point, CompoundTag data) {
		// A colour on the step wins; otherwise the payload's int under the key color is used, else
		// 0.
		int color = step.color().orElse(data.getIntOr("color", 0));
		// Null = no explicit direction, let the style's rise apply.
		Vector3f velocity = step.velocity().map(Vector3f::new).orElse(null);

		// Liquid spawns are placed by the station from the target node's liquid.
		switch (step.where()) {
			// Without a step velocity, in-liquid particles start at rest and on-liquid ones get
			// (0, 2, 0). The edge spawn ignores velocity entirely.
			case IN_LIQUID -> {
				station.spawnInLiquid(step.style(), target, step.count(), color,
						velocity != null ? velocity : new Vector3f());
				return;
			}
			case ON_LIQUID -> {
				station.spawnOnLiquid(step.style(), target, step.count(), color,
						velocity != null ? velocity : new Vector3f(0, 2, 0));
				return;
			}
			case LIQUID_EDGE -> {
				station.spawnAtLiquidEdge(step.style(), target, step.count(), color, 1.0f);
				return;
			}
			default -> {}
		}

		Vector3f at = place(station, step.at(), target, point).add(step.offset());

		if (velocity == null) {
			ParticleStyle style = ClientRegistry.particle(step.style());
			// This is the default rise when the step gives no velocity. A style with gravity 30
			// gets (0, 16, 0), while gravity 10 or an unregistered style gets (0, 2, 0).
			velocity = new Vector3f(0, style != null && style.gravity() > 20 ? 16 : 2, 0);
		}

		station.spawnParticles(step.style(), at, velocity, step.spread(), step.count(), color);
	}

	/**
	 * Pitch grows linearly with the payload speed and is held at 0.1 or above. For example, pitch
	 * 1.0, by_speed 0.5 and speed 40 give 1.0 * (1 + 0.5 * 0.4) = 1.2. A negative by_speed that
	 * drives the result to zero or below yields 0.1.
	 */
	private static void sound(ClientStation station, EffectStep.Sound step, String target, Vector3fc point, float speed) {
		Minecraft mc = Minecraft.getInstance();
		// The sound instance needs the level's random source, so nothing plays without a level.
		if (mc.level == null) return;

		// place() returns scene coordinates; the sound engine wants world coordinates.
		Vector3f at = place(station, step.at(), target, point);
		Vec3 world = station.toWorld(at.x, at.y, at.z);

		// base * (1 + by_speed * speed/100): by_speed 1 = base doubled at speed 100; by_speed 0 = flat.
		float pitch = Math.max(0.1f,
				step.pitch() * (1.0f + step.pitchBySpeed() * speed / 100.0f));

		// Played as SoundSource.BLOCKS, so the block sound slider applies.
		mc.getSoundManager().play(new SimpleSoundInstance(
				SoundEvent.createVariableRangeEvent(step.sound()),
				SoundSource.BLOCKS, step.volume(), pitch,
				mc.level.getRandom(), world.x, world.y, world.z));
	}

	/**
	 * Disturbs the surface of the target node's tank: at the centre of its inner box, or under the
	 * point of interest when one is given.
	 */
	private static void ripple(ClientStation station, EffectStep.Ripple step, String target, Vector3fc point) {
		NodeInstance instance = node(station, target);
		// Only a node bound to a tank can ripple; any other target is ignored.
		if (instance == null || instance.definition().tank().isEmpty()) return;

		Box inner = instance.definition().tank().get().inner();
		// By default the ripple sits at the centre of the inner box in x and z; for example, x
		// from 2 to 14 gives 8.
		float x = (inner.from().x() + inner.to().x()) * 0.5f;
		float z = (inner.from().z() + inner.to().z()) * 0.5f;

		// A point of interest takes the ripple to that spot, in the node's local space.
		if (point != null) {
			// Inverting a copy of the node matrix maps the scene-space point into the node's local
			// space and leaves the instance's matrix untouched. The local y is dropped, because
			// the ripple takes only x and z.
			Vector3f local = new Matrix4f(instance.matrix()).invert().transformPosition(new Vector3f(point));
			x = local.x;
			z = local.z;
		}

		instance.ripple(x, z, step.strength());
	}
}
