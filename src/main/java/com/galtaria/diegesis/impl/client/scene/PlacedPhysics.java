/*
 * Simulates the items placed on a station's surfaces as oriented boxes on the client and writes
 * their poses back to the station. update is the per-frame entry point. It first calls sync, which
 * matches the bodies to the poses in the station state and ignores poses that are only echoes of
 * ones sent from here. It then runs fixed steps whose substeps drive the carried and held bodies,
 * integrate the awake ones, gather contacts, and solve positions, static friction, velocities,
 * kinetic friction and bounce. Moved poses go into the local state every frame, and the dirty ones
 * are sent once nothing is awake. hold, steer, release, toss and carry are called between updates;
 * every array here is indexed by the placed item's index.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.scene.PlacingPhysics;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Client-side movement of the items placed on a station's surfaces, each simulated as an oriented box.
 *
 * <p>Only a focused station simulates; once the bodies come to rest, their poses are sent to the station.
 */
public final class PlacedPhysics {
	/**
	 * Fixed simulation step of 1/120 s. The accumulator is spent in whole steps of this length,
	 * and limitSpeed and settle also measure in it.
	 */
	private static final float STEP = 1.0F / 120F;
	/**
	 * The accumulator is capped at STEP * MAX_STEPS (0.05 s), so a long frame runs at most six
	 * steps and the rest of its time is dropped.
	 */
	private static final int MAX_STEPS = 6;
	/**
	 * pull aims to close the gap to the drive target within this time, asking for a velocity of
	 * (driveTo - center) / 0.04.
	 */
	private static final float DRIVE_TIME = 0.04F;
	/**
	 * A point more than this far below the floor, and nearer an open side than its depth, is
	 * pushed out through that side instead of up.
	 */
	private static final float UNDER_SLAB = 0.25F;
	/**
	 * Each step is split into four substeps of STEP / 4 = 1/480 s.
	 */
	private static final int SUBSTEPS = 4;
	/**
	 * Tolerance used by Body.holds when deciding whether a box corner lies inside the other box.
	 */
	private static final float CONTACT_SLACK = 0.02F;
	/**
	 * A contact deeper than this wakes sleeping bodies and counts as the hand touching something.
	 */
	private static final float WAKE_DEPTH = 0.02F;
	/**
	 * Scales the friction coefficient for sliding contacts in solveSpeed, so kinetic friction is
	 * weaker than the static friction in holdStill.
	 */
	private static final float KINETIC = 0.8F;
	/**
	 * A contact has to approach faster than this along its normal to bounce; slower contacts just
	 * lose their normal speed.
	 */
	private static final float BOUNCE_LEAST = 20F;
	/**
	 * Linear damping rate; each substep divides the velocity by 1 + AIR * h.
	 */
	private static final float AIR = 0.1F;
	/**
	 * Angular damping rate, applied to spin the same way AIR is applied to velocity.
	 */
	private static final float AIR_TURN = 1.5F;
	/**
	 * Spring strength pulling an upright body's spin back toward its rest turn while it rocks.
	 */
	private static final float ROCK_PULL = 1600F;
	/**
	 * Damping on the rocking spin of an upright body.
	 */
	private static final float ROCK_DAMPING = 40F;
	/**
	 * The hand's path between two frames is cut into pieces no longer than this, and extra steps
	 * are added so it does not pass through items.
	 */
	private static final float SWEEP_STEP = 0.25F;
	/**
	 * Upper bound on the steps used to sweep the hand's path in one frame, regular steps included.
	 */
	private static final int MAX_SWEEP_STEPS = 16;
	/**
	 * A body counts as still when its fastest speed times STEP, the distance it would cover in one
	 * step, is below this.
	 */
	private static final float SLEEP_MOTION = 0.004F;
	/**
	 * Seconds a body must stay still before it goes to sleep.
	 */
	private static final float SLEEP_TIME = 0.2F;
	/**
	 * Seconds of simulation without a change, hand contact or held item, after which every body is
	 * forced asleep.
	 */
	private static final float GIVE_UP = 5F;
	/**
	 * Cap on a body's horizontal speed from a toss or a release.
	 */
	private static final float TOSS_MOST = 24F;
	/**
	 * Cap on the spin kept at release: 540 degrees per second, in radians.
	 */
	private static final float SPIN_MOST = (float) Math.toRadians(540.0D);
	/**
	 * Minimum full thickness of a box; every half extent is raised to at least half of this.
	 */
	private static final float THINNEST = 0.2F;
	/**
	 * sendRested skips a body whose resting pose is within this distance of its last sent or
	 * received pose, unless it is forced.
	 */
	private static final float MOVED = 0.04F;
	/**
	 * Seconds a fresh body may keep overlapping another before it stops being fresh.
	 */
	private static final float FRESH_MOST = 0.3F;
	/**
	 * Contact depth past which a fresh body and the body it touches are marked as overlapping.
	 */
	private static final float OVERLAP = 0.05F;
	private static final float WOBBLE = 0.04F;
	/**
	 * A body whose center falls this far below its surface's height has fallen off.
	 */
	private static final float FALLEN = 1.5F;
	/**
	 * Milliseconds an expected echo or a held item's start pose stays valid.
	 */
	private static final long ECHO_MILLIS = 4000L;
	/**
	 * Milliseconds a spilled item is hidden while it is taken.
	 */
	private static final long TAKE_MILLIS = 1500L;
	/**
	 * Overlaps thinner than this are ignored by clearSpot and overlap, so bodies that only graze
	 * do not count.
	 */
	private static final float CLEAR_GRAZE = 0.02F;
	/**
	 * Number of passes clearSpot makes to move a spot out of the footprints below it.
	 */
	private static final int CLEAR_PASSES = 4;
	/**
	 * Extra distance per step that a body pushed by the hand may move beyond the hand's own step.
	 */
	private static final float PUSHED_SLACK = 0.02F;
	/**
	 * A perched body starts moving again once its support's center has moved farther than this
	 * from where it was first seen.
	 */
	private static final float PERCH_SHIFT = 0.05F;

	/**
	 * A pose together with the wall-clock millisecond until which it still counts; sync drops
	 * expired ones before matching.
	 */
	private record Echo(ItemPose pose, long until) {
	}

	/**
	 * The highest top found under an area, and the index of the body it belongs to, or -1 for the surface itself.
	 */
	public record Ground(float top, int index) {
	}

	/**
	 * Contact token for the carried item. Body indices are zero or more, and -1 marks a wall or
	 * floor contact, which has no second body.
	 */
	private static final int HAND = -2;

	private final SceneInstance scene;
	private final PlacingOptions options;
	private final PlacingPhysics physics;
	private final List<NodeInstance> placed;
	private final Body[] bodies;
	/**
	 * The last pose taken from or written to the state for each item; sync compares new state
	 * poses against it to spot outside changes.
	 */
	private final ItemPose[] known;
	/**
	 * For each item, the poses sent to the station whose echoes should be ignored when they come
	 * back.
	 */
	private final List<List<Echo>> echoes = new ArrayList<>();
	/**
	 * Items whose poses changed locally and still have to be sent by sendRested.
	 */
	private final boolean[] dirty;
	/**
	 * Items that sendRested must send even if they barely moved, set on release.
	 */
	private final boolean[] forced;
	/**
	 * Index of the item in hand, or -1.
	 */
	private int held = -1;
	private boolean heldTurns;
	/**
	 * The latest aim given by steer; a state pose for the held item that is not close to it is
	 * overwritten.
	 */
	private ItemPose handPose;
	/**
	 * The held item's pose when it was taken; on release it becomes a stale echo.
	 */
	private ItemPose heldStart;
	/**
	 * For each item, echoes of start poses of released items, matched like the expected echoes.
	 */
	private final List<List<Echo>> stale = new ArrayList<>();
	/**
	 * Simulation time not yet spent in whole steps.
	 */
	private float accumulator;
	/**
	 * Seconds simulated since the last change or contact, compared against GIVE_UP.
	 */
	private float running;
	/**
	 * The carried item as a kinematic box that pushes placed bodies but is never pushed back.
	 */
	private Body hand;
	/**
	 * Where the hand body was at the last frame that ran steps; update interpolates from here to
	 * handTo across its steps.
	 */
	private final Vector3f handFrom = new Vector3f();
	private final Vector3f handTo = new Vector3f();
	/**
	 * Set when a contact with the hand is deeper than WAKE_DEPTH during this frame; it keeps the
	 * give-up timer at zero.
	 */
	private boolean handTouched;
	/**
	 * The largest push outward and the largest push inward per axis across the contacts with the
	 * hand; their sum becomes handStuck.
	 */
	private final Vector3f handStuck = new Vector3f();
	private final Vector3f handStuckUp = new Vector3f();
	private final Vector3f handStuckDown = new Vector3f();
	/**
	 * The held body's drive from its position at the last frame to the target taken from the
	 * state; heldTurnFrom and heldTurnTo do the same for its turn.
	 */
	private final Vector3f heldFrom = new Vector3f();
	private final Vector3f heldTo = new Vector3f();
	private final Quaternionf heldTurnFrom = new Quaternionf();
	private final Quaternionf heldTurnTo = new Quaternionf();
	/**
	 * How far the hand moves in the current step; bodies it pushes are limited to this plus
	 * PUSHED_SLACK.
	 */
	private float handStepLength;
	/**
	 * A pending horizontal speed for each item, used only when sync next creates that item's body
	 * from nothing.
	 */
	private final Vector3f[] tossed;
	/**
	 * A pool of contacts reused every substep; only the first used entries are valid.
	 */
	private final List<Contact> contacts = new ArrayList<>();
	private int used;
	private final Quaternionf handTurn = new Quaternionf();

	/**
	 * Every per-item array is sized once from placed, so the indexes used later have to stay
	 * within that size.
	 */
	PlacedPhysics(SceneInstance scene, PlacingOptions options, PlacingPhysics physics, List<NodeInstance> placed) {
		this.scene = scene;
		this.options = options;
		this.physics = physics;
		this.placed = placed;
		this.bodies = new Body[placed.size()];
		this.known = new ItemPose[placed.size()];
		this.dirty = new boolean[placed.size()];
		this.forced = new boolean[placed.size()];
		this.tossed = new Vector3f[placed.size()];
		for (int index = 0 ; index < placed.size() ; index++) {
			echoes.add(new ArrayList<>());
			stale.add(new ArrayList<>());
		}
	}

	/**
	 * Takes the placed item in hand without turning it.
	 * @param index the {@link PlacedItem} index to simulate.
	 */
	public void hold(int index) {
		// Holding without turning keeps the body's own turn while it is driven.
		hold(index, false);
	}

	/**
	 * Takes the placed item in hand and says whether the hand also turns it.
	 * @param index the {@link PlacedItem} index to simulate.
	 * @param turning whether the hand turns the item as well as moving it.
	 */
	public void hold(int index, boolean turning) {
		// Holding the same index again does nothing, so the start pose and drive targets are not
		// reset in the middle of a drag.
		if (held == index) {
			return;
		}
		held = index;
		heldTurns = turning;
		// An index out of range still becomes the held one, but with no pose to steer from.
		handPose = (index >= 0 && (index < known.length)) ? known[index] : null;
		heldStart = handPose;
		Body grabbedBody = (index >= 0 && (index < bodies.length)) ? bodies[index] : null;
		if (grabbedBody != null) {
			// Being gripped lets the body pass open sides and keeps it from sleeping. Clearing
			// perched lets it move, and clearing fresh makes it turn under contacts again.
			grabbedBody.gripped = true;
			grabbedBody.perched = false;
			grabbedBody.fresh = false;
			grabbedBody.wake();
			// The drive starts and ends at the current pose, so the first step does not move the
			// body.
			heldFrom.set(grabbedBody.center);
			heldTo.set(grabbedBody.center);
			heldTurnFrom.set(grabbedBody.rotation);
			heldTurnTo.set(grabbedBody.rotation);
		}
	}

	/**
	 * Sets the pose the held item is steered toward.
	 * @param index the {@link PlacedItem} index to simulate.
	 * @param aim the pose to drive to.
	 */
	public void steer(int index, ItemPose aim) {
		// Only the aim is recorded here; the held body's drive target comes from the state pose
		// that sync reads.
		if (index == held && (aim != null)) {
			handPose = aim;
		}
	}

	/**
	 * Lets go of the held item so it settles under the simulated physics.
	 * @param index the {@link PlacedItem} index to simulate.
	 */
	public void release(int index) {
		// Releasing an index that is not held does nothing.
		if (held == index) {
			held = -1;
			handPose = null;
			// If the station later sends the start pose back, sync sees this echo and does not put
			// the body back there.
			if (heldStart != null && (index >= 0) && (index < stale.size())) {
				stale.get(index).add(new Echo(heldStart, System.currentTimeMillis() + ECHO_MILLIS));
			}
			heldStart = null;
			Body heldBody = (index >= 0 && (index < bodies.length)) ? bodies[index] : null;
			if (heldBody != null) {
				heldBody.gripped = false;
				// letGo scales the hand's velocity by the toss setting and decides whether the
				// body may leave through an open side.
				heldBody.letGo();
			}
			if (index >= 0 && (index < forced.length)) {
				// Forced makes sendRested send the settled pose even if the body ends up where it
				// was taken from.
				forced[index] = true;
				dirty[index] = true;
			}
			// Bodies that rested on or against the released one may now need to move.
			wakeAll();
		}
	}

	/**
	 * Queues a horizontal speed, scaled by the toss setting and capped, given to the item when its body is next created.
	 * @param index the {@link PlacedItem} index to simulate.
	 * @param speedX the horizontal velocity along the X axis.
	 * @param speedZ the horizontal velocity along the Z axis.
	 */
	public void toss(int index, float speedX, float speedZ) {
		// Example: a speed of (30, 0, 40) with toss 1 has length 50 and is cut to 24 in the same
		// direction, giving (14.4, 0, 19.2). Indexes out of range are ignored.
		if (index >= 0 && (index < tossed.length)) {
			Vector3f speed = new Vector3f(speedX, 0.0F, speedZ).mul(physics.toss());
			if (speed.length() > TOSS_MOST) {
				speed.normalize(TOSS_MOST);
			}
			tossed[index] = speed;
		}
	}

	/**
	 * Sets the item carried in the hand, which pushes placed items as a solid body; clears it when the pose, the
	 * room or the stack is missing.
	 * @param stack the item carried.
	 * @param shape the shape of the item carried.
	 * @param pose where the hand holds it.
	 * @param room the surface the hand holds it over.
	 */
	public void carry(ItemStack stack, PlacedShape shape, ItemPose pose, PlaceSurface room) {
		// Any missing input drops the hand body, so it stops pushing items at once.
		if ((pose == null) || (room == null) || (stack.isEmpty())) {
			hand = null;
			return;
		}
		Vector3f at = new Vector3f(pose.x(), pose.y() + pose.lift(), pose.z());
		// The hand body is rebuilt only when the stack instance, the room or the scale changes.
		// Otherwise only its target moves, and handFrom keeps the last frame's position so the
		// sweep covers the whole move.
		if ((hand == null) || (hand.stack != stack) || (hand.room != room) || (Math.abs(hand.scale - pose.scale()) > 0.0001F)) {
			// The index -1 keeps the hand body from perching or getting the starting spin for thin
			// items.
			hand = new Body(-1, stack, shape, pose, room);
			hand.awake = true;
			handTurn.set(hand.rotation);
			hand.fresh = false;
			// A new hand body starts with an empty path, so it does not sweep from some older
			// position.
			handFrom.set(at);
		}
		handTo.set(at);
		// The turn always follows the given pose, replacing the one copied from the new body
		// above.
		handTurn.set(pose.rotation()).normalize();
	}

	/**
	 * Gets the highest top under the given area on {@code room}, among the surface and the bodies on it other than
	 * the held one.
	 * @param room the surface to look on.
	 * @param minX the area's low X.
	 * @param maxX the area's high X.
	 * @param minZ the area's low Z.
	 * @param maxZ the area's high Z.
	 * @return the highest top, and the body it belongs to.
	 */
	public Ground groundUnder(PlaceSurface room, float minX, float maxX, float minZ, float maxZ) {
		// Starts from the surface height with index -1. For every other body on the same surface
		// it takes the axis-aligned bounds of the corners and keeps the highest top among those
		// whose footprint overlaps the area. The comparisons are strict, so a body whose edge only
		// touches the area, such as one with its right side at minX, does not count.
		float top = room.height();
		int through = -1;
		for (int index = 0 ; index < bodies.length ; index++) {
			Body body = bodies[index];
			// The held item is not ground
			if ((body == null) || (body.room != room) || (index == held)) {
				continue;
			}
			float left = Float.MAX_VALUE;
			float right = -Float.MAX_VALUE;
			float front = Float.MAX_VALUE;
			float back = -Float.MAX_VALUE;
			float high = -Float.MAX_VALUE;
			for (Vector3f point : body.points) {
				left = Math.min(left, point.x);
				right = Math.max(right, point.x);
				front = Math.min(front, point.z);
				back = Math.max(back, point.z);
				high = Math.max(high, point.y);
			}
			if ((right <= minX) || (left >= maxX) || (back <= minZ) || (front >= maxZ)) {
				continue;
			}
			if (high > top) {
				top = high;
				through = index;
			}
		}
		return new Ground(top, through);
	}

	/**
	 * Finds a spot near {@code at} inside {@code room} where a box of the given half extents overlaps the bodies
	 * between {@code bottom} and {@code top} as little as possible.
	 * @param room the surface to look on.
	 * @param at the spot to start from.
	 * @param axisX the half extent along the X axis.
	 * @param axisZ the half extent along the Z axis.
	 * @param bottom the lowest height the box covers.
	 * @param top the highest height the box covers.
	 * @return the spot with the least overlap found, with a Y of zero.
	 */
	public Vector3f clearSpot(PlaceSurface room, Vector3fc at, float axisX, float axisZ, float bottom, float top) {
		// Each footprint holds minX, maxX, minZ, maxZ, minY and maxY of a body's corners.
		List<float[]> below = new ArrayList<>();
		for (int index = 0 ; index < bodies.length ; index++) {
			Body body = bodies[index];
			// The held item is not in the way
			if ((body == null) || (body.room != room) || (index == held)) {
				continue;
			}
			float[] footprint = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE };
			for (Vector3f point : body.points) {
				footprint[0] = Math.min(footprint[0], point.x);
				footprint[1] = Math.max(footprint[1], point.x);
				footprint[2] = Math.min(footprint[2], point.z);
				footprint[3] = Math.max(footprint[3], point.z);
				footprint[4] = Math.min(footprint[4], point.y);
				footprint[5] = Math.max(footprint[5], point.y);
			}
			// Only bodies reaching into the height range, beyond a small graze
			if ((footprint[5] > bottom + CLEAR_GRAZE) && (footprint[4] < top - CLEAR_GRAZE)) {
				below.add(footprint);
			}
		}

		// The spot is clamped into the room first; with nothing in the way, that clamped spot is
		// the answer.
		Vector3f spot = new Vector3f(at.x(), 0.0F, at.z());
		keepInRoom(room, spot, axisX, axisZ);
		if (below.isEmpty()) {
			return spot;
		}
		Vector3f best = new Vector3f(spot);
		float clash = overlap(below, spot, axisX, axisZ);
		// Each pass moves the spot out of every footprint it overlaps, clamps it back into the
		// room and keeps it only if the total overlap area shrank. It stops early once a spot has
		// no overlap.
		for (int pass = 0 ; (pass < CLEAR_PASSES) && (clash > 0.0F) ; pass++) {
			for (float[] lower : below) {
				// rightGap and backGap are how deep the box reaches into the footprint along X and
				// Z, the smaller of the two sides' penetrations.
				float rightGap = Math.min(spot.x + axisX - lower[0], lower[1] - (spot.x - axisX));
				float backGap = Math.min(spot.z + axisZ - lower[2], lower[3] - (spot.z - axisZ));
				// No overlap, nothing to avoid
				if ((rightGap <= 0.0F) || (backGap <= 0.0F)) {
					continue;
				}
				// Move out along the axis with the smaller overlap
				if (rightGap <= backGap) {
					// Along X the box moves to whichever side of the footprint its center is
					// already on.
					spot.x = (spot.x < (lower[0] + lower[1]) / 2.0F) ? (lower[0] - axisX) : (lower[1] + axisX);
				} else {
					// Along Z the box goes in front of the footprint if it still fits inside the
					// room there, and behind it otherwise. Example: footprint Z from 0.2 to 0.6,
					// axisZ 0.1 and a room starting at Z 0 give 0.1, which is at least 0.1 - 0.02,
					// so the spot moves to 0.1.
					spot.z = (lower[2] - axisZ >= (room.from().y() + axisZ) - CLEAR_GRAZE) ? (lower[2] - axisZ) : (lower[3] + axisZ);
				}
			}
			keepInRoom(room, spot, axisX, axisZ);
			float left = overlap(below, spot, axisX, axisZ);
			if (left < clash) {
				clash = left;
				best.set(spot);
			}
		}

		// When the passes run out the result can still overlap; it is the lowest-overlap spot
		// seen, or the first clamped spot if nothing improved on it.
		return best;
	}

	/**
	 * The room's from and to are two-dimensional, and their y holds the world Z. When the box is
	 * wider than the room along an axis, it is centered on that axis.
	 */
	private static void keepInRoom(PlaceSurface room, Vector3f spot, float axisX, float axisZ) {
		float x1 = room.from().x() + axisX;
		float x2 = room.to().x() - axisX;
		float z1 = room.from().y() + axisZ;
		float z2 = room.to().y() - axisZ;
		spot.x = x1 > x2 ? (room.from().x() + room.to().x()) / 2.0F : Mth.clamp(spot.x, x1, x2);
		spot.z = z1 > z2 ? (room.from().y() + room.to().y()) / 2.0F : Mth.clamp(spot.z, z1, z2);
	}

	/**
	 * Sums the areas of intersection with each footprint, leaving out slivers no wider than
	 * CLEAR_GRAZE on either axis.
	 */
	private static float overlap(List<float[]> below, Vector3f spot, float axisX, float axisZ) {
		float area = 0.0F;
		for (float[] lower : below) {
			float x = Math.min(spot.x + axisX, lower[1]) - Math.max(spot.x - axisX, lower[0]);
			float z = Math.min(spot.z + axisZ, lower[3]) - Math.max(spot.z - axisZ, lower[2]);
			if ((x > CLEAR_GRAZE) && (z > CLEAR_GRAZE)) {
				area += x * z;
			}
		}
		return area;
	}

	/**
	 * Gets how far the carried item was pushed out of placed items over the last steps, horizontally.
	 * @return the push, with a Y of zero.
	 */
	public Vector3f handStuck() {
		// Returns the live vector, which update overwrites at the end of every frame that runs
		// steps.
		return handStuck;
	}

	/**
	 * Records a pose the station is expected to send back, so its echo is not taken as someone else moving the item.
	 * @param index the {@link PlacedItem} index to simulate.
	 * @param pose the pose sent.
	 */
	public void expect(int index, ItemPose pose) {
		// Echoes accumulate rather than replace each other, so several poses can be expected at
		// once until each one expires.
		if ((index >= 0) && (index < echoes.size()) && (pose != null)) {
			echoes.get(index).add(new Echo(pose, System.currentTimeMillis() + ECHO_MILLIS));
		}
	}

	/**
	 * Called once per frame with the elapsed time. It syncs first, then either rests or runs as
	 * many fixed steps as the accumulator allows, then writes poses and sends settled ones.
	 */
	void update(StationState state, float dt) {
		ClientStation station = scene.station();
		boolean local = station.isFocused();
		// sync runs even when the station is not focused, so the bodies still follow the state.
		boolean changed = sync(state, local);

		// Only a focused station simulates; elsewhere everything sleeps
		if (!local) {
			// Outside focus, any dirty poses are still sent.
			hand = null;
			accumulator = 0.0F;
			for (Body body : bodies) {
				if ((body != null) && (body.awake)) {
					body.sleep();
				}
			}
			sendRested(station);
			return;
		}

		// A created, removed or unperched body restarts the give-up timer.
		if (changed) {
			running = 0.0F;
		}

		// We rest if there is nothing to simulate
		if (!anyAwake() && (held < 0) && (hand == null)) {
			accumulator = 0.0F;
			sendRested(station);
			return;
		}

		running += dt;
		// Example: with an empty accumulator, a frame of 0.03 s gives three steps and leaves about
		// 0.005 s for the next frame.
		accumulator = Math.min(accumulator + dt, STEP * MAX_STEPS);
		int steps = (int) (accumulator / STEP);
		int sweep = 0;
		if ((steps > 0) && (hand != null)) {
			float way = (hand != null) ? handFrom.distance(handTo) : 0.0F;
			// Extra steps so that no step moves the hand more than SWEEP_STEP. Example: a move of
			// 1.0 needs four pieces, so with three regular steps one extra step is added. These
			// steps do not consume the accumulator, and a negative sweep adds none.
			sweep = Math.min(MAX_SWEEP_STEPS, (int) Math.ceil(way / SWEEP_STEP)) - steps;
		}
		handTouched = false;
		if (steps > 0) {
			handStuckUp.zero();
			handStuckDown.zero();
		}
		int total = steps + Math.max(0, sweep);
		for (int done = 1 ; done <= total ; done++) {
			if (done <= steps) {
				accumulator -= STEP;
			}
			handStepLength = 0.0F;
			if (hand != null) {
				// The hand's target is interpolated by done / total, so it reaches handTo on the
				// last step of the frame.
				Vector3f to = new Vector3f(handFrom).lerp(handTo, (float) done / total);
				handStepLength = to.distance(hand.center);
				hand.aim(to, handTurn);
			}
			Body grabbedBody = (held >= 0) ? bodies[held] : null;
			if (grabbedBody != null) {
				float k = (float) done / total;
				Vector3f at = new Vector3f(heldFrom).lerp(heldTo, k);
				// Without turning, the held body's target turn is its current turn, so the hand
				// does not rotate it.
				Quaternionf turned = heldTurns ? new Quaternionf(heldTurnFrom).slerp(heldTurnTo, k).normalize() : new Quaternionf(grabbedBody.rotation);
				grabbedBody.aim(at, turned);
			}
			step();
			// A body pushed by the hand may move at most the hand's own step plus a little per
			// step, so a fast hand does not fling it.
			for (Body body : bodies) {
				if ((body != null) && (body.handPushed)) {
					body.handPushed = false;
					body.limitSpeed(handStepLength + PUSHED_SLACK);
				}
			}
		}

		// The held body's pose is written into the local state as it moves
		if ((steps > 0) && (held >= 0) && (bodies[held] != null)) {
			// The held pose is written with no support (-1), since the hand carries it.
			ItemPose pose = bodies[held].pose(-1);
			known[held] = pose;
			state.setPose(placed.get(held).placed().slot(), pose);
			placed.get(held).placed().sync(state);
		}

		if (steps > 0) {
			// Pushes in opposite directions on the same axis partly cancel. Example: +0.1 and
			// -0.03 on X add up to 0.07.
			handStuck.set(handStuckUp).add(handStuckDown);
			handStuck.y = 0.0F;
			// The path starts are only advanced when steps ran, so a frame without steps leaves
			// the whole move for the next frame.
			handFrom.set(handTo);
			heldFrom.set(heldTo);
			heldTurnFrom.set(heldTurnTo);
		}
		// Touching the hand or holding an item restarts the give-up timer
		if (handTouched || (held >= 0)) {
			running = 0.0F;
		}

		// The give-up timer also puts the held body to sleep.
		if (running > GIVE_UP) {
			for (Body gaveUp : bodies) {
				if (gaveUp != null) {
					gaveUp.sleep();
				}
			}
		}

		// Bodies far below their surface have fallen off; moved ones update the local state
		for (int index = 0 ; index < bodies.length ; index++) {
			Body body = bodies[index];
			if ((body != null) && (index != held) && body.center.y < (body.room.height() - FALLEN)) {
				fellOff(station, state, index, body);
			} else if ((body != null) && body.moved && (index != held)) {
				body.moved = false;
				// The pose goes into the local state at once but is only sent to the station by
				// sendRested, once everything has come to rest.
				ItemPose pose = body.pose(supportOf(body));
				known[index] = pose;
				dirty[index] = true;
				state.setPose(placed.get(index).placed().slot(), pose);
				placed.get(index).placed().sync(state);
			}
		}

		// Once everything sleeps, the settled poses are sent
		if (!anyAwake()) {
			sendRested(station);
		}
	}

	// Brings the bodies in line with the placed items' poses and reports whether any body was created, removed or
	// unperched.
	private boolean sync(StationState state, boolean local) {
		// For each item it drops expired echoes, then either removes the body, keeps it, overrides
		// the state, retargets the held body or rebuilds the body from the new pose.
		boolean changed = false;
		long now = System.currentTimeMillis();
		for (int index = 0 ; index < placed.size() ; index++) {
			PlacedItem item = placed.get(index).placed();
			ItemPose pose = item.pose();
			List<Echo> expected = echoes.get(index);
			expected.removeIf(echo -> echo.until() < now);
			List<Echo> old = stale.get(index);
			old.removeIf(echo -> echo.until() < now);
			// An item without a pose has left the surfaces, so its body, known pose, dirty mark
			// and expected echoes are dropped.
			if (pose == null) {
				if (bodies[index] != null) {
					bodies[index] = null;
					changed = true;
				}
				known[index] = null;
				dirty[index] = false;
				expected.clear();
				continue;
			}
			Body body = bodies[index];
			// Close means within 0.002 on position, with the same scale and turn, and the same
			// support index.
			boolean same = (known[index] != null) && close(known[index], pose);
			// Nothing changed for this item
			if (same && (body != null) && (body.stack == item.stack())) {
				continue;
			}
			if ((index == held) && (body != null)) {
				// A pose for the held item that differs from the hand's is overridden by ours
				if ((handPose != null) && !close(handPose, pose) && (known[index] != null)) {
					// The local pose is written back into the state, so the hand's pose wins over
					// what came in.
					state.setPose(item.slot(), known[index]);
					item.sync(state);
					continue;
				}
				// Otherwise the incoming pose becomes the held body's drive target, which update
				// reaches over the following steps.
				heldTo.set(pose.x(), pose.y() + pose.lift(), pose.z());
				heldTurnTo.set(pose.rotation()).normalize();
				if (heldTurns) {
					// When the hand turns the item, the rest turn follows, so an upright body
					// rocks around its new turn.
					body.rest.set(heldTurnTo);
				}
				known[index] = pose;
				body.wake();
				continue;
			}
			// An echo of a pose we sent, or of a held item's start, is not someone else moving it
			if (!same && (known[index] != null) && (body != null) && (index != held) && (expected.stream().anyMatch(echo -> close(echo.pose(), pose)) || old.stream().anyMatch(echo -> close(echo.pose(), pose)))) {
				state.setPose(item.slot(), known[index]);
				item.sync(state);
				continue;
			}
			// Every other change rebuilds the body from the pose, which also drops its velocity
			// and spin.
			PlaceSurface room = roomOf(pose);
			// No surface for this pose, so it is not simulated
			if (room == null) {
				bodies[index] = null;
				known[index] = pose;
				continue;
			}
			// Only a body created from nothing gets the pending toss and an expected echo of its
			// first pose.
			boolean arrived = (body == null);
			bodies[index] = new Body(index, item.stack(), item.shape(), pose, room);
			known[index] = pose;
			// A toss only applies to a newly created body
			if (arrived) {
				expect(index, pose);
				if (tossed[index] != null) {
					bodies[index].push(tossed[index]);
					tossed[index] = null;
				}
			}
			changed = true;
		}

		// Perched bodies whose support is gone start moving again
		for (Body body : bodies) {
			// A perched body whose support index is invalid or whose support no longer exists is
			// released.
			if ((body != null) && body.perched && ((body.restingOn < 0) || (body.restingOn >= bodies.length) || (bodies[body.restingOn] == null))) {
				body.perched = false;
				body.wake();
				changed = true;
			}
		}

		// Any change may disturb the other bodies
		if (changed) {
			// Outside focus nothing is woken, since update puts every body to sleep there anyway.
			if (local) {
				wakeAll();
			}
		}

		return changed;
	}

	// Moves a fallen body onto the highest still surface below it, or spills the item from the station if there is none.
	private void fellOff(ClientStation station, StationState state, int index, Body body) {
		// Looks for the highest surface that is lower than the current one, is not moving, and has
		// the body's center inside its X and Z bounds.
		PlaceSurface below = null;
		for (PlaceSurface surface : options.surfaces()) {
			// Only lower surfaces
			if ((surface == body.room) || (surface.height() >= body.room.height())) {
				continue;
			}
			// Skip surfaces that are moving
			if (scene.surfaceMove(options.surfaces().indexOf(surface)) != null) {
				continue;
			}
			// The body must be above the surface
			if ((body.center.x < surface.from().x()) || (body.center.x > surface.to().x()) || (body.center.z < surface.from().y()) || (body.center.z > surface.to().y())) {
				continue;
			}
			if ((below == null) || surface.height() > below.height()) {
				below = surface;
			}
		}
		if (below != null) {
			// Only the room changes; the body keeps falling until it meets the new floor in later
			// substeps.
			body.room = below;
			return;
		}

		PlacedItem item = placed.get(index).placed();
		// start is the last pose received or sent for this body, so the state goes back to where
		// the item last rested.
		ItemPose start = body.start;
		bodies[index] = null;
		// Dirty and forced are cleared, so sendRested does not send a pose for the spilled item.
		dirty[index] = false;
		forced[index] = false;
		if (start != null) {
			state.setPose(item.slot(), start);
			known[index] = start;
		}

		// Restore the last rested pose, hide the item for a while and spill it
		item.hideWhileTaken(TAKE_MILLIS);
		station.perform(new StationAction.Click(new StationAction.Target.Station(item.slot()), 0, StationAction.ClickKind.SPILL));
		wakeAll();
	}

	private PlaceSurface roomOf(ItemPose pose) {
		// Example of the fallback reach: a lift of 0.5 widens the surface's bounds by 0.5 * 2 + 2
		// = 3 on every side.
		PlaceSurface surface = scene.surfaceOf(options, pose);
		if (surface != null) {
			return surface;
		}
		// Otherwise an open surface whose height range holds the pose and whose widened area contains it
		for (PlaceSurface candidate : options.surfaces()) {
			// The height must lie between just below the surface height and the top of its
			// clearance, and the surface needs at least one open side.
			if (candidate.open().isEmpty() || (pose.y() < candidate.height() - 0.01F) || (pose.y() > candidate.height() + candidate.clearance())) {
				continue;
			}
			float reach = (pose.lift() * 2.0F) + 2.0F;
			if ((pose.x() >= candidate.from().x() - reach) && (pose.x() <= candidate.to().x() + reach) && (pose.z() >= candidate.from().y() - reach) && (pose.z() <= candidate.to().y() + reach)) {
				return candidate;
			}
		}
		return null;
	}

	// Wakes every body that is not perched, since it is not known what a change touches.
	private void wakeAll() {
		// Perched bodies stay asleep here; step releases them once their support moves or goes.
		for (Body body : bodies) {
			if ((body != null) && (!body.perched)) {
				body.wake();
			}
		}
	}

	/**
	 * The held body does not count, since update checks held separately and a gripped body never
	 * settles anyway.
	 */
	private boolean anyAwake() {
		for (int index = 0 ; index < bodies.length ; index++) {
			if ((bodies[index] != null) && (bodies[index].awake) && (index != held)) {
				return true;
			}
		}
		return false;
	}

	// Sends the resting poses of the dirty bodies to the station.
	private void sendRested(ClientStation station) {
		// The dirty mark is cleared before any check, so an item that has no body or is held is
		// not retried later.
		for (int index = 0 ; index < dirty.length ; index++) {
			if (!dirty[index]) {
				continue;
			}
			dirty[index] = false;
			Body body = bodies[index];
			// The held item is not sent
			if ((body == null) || (index == held)) {
				continue;
			}
			// restingPose uses the rest turn for upright bodies, so their rocking does not get
			// sent.
			ItemPose pose = body.restingPose(supportOf(body));
			boolean force = forced[index];
			forced[index] = false;
			// Bodies that barely moved from their last pose are skipped unless forced
			if (!(force || (body.start == null)) && close(body.start, pose, MOVED) && body.start.on() == pose.on()) {
				continue;
			}
			known[index] = pose;
			// The sent pose is expected back, so its echo does not rebuild the body.
			expect(index, pose);
			station.perform(new StationAction.Pose(placed.get(index).placed().slot(), pose));
			body.start = pose;
		}
	}

	/**
	 * One fixed step: it handles perches, clears supports, runs the substeps, then settles awake
	 * bodies once with the full step.
	 */
	private void step() {
		// Perched bodies stay put until their support is gone, held or moved
		for (Body body : bodies) {
			if ((body != null) && body.perched) {
				Body support = (body.restingOn >= 0 && (body.restingOn < bodies.length)) ? bodies[body.restingOn] : null;
				if (support != null && !body.supportSeen) {
					body.supportSeen = true;
					// The support's position is recorded the first time it is seen, and later
					// positions are measured against it.
					body.supportAt.set(support.center);
				}
				if (support == null || body.restingOn == held || support.center.distance(body.supportAt) > PERCH_SHIFT) {
					body.perched = false;
					body.wake();
				}
			}
		}
		for (int index = 0 ; index < bodies.length ; index++) {
			Body body = bodies[index];
			if ((body != null) && body.awake) {
				// Floor and support flags of awake bodies are rebuilt from this step's contacts.
				body.onFloor = false;
				body.restingOn = -1;
			}
		}

		float h = STEP / SUBSTEPS;
		for (int sub = 1 ; sub <= SUBSTEPS ; sub++) {
			float along = (float) sub / SUBSTEPS;
			boolean last = (sub == SUBSTEPS);
			if (hand != null) {
				// The hand is moved kinematically along its target and given the velocity of that
				// motion, so contacts see it moving.
				hand.driveTo(along, h);
			}
			if ((held >= 0) && (bodies[held] != null)) {
				// The held body is pulled through its velocity, so contacts can still stop it.
				bodies[held].pull(h, heldTurns);
			}
			for (int index = 0 ; index < bodies.length ; index++) {
				Body body = bodies[index];
				if ((body != null) && body.awake) {
					body.integrate(h);
				}
			}

			// Contacts are rebuilt every substep, reusing the pool from the start.
			used = 0;
			for (int index = 0 ; index < bodies.length ; index++) {
				Body body = bodies[index];
				if ((body != null) && body.awake) {
					roomContacts(body, index);
				}
			}

			// Contacts between bodies and with the carried item
			for (int a = 0 ; a < bodies.length ; a++) {
				for (int b = a + 1 ; b < bodies.length ; b++) {
					pairContacts(a, b);
				}
				if (hand != null) {
					handContacts(a);
				}
			}

			// Each contact is solved once in order, and later contacts see the positions that
			// earlier ones corrected.
			for (int c = 0 ; c < used ; c++) {
				solvePosition(contacts.get(c));
			}
			// Static friction before the speeds are taken from the positions
			for (int c = 0 ; c < used ; c++) {
				holdStill(contacts.get(c));
			}
			// Velocities are taken from the solved positions, so position corrections turn into
			// motion.
			for (int index = 0 ; index < bodies.length ; index++) {
				Body body = bodies[index];
				if ((body != null) && body.awake) {
					body.takeSpeed(h);
				}
			}
			for (int c = 0 ; c < used ; c++) {
				solveSpeed(contacts.get(c), h);
			}
			for (int index = 0 ; index < bodies.length ; index++) {
				Body body = bodies[index];
				if ((body != null) && body.awake) {
					body.limit();
				}
			}
			// The hand's push is read once per step, after the last substep's solve.
			if (last && hand != null) {
				stuckHand();
			}
		}

		// settle uses the full step, so its timers count real simulated time.
		for (int index = 0 ; index < bodies.length ; index++) {
			Body body = bodies[index];
			if ((body != null) && body.awake) {
				body.settle(STEP);
			}
		}
	}

	/**
	 * Only the hand is fixed; walls have no body and are handled by the null checks.
	 */
	private boolean fixed(int token) {
		return token == HAND;
	}

	private Body bodyAt(int token) {
		return (token == HAND) ? hand : ((token >= 0 && (token < bodies.length)) ? bodies[token] : null);
	}

	/**
	 * The pool grows only when all its contacts are in use, so old Contact objects are overwritten
	 * rather than reallocated.
	 */
	private Contact nextContact() {
		if (used == contacts.size()) {
			contacts.add(new Contact());
		}
		return contacts.get(used++);
	}

	// Contacts with the surface's floor, ceiling and walls; open sides let a body through when it may fall.
	private void roomContacts(Body body, int index) {
		PlaceSurface room = body.room;
		// A body may fall through an open side when it was let go past one, while it is held, or
		// when the fall-off setting allows any.
		boolean mayFall = body.leaving || body.gripped || (physics.fallOff() == PlacingPhysics.FallOff.ANY);
		// The bounds are sorted, so from and to may be given in either order.
		float lowX = Math.min(room.from().x(), room.to().x());
		float highX = Math.max(room.from().x(), room.to().x());
		float lowZ = Math.min(room.from().y(), room.to().y());
		float highZ = Math.max(room.from().y(), room.to().y());
		float floor = room.height();
		float ceiling = room.height() + room.clearance();
		for (Vector3f point : body.points) {
			// The open RIGHT side is at low X, LEFT at high X, FRONT at low Z and BACK at high Z.
			// A point past an open side it may fall through gets no wall on that axis and no
			// floor.
			boolean outX = mayFall && ((point.x < lowX && room.open().contains(PlaceSurface.Side.RIGHT)) || (point.x > highX) && room.open().contains(PlaceSurface.Side.LEFT));
			boolean outZ = mayFall && ((point.z < lowZ && room.open().contains(PlaceSurface.Side.FRONT)) || (point.z > highZ) && room.open().contains(PlaceSurface.Side.BACK));
			boolean over = !outX && !outZ;
			// Distance to the nearest open side
			float edge = !mayFall ? Float.MAX_VALUE : nearestOpenEdge(room, point, lowX, highX, lowZ, highZ);
			// Example: a point 0.3 below the floor and 0.1 from an open front is pushed out
			// through the front rather than lifted 0.3.
			if (over && (floor - point.y > UNDER_SLAB) && edge < (floor - point.y)) {
				outThroughEdge(body, index, point, room, lowX, highX, lowZ, highZ, edge);
			// Keep points above the floor
			} else if (over && point.y < floor) {
				wall(body, index, point, 0.0F, 1.0F, 0.0F, point.x, floor, point.z);
				body.onFloor = true;
			} else if (over && point.y > ceiling && body.center.y < ceiling) {
				wall(body, index, point, 0.0F, -1.0F, 0.0F, point.x, ceiling, point.z);
			}
			if (!outX && point.x < lowX) {
				wall(body, index, point, 1.0F, 0.0F, 0.0F, lowX, point.y, point.z);
			} else if (!outX && point.x > highX) {
				wall(body, index, point, -1.0F, 0.0F, 0.0F, highX, point.y, point.z);
			}
			if (!outZ && point.z < lowZ) {
				wall(body, index, point, 0.0F, 0.0F, 1.0F, point.x, point.y, lowZ);
			} else if (!outZ && point.z > highZ) {
				wall(body, index, point, 0.0F, 0.0F, -1.0F, point.x, point.y, highZ);
			}
		}
	}

	/**
	 * Returns the inward distance from the point to the nearest open side, or Float.MAX_VALUE if
	 * no side is open.
	 */
	private static float nearestOpenEdge(PlaceSurface room, Vector3f point, float lowX, float highX, float lowZ, float highZ) {
		float nearest = Float.MAX_VALUE;
		if (room.open().contains(PlaceSurface.Side.FRONT)) {
			nearest = Math.min(nearest, point.z - lowZ);
		}
		if (room.open().contains(PlaceSurface.Side.BACK)) {
			nearest = Math.min(nearest, highZ - point.z);
		}
		if (room.open().contains(PlaceSurface.Side.RIGHT)) {
			nearest = Math.min(nearest, point.x - lowX);
		}
		if (room.open().contains(PlaceSurface.Side.LEFT)) {
			nearest = Math.min(nearest, highX - point.x);
		}
		return nearest;
	}

	// A point deep below the floor near an open side is pushed out through that side.
	private void outThroughEdge(Body body, int index, Vector3f point, PlaceSurface room, float lowX, float highX, float lowZ, float highZ, float edge) {
		// The side is found by exact equality with the distance nearestOpenEdge returned, checked
		// in the same order; the last branch is the high X side. Each normal points outward, so
		// the point is pushed out to the edge line.
		if (room.open().contains(PlaceSurface.Side.FRONT) && (point.z - lowZ) == edge) {
			wall(body, index, point, 0.0F, 0.0F, -1.0F, point.x, point.y, lowZ);
		} else if (room.open().contains(PlaceSurface.Side.BACK) && (highZ - point.z) == edge) {
			wall(body, index, point, 0.0F, 0.0F, 1.0F, point.x, point.y, highZ);
		} else if (room.open().contains(PlaceSurface.Side.RIGHT) && (point.x - lowX) == edge) {
			wall(body, index, point, -1.0F, 0.0F, 0.0F, lowX, point.y, point.z);
		} else {
			wall(body, index, point, 1.0F, 0.0F, 0.0F, highX, point.y, point.z);
		}
	}

	/**
	 * A wall contact has no second body. anchorB is a fixed world target, and the depth (target -
	 * point) · normal is positive while the point lies behind the plane.
	 */
	private void wall(Body body, int index, Vector3f point, float nx, float ny, float nz, float x, float y, float z) {
		Contact contact = nextContact();
		contact.set(body, index, null, -1, nx, ny, nz);
		body.anchor(point, contact.anchorA);
		contact.anchorB.set(x, y, z);
		// The normal speed before solving is kept so solveSpeed can decide whether to bounce.
		contact.normalSpeedBefore = body.speedAt(point, new Vector3f()).dot(contact.normal);
	}

	// Contacts between two bodies on the same surface when one is awake and they are close.
	private void pairContacts(int a, int b) {
		Body first = bodies[a];
		Body second = bodies[b];
		// At least one body must be awake, and both must be on the same surface.
		if ((first == null) || (second == null) || !(first.awake || second.awake) || (first.room != second.room)) {
			return;
		}
		// A cheap test on bounding spheres before the full box test.
		if (!first.overlaps(second)) {
			return;
		}
		boxContacts(first, a, second, b);
	}

	private void handContacts(int index) {
		Body body = bodies[index];
		// The held item is moved by the hand itself
		if ((body == null) || (index == held) || (body.room != hand.room)) {
			return;
		}
		if (!body.overlaps(hand)) {
			return;
		}
		// The hand is always the second body, so the normal pushes the placed body away from it.
		boxContacts(body, index, hand, HAND);
	}

	private void boxContacts(Body a, int ai, Body b, int bi) {
		// Separating axis test over the 3 + 3 face axes and the 9 edge cross products
		Quaternionf frameA = a.frame();
		Quaternionf frameB = b.frame();
		// The face normals in world coordinates
		Vector3f[] axesA = {
			frameA.transform(new Vector3f(1.0F, 0.0F, 0.0F)),
			frameA.transform(new Vector3f(0.0F, 1.0F, 0.0F)),
			frameA.transform(new Vector3f(0.0F, 0.0F, 1.0F))
		};
		Vector3f[] axesB = {
			frameB.transform(new Vector3f(1.0F, 0.0F, 0.0F)),
			frameB.transform(new Vector3f(0.0F, 1.0F, 0.0F)),
			frameB.transform(new Vector3f(0.0F, 0.0F, 1.0F))
		};
		Vector3f between = new Vector3f(b.center).sub(a.center);

		Vector3f best = new Vector3f();
		float bestScore = Float.MAX_VALUE;
		float bestOverlap = 0.0F;
		Vector3f axis = new Vector3f();
		// Axes 0 to 2 are a's faces, 3 to 5 are b's faces and 6 to 14 are the cross products of
		// one edge from each.
		for (int test = 0 ; test < 15 ; test++) {
			boolean edges = (test >= 6);
			if (test < 3) {
				axis.set(axesA[test]);
			} else if (test < 6) {
				axis.set(axesB[test - 3]);
			} else {
				axesA[(test - 6) / 3].cross(axesB[(test - 6) % 3], axis);
				// Parallel edges give no axis
				if (axis.lengthSquared() < 0.000001F) {
					continue;
				}
				axis.normalize();
			}
			// How far each box spans along the axis
			float reachA = a.half.x * Math.abs(axesA[0].dot(axis)) + a.half.y * Math.abs(axesA[1].dot(axis)) + a.half.z * Math.abs(axesA[2].dot(axis));
			float reachB = b.half.x * Math.abs(axesB[0].dot(axis)) + b.half.y * Math.abs(axesB[1].dot(axis)) + b.half.z * Math.abs(axesB[2].dot(axis));
			float overlap = reachA + reachB - Math.abs(between.dot(axis));
			// A gap along any axis means nothing touches
			if (overlap <= 0.0F) {
				return;
			}
			// Face axes are preferred over edge axes
			float score = edges ? (overlap * 1.05F) + 0.01F : overlap;
			if (score < bestScore) {
				bestScore = score;
				bestOverlap = overlap;
				best.set(axis);
			}
		}

		Vector3f normal = new Vector3f(best);
		// The normal pushes a away from b
		if (normal.dot(between) > 0.0F) {
			normal.negate();
		}
		// supportB is b's farthest extent along the normal, toward a; supportA is a's farthest
		// extent against it, toward b.
		float supportB = b.center.dot(normal) + b.half.x * Math.abs(axesB[0].dot(normal)) + b.half.y * Math.abs(axesB[1].dot(normal)) + b.half.z * Math.abs(axesB[2].dot(normal));
		float supportA = a.center.dot(normal) - a.half.x * Math.abs(axesA[0].dot(normal)) - a.half.y * Math.abs(axesA[1].dot(normal)) - a.half.z * Math.abs(axesA[2].dot(normal));

		// One contact for each corner of a box that lies inside the other
		int before = used;
		Vector3f other = new Vector3f();
		for (Vector3f point : a.points) {
			// The depth of a's corner past b's outer face along the normal. The corner only counts
			// if it also lies within b's box.
			float depth = supportB - point.dot(normal);
			if (depth > 0.0F && b.holds(point, CONTACT_SLACK)) {
				Contact contact = nextContact();
				contact.set(a, ai, b, bi, normal.x, normal.y, normal.z);
				a.anchor(point, contact.anchorA);
				// anchorB is the corner moved out by its depth, so the contact joins it to b's
				// face.
				b.anchor(other.set(normal).mul(depth).add(point), contact.anchorB);
				contact.normalSpeedBefore = relativeSpeed(contact, point, other);
			}
		}
		for (Vector3f point : b.points) {
			float depth = point.dot(normal) - supportA;
			if (depth > 0.0F && a.holds(point, CONTACT_SLACK)) {
				Contact contact = nextContact();
				contact.set(a, ai, b, bi, normal.x, normal.y, normal.z);
				a.anchor(other.set(normal).mul(-depth).add(point), contact.anchorA);
				b.anchor(point, contact.anchorB);
				contact.normalSpeedBefore = relativeSpeed(contact, other, point);
			}
		}

		// No corner inside the other box: one contact between the deepest points
		if (used == before) {
			Vector3f deepA = a.support(new Vector3f(normal).negate());
			Vector3f deepB = b.support(normal);
			Vector3f middle = new Vector3f(deepA).add(deepB).mul(0.5F);
			Contact contact = nextContact();
			contact.set(a, ai, b, bi, normal.x, normal.y, normal.z);
			Vector3f onA = new Vector3f(normal).mul(-bestOverlap * 0.5F).add(middle);
			Vector3f onB = new Vector3f(normal).mul(bestOverlap * 0.5F).add(middle);
			a.anchor(onA, contact.anchorA);
			b.anchor(onB, contact.anchorB);
			contact.normalSpeedBefore = relativeSpeed(contact, onA, onB);
		}
	}

	/**
	 * a's speed minus b's, along the normal; negative means the contact is closing.
	 */
	private static float relativeSpeed(Contact contact, Vector3f onA, Vector3f onB) {
		Vector3f speed = contact.a.speedAt(onA, new Vector3f());
		if (contact.b != null) {
			speed.sub(contact.b.speedAt(onB, new Vector3f()));
		}
		return speed.dot(contact.normal);
	}

	/**
	 * The hand never gives and sleeping bodies never give. A fresh body gives to anything, while a
	 * body that is not fresh does not give to a fresh one.
	 */
	private boolean gives(Body body, int index, Body other) {
		return (body != null) && !fixed(index) && body.awake && (other == null || !other.fresh || body.fresh);
	}

	// Pushes the contact points apart along the normal, shared by the bodies' weights.
	private void solvePosition(Contact contact) {
		Body a = contact.a;
		Body b = contact.b;
		Vector3f onA = a.world(contact.anchorA, new Vector3f());
		Vector3f onB = (b == null) ? new Vector3f(contact.anchorB) : b.world(contact.anchorB, new Vector3f());
		// Depth is the gap between the anchors along the normal, positive when they overlap.
		float depth = new Vector3f(onB).sub(onA).dot(contact.normal);
		// lambda is reset first, so holdStill and solveSpeed skip contacts that needed no push.
		contact.lambda = 0.0F;
		// Already apart
		if (depth <= 0.0F) {
			return;
		}
		// A deep overlap wakes both sides
		if (depth > WAKE_DEPTH) {
			if (!a.awake && !fixed(contact.ai)) {
				a.wake();
			}
			if (b != null && !b.awake && !fixed(contact.bi)) {
				b.wake();
			}
			if ((contact.ai == HAND) || (contact.bi == HAND)) {
				handTouched = true;
			}
		}
		// A fresh body deep inside another stays fresh a while longer
		if (((a.fresh && b != null) && (depth > OVERLAP)) || ((b != null && b.fresh) && (depth > OVERLAP))) {
			a.overlapping = true;
			b.overlapping = true;
		}
		boolean givesA = gives(a, contact.ai, b);
		boolean givesB = gives(b, contact.bi, a);
		if (!givesA && !givesB) {
			return;
		}
		// Bodies pushed by the hand get their speed limited after the step
		if (fixed(contact.bi) && givesA) {
			a.handPushed = true;
		} else if (fixed(contact.ai) && givesB) {
			b.handPushed = true;
		}
		Vector3f normal = contact.normal;
		float weightA = givesA ? a.weightAt(onA, normal) : 0.0F;
		float weightB = givesB ? b.weightAt(onB, normal) : 0.0F;
		// The push is shared by inverse effective mass. Example: two bodies that keep their turn
		// with equal mass each take half; a depth of 0.1 moves each by 0.05.
		float lambda = depth / (weightA + weightB);
		if (givesA) {
			a.nudge(onA, new Vector3f(normal).mul(lambda));
		}
		if (givesB) {
			b.nudge(onB, new Vector3f(normal).mul(-lambda));
		}
		contact.lambda = lambda;

		// Remember which body rests on which
		if (normal.y > 0.5F && contact.bi >= 0) {
			a.restingOn = contact.bi;
		} else if (normal.y < -0.5F && b != null && contact.ai >= 0) {
			b.restingOn = contact.ai;
		}
	}

	// Static friction: undoes the sideways slip of a contact when the friction limit allows it.
	private void holdStill(Contact contact) {
		// Only contacts that were pushed apart this substep carry a normal force for friction.
		if (contact.lambda <= 0.0F) {
			return;
		}
		Body a = contact.a;
		Body b = contact.b;
		boolean givesA = gives(a, contact.ai, b);
		boolean givesB = gives(b, contact.bi, a);
		if (!givesA && !givesB) {
			return;
		}
		Vector3f normal = contact.normal;
		float lambda = contact.lambda;
		Vector3f onA = new Vector3f();
		Vector3f onB = new Vector3f(contact.anchorB);

		// The slip since the previous positions, without the part along the normal
		a.world(contact.anchorA, onA);
		Vector3f slid = new Vector3f(onA).sub(a.previousWorld(contact.anchorA, new Vector3f()));
		if (b != null) {
			b.world(contact.anchorB, onB);
			slid.sub(new Vector3f(onB).sub(b.previousWorld(contact.anchorB, new Vector3f())));
		}
		// Only the slip across the contact counts; the part along the normal is removed.
		slid.fma(-slid.dot(normal), normal);
		float length = slid.length();
		if (length < 0.0000001F) {
			return;
		}
		Vector3f across = new Vector3f(slid).div(length);
		float tangentA = givesA ? a.weightAt(onA, across) : 0.0F;
		float tangentB = givesB ? b.weightAt(onB, across) : 0.0F;
		float hold = length / (tangentA + tangentB);
		// Within the friction limit the slip is undone completely; beyond it nothing is done here
		// and solveSpeed applies sliding friction. Example: friction 0.5 and lambda 0.01 allow a
		// hold below 0.005.
		if (hold < physics.friction() * lambda) {
			if (givesA) {
				a.nudge(onA, new Vector3f(across).mul(-hold));
			}
			if (givesB) {
				b.nudge(onB, new Vector3f(across).mul(hold));
			}
		}
	}

	// Kinetic friction and bounce on the velocities of a contact.
	private void solveSpeed(Contact contact, float h) {
		if (contact.lambda <= 0.0F) {
			return;
		}
		Body a = contact.a;
		Body b = contact.b;
		boolean givesA = gives(a, contact.ai, b);
		boolean givesB = gives(b, contact.bi, a);
		if (!givesA && !givesB) {
			return;
		}
		Vector3f normal = contact.normal;
		Vector3f onA = a.world(contact.anchorA, new Vector3f());
		Vector3f onB = (b == null) ? new Vector3f(contact.anchorB) : b.world(contact.anchorB, new Vector3f());

		// Friction against the sideways speed
		Vector3f speed = a.speedAt(onA, new Vector3f());
		if (b != null) {
			speed.sub(b.speedAt(onB, new Vector3f()));
		}
		float along = speed.dot(normal);
		Vector3f across = new Vector3f(speed).fma(-along, normal);
		float sliding = across.length();
		if (sliding > 0.000001F) {
			across.div(sliding);
			float weight = (givesA ? a.weightAt(onA, across) : 0.0F) + (givesB ? b.weightAt(onB, across) : 0.0F);
			// lambda is a position correction, so dividing it by h gives an impulse on the
			// velocity's scale, and the friction impulse is capped by that.
			float most = physics.friction() * KINETIC * contact.lambda / h;
			float impulse = Math.min(sliding / weight, most);
			if (givesA) {
				a.strike(onA, new Vector3f(across).mul(-impulse));
			}
			if (givesB) {
				b.strike(onB, new Vector3f(across).mul(impulse));
			}
		}

		// Only fast impacts bounce; otherwise the speed along the normal is stopped
		speed = a.speedAt(onA, new Vector3f());
		if (b != null) {
			speed.sub(b.speedAt(onB, new Vector3f()));
		}
		along = speed.dot(normal);
		// Example: a contact that closed at -25 with bounce 0.3 is sent back at 7.5, while one
		// that closed at -10 is stopped.
		float wanted = (contact.normalSpeedBefore < -BOUNCE_LEAST) ? -physics.bounce() * contact.normalSpeedBefore : 0.0F;
		float change = wanted - along;
		if (Math.abs(change) > 0.000001F) {
			float weight = (givesA ? a.weightAt(onA, normal) : 0.0F) + (givesB ? b.weightAt(onB, normal) : 0.0F);
			float impulse = change / weight;
			if (givesA) {
				a.strike(onA, new Vector3f(normal).mul(impulse));
			}
			if (givesB) {
				b.strike(onB, new Vector3f(normal).mul(-impulse));
			}
		}
	}

	// Collects how far the carried item lies inside placed items.
	private void stuckHand() {
		for (int c = 0 ; c < used ; c++) {
			Contact contact = contacts.get(c);
			if ((contact.ai != HAND) && (contact.bi != HAND)) {
				continue;
			}
			Vector3f onA = contact.a.world(contact.anchorA, new Vector3f());
			Vector3f onB = contact.b.world(contact.anchorB, new Vector3f());
			float depth = new Vector3f(onB).sub(onA).dot(contact.normal);
			if (depth <= 0.0F) {
				continue;
			}
			// The direction the carried item is pushed out
			Vector3f out = new Vector3f(contact.normal).mul(contact.ai == HAND ? depth : -depth);
			handStuckUp.max(out);
			handStuckDown.min(out);
		}
	}

	/**
	 * -1 when the body is on the floor; otherwise the index of the body it rests on, which is -1
	 * if it rests on nothing.
	 */
	private int supportOf(Body body) {
		return body.onFloor ? -1 : body.restingOn;
	}

	private static boolean close(ItemPose a, ItemPose b) {
		// Both the 0.002 tolerance and the same support are needed.
		return close(a, b, 0.002F) && a.on() == b.on();
	}

	private static boolean close(ItemPose a, ItemPose b, float pixels) {
		// Heights are compared as y + lift, which is the center height. The absolute dot product
		// treats q and -q as the same turn.
		return (Math.abs(a.x() - b.x()) < pixels)
			&& (Math.abs(a.y() + a.lift() - b.y() - b.lift()) < pixels)
			&& (Math.abs(a.z() - b.z()) < pixels)
			&& (Math.abs(a.scale() - b.scale()) < 0.0001F)
			&& (Math.abs(new Quaternionf(a.rotation()).dot(new Quaternionf(b.rotation()))) > 0.99995F);
	}

	// Density by block sound: metal heaviest, then stone and glass, other blocks, wood, and soft blocks lightest.
	static float density(ItemStack stack) {
		// Example: a stone block with half extents of 0.5 has a volume of 1, so its body's mass is
		// 2.5.
		if (stack.getItem() instanceof BlockItem blockItem) {
			SoundType sound = blockItem.getBlock().defaultBlockState().getSoundType();
			// Metal
			if (sound == SoundType.METAL || sound == SoundType.ANVIL || sound == SoundType.NETHERITE_BLOCK || sound == SoundType.COPPER || sound == SoundType.CHAIN || sound == SoundType.LANTERN || sound == SoundType.LODESTONE) {
				return 4.0F;
			}
			// Stone and glass
			if (sound == SoundType.STONE || sound == SoundType.DEEPSLATE || sound == SoundType.DEEPSLATE_BRICKS || sound == SoundType.POLISHED_DEEPSLATE || sound == SoundType.TUFF || sound == SoundType.BASALT || sound == SoundType.NETHER_BRICKS || sound == SoundType.GLASS || sound == SoundType.AMETHYST || sound == SoundType.CALCITE || sound == SoundType.DRIPSTONE_BLOCK || sound == SoundType.NETHERRACK || sound == SoundType.GILDED_BLACKSTONE) {
				return 2.5F;
			}
			// Soft blocks
			if (sound == SoundType.WOOL || sound == SoundType.MOSS || sound == SoundType.MOSS_CARPET || sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW || sound == SoundType.AZALEA_LEAVES || sound == SoundType.GRASS) {
				return 0.3F;
			}
			// Wood
			if (sound == SoundType.WOOD || sound == SoundType.BAMBOO_WOOD || sound == SoundType.CHERRY_WOOD || sound == SoundType.NETHER_WOOD || sound == SoundType.SCAFFOLDING || sound == SoundType.BAMBOO) {
				return 0.7F;
			}
			return 1.5F; // Other blocks
		}
		return 1.0F; // Items that are not blocks
	}

	/**
	 * One contact between body a and body b (null for a wall or the floor), pooled and reused each
	 * step. The anchors are the touching points, each in its own body's frame (anchorB is a world
	 * point when there is no b); the normal points from b toward a.
	 */
	private static final class Contact {
		Body a;
		int ai;
		Body b;
		int bi;
		final Vector3f normal = new Vector3f();
		final Vector3f anchorA = new Vector3f();
		final Vector3f anchorB = new Vector3f();
		/** The position correction solvePosition applied, 0 when none was needed. */
		float lambda;
		float normalSpeedBefore;

		void set(Body a, int ai, Body b, int bi, float nx, float ny, float nz) {
			this.a = a;
			this.ai = ai;
			this.b = b;
			this.bi = bi;
			normal.set(nx, ny, nz);
			lambda = 0.0F;
		}
	}

	/**
	 * A placed item simulated as an oriented box.
	 */
	private final class Body {
		// The item itself, and the surface it is on.
		final ItemStack stack;
		/**
		 * Not final: fellOff moves a falling body onto a lower surface.
		 */
		PlaceSurface room;
		// Half extents of the box.
		final Vector3f half;
		// The turn of the box within the item.
		final Quaternionf hitTurn;
		/**
		 * From the clamped mass, so it is never above 20.
		 */
		final float inverseMass;
		// The inverse inertia about each axis of the box.
		final Vector3f inverseInertia = new Vector3f();
		// A flat item kept near its rest turn.
		final boolean upright;
		// The turn an upright body rocks around.
		final Quaternionf rest = new Quaternionf();
		// Let go past an open side, so it may fall off.
		boolean leaving;
		// Held in hand.
		boolean gripped;
		// Resting on another body that has not moved.
		boolean perched;
		/**
		 * Where the support's center was when this perched body first saw it.
		 */
		final Vector3f supportAt = new Vector3f();
		// Pushed by the hand during the current step.
		boolean handPushed;
		// Whether supportAt has been recorded.
		boolean supportSeen;
		// World positions of the box corners.
		final Vector3f[] points = new Vector3f[8];

		/**
		 * The box corners in body coordinates with hitTurn applied; points are these turned by
		 * rotation and moved to center.
		 */
		final Vector3f[] corners = new Vector3f[8];

		/**
		 * The box center in world coordinates, the pose's y plus its lift.
		 */
		final Vector3f center = new Vector3f();
		final Quaternionf rotation = new Quaternionf();

		/**
		 * The pose before the latest move, which takeSpeed and holdStill difference against.
		 */
		final Vector3f previousCenter = new Vector3f();
		final Quaternionf previousRotation = new Quaternionf();

		final Vector3f velocity = new Vector3f();
		// Angular velocity in world axes, in radians per second.
		final Vector3f spin = new Vector3f();

		/**
		 * Where a driven body started this step, and the turn it started from.
		 */
		final Vector3f driveFrom = new Vector3f();
		// Where a driven body moves to over a step, and how it turns.
		final Vector3f driveTo = new Vector3f();
		final Quaternionf driveTurnFrom = new Quaternionf();
		final Quaternionf driveTurnTo = new Quaternionf();
		// The pose's scale, written back unchanged.
		final float scale;
		// The last pose received or sent for this body.
		ItemPose start;
		// A sleeping body does nothing until something wakes it.
		boolean awake;
		// Set while awake, so the pose is written back.
		boolean moved;
		// Just created; it keeps its turn and only yields to other fresh bodies.
		boolean fresh = true;
		// Deep inside another body during the current step.
		boolean overlapping;
		// Whether this body rests on the surface's floor.
		boolean onFloor;
		/**
		 * Index of the body this one rests on, or -1; taken from the pose and rebuilt by contacts
		 * while awake.
		 */
		int restingOn = -1;

		/**
		 * Seconds this body has stayed below SLEEP_MOTION.
		 */
		private float still;
		/**
		 * Seconds since this body was created, counted by settle.
		 */
		private float freshFor;

		Body(int index, ItemStack stack, PlacedShape shape, ItemPose pose, PlaceSurface room) {
			this.stack = stack;
			this.room = room;
			this.start = pose;
			this.scale = pose.scale();

			// The box from the shape, scaled like the model
			float factor = shape.modelScale(pose.scale() * options.itemSize());
			this.half = new Vector3f(shape.hitHalf()).mul(factor);
			this.hitTurn = new Quaternionf(shape.hitTurn());
			float longest = Math.max(half.x, Math.max(half.y, half.z));

			this.upright = physics.uprightFlat() && shape.isFlat();
			// Every half extent is at least half of THINNEST, or of the flat depth for upright
			// bodies if that is larger. Example: a flat item with half height 0.01 and a flat
			// depth below 0.2 gets 0.1.
			half.max(new Vector3f(Math.max(upright ? physics.flatDepth() : 0.0F, THINNEST) * 0.5F));

			// Mass from density and volume
			float mass = Math.max(0.05F, density(stack) * 8.0F * half.x * half.y * half.z);
			this.inverseMass = 1.0F / mass;
			// An upright body without rocking keeps a zero inverse inertia, so contacts cannot
			// turn it.
			if (!upright || (physics.rock() > 0.0F)) {
				// Inertia of a solid box
				float x2 = 4.0F * half.x * half.x;
				float y2 = 4.0F * half.y * half.y;
				float z2 = 4.0F * half.z * half.z;
				// The inverse of the solid-box inertia m(b² + c²) / 12 about each box axis, with b
				// and c the full side lengths.
				inverseInertia.set(12.0F / (mass * (y2 + z2)), 12.0F / (mass * (x2 + z2)), 12.0F / (mass * (x2 + y2)));
			}

			center.set(pose.x(), pose.y() + pose.lift(), pose.z());
			rotation.set(pose.rotation()).normalize();
			rest.set(rotation);
			for (int corner = 0 ; corner < 8 ; corner++) {
				this.corners[corner] = hitTurn.transform(new Vector3f((corner & 1) != 0 ? half.x : -half.x, (corner & 2) != 0 ? half.y : -half.y, (corner & 4) != 0 ? half.z : -half.z));
				points[corner] = new Vector3f();
			}
			previousCenter.set(center);
			previousRotation.set(rotation);
			driveFrom.set(center);
			driveTo.set(center);
			driveTurnFrom.set(rotation);
			driveTurnTo.set(rotation);
			refresh();

			restingOn = pose.on();
			onFloor = (pose.on() < 0);
			// Only real items, with index 0 or above, start perched, and only when the pose names
			// a supporting body.
			perched = (index >= 0) && (pose.on() >= 0);

			// A thin item standing on edge starts with a small spin so it tips over
			Vector3f thin = (!upright && (index >= 0)) ? thinSide() : null;
			if ((thin != null)) {
				thin.y = 0.0F;
				// The tip direction alternates with the item index, and the spin is about the
				// horizontal axis across the thin side.
				thin.normalize((index % 2 == 0) ? 1.0F : -1.0F);
				spin.set(0.0F, 1.0F, 0.0F).cross(thin).mul(4.7999997F / Math.max(0.01F, half.length()));
			}

			if (longest <= 0.0F) {
				awake = false;
			}
		}

		/**
		 * The box axes in world space: the body's turn followed by the box's own turn inside the
		 * item.
		 */
		Quaternionf frame() {
			return new Quaternionf(rotation).mul(hitTurn);
		}

		void wake() {
			awake = true;
			still = 0.0F;
		}

		// The world direction of the thinnest box axis, if the item is thin and that axis lies near horizontal
		private Vector3f thinSide() {
			// Example: half extents 0.1, 0.5 and 0.5 are thin along X, since 0.1 is at most a
			// quarter of 0.5. The side is returned only while it points within about 30 degrees of
			// horizontal, which means the item stands on edge.
			float thinnest = Math.min(half.x, Math.min(half.y, half.z));
			float longest = Math.max(half.x, Math.max(half.y, half.z));
			if (thinnest > longest * 0.25F) {
				return null;
			}
			Vector3f thin = (half.x == thinnest) ? new Vector3f(1, 0, 0) : (half.y == thinnest) ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, 1);
			frame().transform(thin);
			return (Math.abs(thin.y) < 0.5F) ? thin : null;
		}

		/**
		 * Has to run after every change to center or rotation, since contacts, bounds and poses
		 * read the points.
		 */
		void refresh() {
			for (int corner = 0 ; corner < 8 ; corner++) {
				rotation.transform(points[corner].set(corners[corner])).add(center);
			}
		}

		// A world point in the body's own coordinates.
		void anchor(Vector3f point, Vector3f into) {
			// The inverse of world, so an anchor follows the body as it moves.
			new Quaternionf(rotation).conjugate().transform(into.set(point).sub(center));
		}

		Vector3f world(Vector3f anchor, Vector3f into) {
			return rotation.transform(into.set(anchor)).add(center);
		}

		Vector3f previousWorld(Vector3f anchor, Vector3f into) {
			return previousRotation.transform(into.set(anchor)).add(previousCenter);
		}

		// The velocity of a point moving with the body, from both its motion and its spin.
		Vector3f speedAt(Vector3f point, Vector3f into) {
			Vector3f arm = new Vector3f(point).sub(center);
			// The linear velocity plus the spin crossed with the arm from the center.
			return spin.cross(arm, into).add(velocity);
		}

		// Whether a point lies inside the box, give or take the slack.
		boolean holds(Vector3f point, float slack) {
			Vector3f local = frame().conjugate().transform(new Vector3f(point).sub(center));
			return (Math.abs(local.x) <= half.x + slack) && (Math.abs(local.y) <= half.y + slack) && (Math.abs(local.z) <= half.z + slack);
		}

		/**
		 * The corner farthest along the given direction, returned as a copy.
		 */
		Vector3f support(Vector3f way) {
			Vector3f best = points[0];
			for (Vector3f point : points) {
				if (point.dot(way) > best.dot(way)) {
					best = point;
				}
			}
			return new Vector3f(best);
		}

		/**
		 * Fresh bodies and gripped upright bodies only move in a line: weightAt leaves out
		 * turning, and nudge and strike leave the turn alone.
		 */
		private boolean keepsTurn() {
			return fresh || (gripped && upright);
		}

		/**
		 * Applies the inverse inertia in the box's own axes and turns the result back into world
		 * axes.
		 */
		private Vector3f turned(Vector3f torque) {
			Quaternionf frame = frame();
			Vector3f local = new Quaternionf(frame).conjugate().transform(new Vector3f(torque));
			local.mul(inverseInertia);
			return frame.transform(local);
		}

		// The inverse effective mass at a point along a direction, including turning.
		float weightAt(Vector3f at, Vector3f way) {
			// A body keeping its turn only moves in a line
			if (keepsTurn()) {
				return inverseMass;
			}
			Vector3f arm = new Vector3f(at).sub(center).cross(way);
			// inverseMass + (r × n) · I⁻¹(r × n), the resistance to a push at this point along
			// this direction.
			return inverseMass + arm.dot(turned(new Vector3f(arm)));
		}

		void nudge(Vector3f at, Vector3f push) {
			// A position-level push: it moves the center and turns the body directly, without
			// touching velocity.
			center.fma(inverseMass, push);
			if (!keepsTurn()) {
				Vector3f turn = turned(new Vector3f(at).sub(center).cross(push));
				turnBy(turn, 1.0F);
			}
			refresh();
		}

		void strike(Vector3f at, Vector3f blow) {
			// A velocity-level impulse that changes velocity and spin.
			velocity.fma(inverseMass, blow);
			if (!(keepsTurn())) {
				spin.add(turned(new Vector3f(at).sub(center).cross(blow)));
			}
		}

		private void turnBy(Vector3f angles, float times) {
			// First-order update q += 0.5 * ω * t * q, then normalized, which is good enough for
			// the small angles of one substep.
			Quaternionf delta = new Quaternionf(angles.x * times * 0.5F, angles.y * times * 0.5F, angles.z * times * 0.5F, 0.0F).mul(rotation);
			rotation.set(rotation.x() + delta.x(), rotation.y() + delta.y(), rotation.z() + delta.z(), rotation.w() + delta.w()).normalize();
		}

		/**
		 * Moves kinematically along the step from driveFrom to driveTo, and takes its velocity
		 * from that motion for the contact solver.
		 */
		void driveTo(float along, float h) {
			previousCenter.set(center);
			previousRotation.set(rotation);
			new Vector3f(driveFrom).lerp(driveTo, along, center);
			new Quaternionf(driveTurnFrom).slerp(driveTurnTo, along, rotation).normalize();
			takeSpeed(h);
			refresh();
		}

		/**
		 * Each new aim starts from the current pose, so the step's drive continues from wherever
		 * contacts left the body.
		 */
		void aim(Vector3f at, Quaternionfc turned) {
			driveFrom.set(center);
			driveTurnFrom.set(rotation);
			driveTo.set(at);
			driveTurnTo.set(turned).normalize();
		}

		// Puts the body at rest at a new position and turn.
		void place(Vector3f at, Quaternionf turned) {
			// Sets the turn first, so place(at) copies it into the previous and drive turns.
			rotation.set(turned);
			place(at);
		}

		void push(Vector3f speed) {
			// Adds to any velocity already there, and wakes the body so the speed takes effect.
			velocity.add(speed);
			wake();
		}

		void letGo() {
			// Both the horizontal velocity and the spin are scaled by the toss setting; the
			// vertical speed is kept.
			float keep = physics.toss();
			velocity.x *= keep;
			velocity.z *= keep;
			float level = (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
			if (level > TOSS_MOST) {
				velocity.x *= TOSS_MOST / level;
				velocity.z *= TOSS_MOST / level;
			}
			spin.mul(keep);
			if (spin.length() > SPIN_MOST) {
				spin.normalize(SPIN_MOST);
			}
			// The turn at release becomes the rest turn that an upright body rocks around.
			rest.set(rotation);
			// Decided once, from where the center is at release.
			leaving = beyondOpenEdge();
			fresh = false;
			wake();
		}

		void pull(float h, boolean turning) {
			float mass = 1.0F / inverseMass;
			// The velocity change allowed in one substep is force times time over mass. Example: a
			// hand force of 100 on a mass of 2.5 allows about 0.083 per substep of 1/480 s.
			float most = physics.handForce() * h / mass;
			Vector3f change = new Vector3f(driveTo).sub(center).div(DRIVE_TIME).sub(velocity);
			// The hand never pulls the body upward
			change.y = Math.min(0.0F, change.y);
			if (change.length() > most) {
				change.normalize(most);
			}
			velocity.add(change);

			// Without turning, an upright body is held at its rest turn
			if (!turning) {
				if (upright) {
					rotation.set(rest);
					spin.zero();
					refresh();
				}
				return;
			}
			Quaternionf delta = new Quaternionf(driveTurnTo).mul(new Quaternionf(rotation).conjugate());
			// The sign is flipped so the shorter way round is taken.
			if (delta.w() < 0.0F) {
				delta.set(-delta.x(), -delta.y(), -delta.z(), -delta.w());
			}
			float angle = 2.0F * (float) Math.acos(Math.min(1.0F, delta.w()));
			Vector3f axis = new Vector3f(delta.x(), delta.y(), delta.z());
			if (axis.length() < 0.0000001F) {
				return;
			}
			// Without rotational inertia the turn is set directly
			if (inverseInertia.lengthSquared() <= 0.0F) {
				rotation.set(new Quaternionf(rotation).slerp(driveTurnTo, Math.min(1.0F, h / DRIVE_TIME))).normalize();
				rest.set(rotation);
				refresh();
				return;
			}
			// The spin that would finish the turn within DRIVE_TIME, minus the spin already there.
			Vector3f turnChange = axis.normalize(angle / DRIVE_TIME).sub(spin);
			Vector3f twist = inertiaTimes(turnChange);
			// Limit the twist the hand can apply
			float twistMost = physics.handForce() * h * Math.max(0.5F, half.length());
			if (twist.length() > twistMost) {
				turnChange.mul(twistMost / twist.length());
			}
			spin.add(turnChange);
		}

		// The inertia applied to an angular velocity.
		private Vector3f inertiaTimes(Vector3f turning) {
			Quaternionf frame = frame();
			Vector3f local = new Quaternionf(frame).conjugate().transform(new Vector3f(turning));
			// The inverse of turned: divides by the inverse inertia in box axes, and gives zero
			// where that is zero.
			local.set(inverseInertia.x > 0 ? local.x / inverseInertia.x : 0, inverseInertia.y > 0 ? local.y / inverseInertia.y : 0, inverseInertia.z > 0 ? local.z / inverseInertia.z : 0);
			return frame.transform(local);
		}

		// Whether the center lies past an open side of the surface.
		private boolean beyondOpenEdge() {
			// Uses the same mapping of open sides to bounds as roomContacts, but with the unsorted
			// from and to.
			return (center.x < room.from().x() && room.open().contains(PlaceSurface.Side.RIGHT)) || (center.x > room.to().x() && room.open().contains(PlaceSurface.Side.LEFT)) || (center.z < room.from().y() && room.open().contains(PlaceSurface.Side.FRONT)) || (center.z > room.to().y() && room.open().contains(PlaceSurface.Side.BACK));
		}

		/**
		 * Collapses the previous and drive state onto the new position and zeroes the motion, so
		 * the next takeSpeed or driveTo finds no jump.
		 */
		void place(Vector3f at) {
			center.set(at);
			previousCenter.set(center);
			previousRotation.set(rotation);
			driveFrom.set(center);
			driveTo.set(center);
			driveTurnFrom.set(rotation);
			driveTurnTo.set(rotation);
			velocity.zero();
			spin.zero();
			refresh();
		}

		void limitSpeed(float most) {
			// The limit is a distance per step, turned into a speed. Example: a hand step of 0.1
			// plus 0.02 of slack allows 0.12 / (1/120) = 14.4.
			float fastest = most / STEP;
			if (velocity.length() > fastest) {
				velocity.normalize(fastest);
			}
			// The spin is capped by the speed it gives the box's tips.
			float turning = spin.length() * half.length();
			if (turning > fastest) {
				spin.mul(fastest / turning);
			}
		}

		/**
		 * Moves every position the body tracks by the same amount, so no velocity appears from the
		 * shift.
		 */
		void shift(Vector3f by) {
			center.add(by);
			previousCenter.add(by);
			driveFrom.add(by);
			driveTo.add(by);
			refresh();
		}

		/**
		 * The previous pose is set to the current one, so friction sees no slip when the body
		 * wakes.
		 */
		void sleep() {
			awake = false;
			velocity.zero();
			spin.zero();
			previousCenter.set(center);
			previousRotation.set(rotation);
		}

		/**
		 * Semi-implicit Euler: gravity, damping and rock are applied to the velocities first, then
		 * the pose moves by them.
		 */
		void integrate(float h) {
			previousCenter.set(center);
			previousRotation.set(rotation);
			velocity.y -= physics.gravity() * h;
			velocity.mul(1.0F / (1.0F + AIR * h));
			spin.mul(1.0F / (1.0F + AIR_TURN * h));
			if (upright && physics.rock() > 0.0F) {
				Vector3f away = awayFromRest();
				spin.add(away.mul(-ROCK_PULL * h)).fma(-ROCK_DAMPING * h, spin);
			}
			limit();
			center.fma(h, velocity);
			turnBy(spin, h);
			refresh();
		}

		// How far the current turn is from the rest turn, as axis times angle in radians
		private Vector3f awayFromRest() {
			// Returns axis times angle, with the sign flipped to take the shorter way, or zero
			// when the turn already equals the rest turn.
			Quaternionf away = new Quaternionf(rotation).mul(new Quaternionf(rest).conjugate());
			if (away.w() < 0.0F) {
				away.set(-away.x(), -away.y(), -away.z(), -away.w());
			}
			float angle = 2.0F * (float) Math.acos(Math.min(1.0F, away.w()));
			Vector3f axis = new Vector3f(away.x(), away.y(), away.z());
			float length = axis.length();
			return length < 0.0000001F ? axis.zero() : axis.mul(angle / length);
		}

		void takeSpeed(float h) {
			// The velocity is the position change divided by h, so solvePosition's corrections
			// become velocity.
			velocity.set(center).sub(previousCenter).div(h);
			Quaternionf delta = new Quaternionf(rotation).mul(new Quaternionf(previousRotation).conjugate());
			if (delta.w() < 0.0F) {
				delta.set(-delta.x(), -delta.y(), -delta.z(), -delta.w());
			}
			// For a small turn, the vector part of the change is half the angle along the axis, so
			// 2 / h gives radians per second.
			spin.set(delta.x(), delta.y(), delta.z()).mul(2.0F / h);
		}

		void limit() {
			// Caps the speed, then the spin; an upright body is also clamped to its rock angle.
			float most = physics.maxSpeed();
			if (velocity.length() > most) {
				velocity.normalize(most);
			}
			// The spin is capped by the speed it gives the box's tips
			float turning = spin.length() * Math.max(0.5F, half.length());
			if (turning > most) {
				spin.mul(most / turning);
			}
			// An upright body rocks at most the configured angle away from its rest turn
			if (upright && physics.rock() > 0.0F) {
				Vector3f away = awayFromRest();
				float angle = away.length();
				float widest = (float) Math.toRadians(physics.rock());
				if (angle > widest) {
					// Clamp the turn and drop the spin leading farther away
					rotation.set(new Quaternionf(rest).slerp(rotation, widest / angle)).normalize();
					Vector3f axis = away.div(angle);
					float outwards = spin.dot(axis);
					if (outwards > 0.0F) {
						spin.fma(-outwards, axis);
					}
					refresh();
				}
			}
		}

		// Ends the fresh state and puts the body to sleep once it has stayed still long enough
		void settle(float dt) {
			// moved is set on every awake step, so update writes this body's pose after each frame
			// it simulated.
			moved = true;
			freshFor += dt;
			// A fresh body stops being fresh at the first step without a deep overlap, or after
			// FRESH_MOST seconds.
			if (!overlapping || (freshFor > FRESH_MOST)) {
				fresh = false;
			}
			overlapping = false;

			float fastest = Math.max(velocity.length(), spin.length() * half.length());
			// A gripped body never counts as still and so never sleeps.
			still = ((!gripped) && (fastest * STEP < SLEEP_MOTION)) ? (still + dt) : 0.0F;
			if (still >= SLEEP_TIME) {
				sleep();
			}
		}

		boolean overlaps(Body other) {
			// Compares the distance between centers with the sum of the half diagonals, so rotated
			// boxes can never be missed.
			float reach = half.length() + other.half.length();
			return center.distanceSquared(other.center) < (reach * reach);
		}

		// The pose with an upright body at its rest turn; the drawn turn is put back afterwards.
		ItemPose restingPose(int on) {
			if (!upright) {
				return pose(on);
			}
			// The drawn turn is restored afterwards, since the body keeps rocking from it.
			Quaternionf drawn = new Quaternionf(rotation);
			rotation.set(rest);
			refresh();
			ItemPose pose = pose(on);
			rotation.set(drawn);
			refresh();
			return pose;
		}

		ItemPose pose(int on) {
			// The pose's height is the lowest corner, but not below the surface
			float lowest = Float.MAX_VALUE;
			for (Vector3f point : points) {
				lowest = Math.min(lowest, point.y);
			}
			lowest = Math.max(lowest, room.height());
			// Example: a center at y 1.3 with its lowest corner at 0.9 on a floor of 1.0 gives y
			// 1.0 and a lift of 0.3.
			return new ItemPose(center.x, lowest, center.z, Math.max(0.0F, center.y - lowest), new Quaternionf(rotation), scale, on);
		}
	}
}
