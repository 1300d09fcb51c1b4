/*
 * Computes how high liquid stands in a possibly tilted box for a given fill fraction, and the
 * inverse. Each box axis is projected onto the up vector as an extent ax, ay, az, and the private
 * shareBelow gives the filled fraction below a height measured from the lowest corner. The level
 * method inverts that by bisection, while the public shareBelow maps a center-relative level
 * forward. Both derive extents identically, so their results agree; everything is stateless.
 */
package com.galtaria.diegesis.impl.liquid;

/**
 * Where the liquid surface sits in a box-shaped container, given how full it is.
 *
 * <p>The fill below a plane is computed in closed form by inclusion–exclusion over the box corners,
 * and the level for a given fill is found by bisection.
 *
 * <p>Level is a signed distance from the box center measured along the up vector {@code u}.
 */
public final class LiquidVolume {

	/** The up vector is treated as aligned with Y once both its X and Z components are below this. */
	private static final float UPRIGHT = 0.0001f;
	/**
	 * Each step halves the interval, so 26 steps narrow it to total / 2^26, about 1.5e-8 of the
	 * projected height.
	 */
	private static final int STEPS = 26;

	private LiquidVolume() {
	}

	/**
	 * The surface level for reaching {@code fraction} full, as a signed distance along the unit up vector
	 * from the body center. The upright case is answered directly; otherwise the level is found by bisection.
	 *
	 * @param hx       body half-extent along X
	 * @param hy       body half-extent along Y
	 * @param hz       body half-extent along Z
	 * @param nx       X component of the unit up vector
	 * @param ny       Y component of the unit up vector
	 * @param nz       Z component of the unit up vector
	 * @param fraction fill fraction, clamped to [0, 1]
	 */
	public static float level(final float hx, final float hy, final float hz,
							  final float nx, final float ny, final float nz, final float fraction) {
		final float s = Math.max(0f, Math.min(1f, fraction));
		if (Math.abs(nx) < UPRIGHT && Math.abs(nz) < UPRIGHT) {
			// Up vector along Y: the level is linear in the fill; the box is symmetric, so the sign of ny does not matter.
			return (2f * s - 1f) * hy;
		}

		// Extent of each box axis projected onto the up vector, kept above a small floor.
		final double m = 1e-3 * Math.max(hx, Math.max(hy, hz));
		final double ax = Math.max(2.0 * hx * Math.abs(nx), m);
		final double ay = Math.max(2.0 * hy * Math.abs(ny), m);
		final double az = Math.max(2.0 * hz * Math.abs(nz), m);
		final double total = ax + ay + az;

		// Heights run from the lowest corner (share 0) to the highest (share 1), and the share
		// never decreases with height, so bisection converges.
		double lo = 0, hi = total;
		for (int i = 0; i < STEPS; i++) {
			final double mid = 0.5 * (lo + hi);
			// Keeps shareBelow(lo) < s <= shareBelow(hi).
			if (shareBelow(mid, ax, ay, az) < s) lo = mid;
			else hi = mid;
		}
		// Convert the height above the lowest corner back to a signed distance from body center.
		return (float) (0.5 * (lo + hi - ax - ay - az));
	}

	/**
	 * Fraction of the box with half-extents {@code hx, hy, hz} lying below the surface at signed distance
	 * {@code d} from the center along the up vector {@code n}.
	 */
	public static float shareBelow(final float hx, final float hy, final float hz,
								   final float nx, final float ny, final float nz, final float d) {
		final double m = 1e-3 * Math.max(hx, Math.max(hy, hz));
		final double ax = Math.max(2.0 * hx * Math.abs(nx), m);
		final double ay = Math.max(2.0 * hy * Math.abs(ny), m);
		final double az = Math.max(2.0 * hz * Math.abs(nz), m);
		// Shift from center-relative to lowest-corner-relative height.
		return (float) shareBelow(d + 0.5 * (ax + ay + az), ax, ay, az);
	}

	/** In [0, 1], the fraction of the box lying below height {@code d} above its lowest corner. */
	private static double shareBelow(final double d, final double ax, final double ay, final double az) {
		double v = 0;
		for (int i = 0; i < 8; i++) {
			// Bit i of the corner index says whether that corner is offset by the matching extent;
			// e is the height above that corner.
			final double e = d - ((i & 1) != 0 ? ax : 0) - ((i & 2) != 0 ? ay : 0) - ((i & 4) != 0 ? az : 0);
			if (e <= 0) continue;
			final double c = e * e * e;
			// Inclusion–exclusion with sign by corner parity; with ax = ay = az = 1 and d = 1.5,
			// 3.375 - 3 * 0.125 = 3.0, and 3.0 / 6 = 0.5, exactly half full.
			v += Integer.bitCount(i) % 2 == 0 ? c : -c;
		}
		// The clamp absorbs rounding at the ends.
		return Math.max(0, Math.min(1, v / (6.0 * ax * ay * az)));
	}
}
